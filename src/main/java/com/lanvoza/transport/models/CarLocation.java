/*
 * Value object for one reported vehicle position: coordinates, azimuth, route id and vehicle
 * number, held in public final fields set once by the constructor.
 */
package com.lanvoza.transport.models;

public class CarLocation {
    public final double lat, lon, azimuth;
    public final int routeId;
    public final String carNumber;

    public CarLocation(double lat, double lon, double azimuth, int routeId, String carNumber) {
        this.lat = lat;
        this.lon = lon;
        this.azimuth = azimuth;
        this.routeId = routeId;
        this.carNumber = carNumber;
    }
}
