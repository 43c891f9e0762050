/*
 * Integer codes for the kinds of data-saving tasks, numbered 1 to 7 with no repeats.
 */
package com.lanvoza.transport.models;

public class Task {
    public static final int TASK_SAVE_ROUTES = 1;
    public static final int TASK_SAVE_CHECKPOINTS = 2;
    public static final int TASK_SAVE_ROUTE_SEQUENCES = 3;
    public static final int TASK_SAVE_CARS = 4;
    public static final int TASK_SAVE_ROUTE_CHECKPOINTS = 5;
    public static final int TASK_SAVE_NEWS = 6;
    public static final int TASK_SAVE_TERMINALS = 7;
}
