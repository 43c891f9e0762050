/*
 * Holds a column name and an operator and renders them as a parameterized SQL condition, such as
 * "name LIKE ? " for field name.
 */
package com.lanvoza.transport.data;

/**
 * Запрос на поиск
 */

class Query {
    private String field;
    private Operator operator;

    public Query(String field, Operator operator) {
        this.field = field;
        this.operator = operator;
    }

    public String getQuery() {
        return field + " " + operator + " ? ";
    }

    enum Operator {
        LIKE
    }
}
