/*
 * Holds one vehicle's record: an id, its number string, a class id and two feature flags. The
 * values are set through the full constructor and read back through getters; there are no setters.
 */
package com.lanvoza.transport.models;

public class Car {
    private int id;
    private boolean has_equipment_for_disabled_persons;
    private String number;
    private short car_class_id;
    private boolean has_air_conditioner;

    /**
     * Leaves every field at its Java default: id and class id 0, both flags false, number null.
     */
    public Car() {}

    public Car(int ID, boolean equippedForDisabledPersons, String number, short class_id, boolean conditioner) {
        id = ID;
        has_equipment_for_disabled_persons = equippedForDisabledPersons;
        this.number = number;
        car_class_id = class_id;
        has_air_conditioner = conditioner;
    }

    public short getCarClassId() {
        return car_class_id;
    }

    public boolean withConditioner() {
        return has_air_conditioner;
    }

    public int getId() {
        return id;
    }

    public boolean isEquippedForDisabledPersons() {
        return has_equipment_for_disabled_persons;
    }

    public String getNumber() {
        return number;
    }
}
