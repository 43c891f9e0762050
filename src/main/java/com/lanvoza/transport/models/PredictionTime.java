/*
 * Holds one arrival forecast at a checkpoint on a route, with car, route and checkpoint ids, a
 * time string, a precision flag, a checkpoint count and a distance. The Car, Route and Checkpoint
 * objects are looked up from their ids on first request and cached on the instance.
 * contentDescription builds a spoken Russian description from the time, route title and checkpoint
 * title, adding the plate when the car is known and a warning when the forecast is not precise.
 */
package com.lanvoza.transport.models;

import android.content.Context;

import com.lanvoza.transport.data.DataDistributor;
import com.lanvoza.transport.interfaces.Accessible;

import java.util.Locale;

public class PredictionTime implements Accessible{
    public SimpleRouteCheckpoint simpleRouteCheckpoint;


    private int carID;
    private int routeID;
    private int checkpointID;
    private String time;
    private boolean precise;
    private int checkpoints_to_current;
    private double distance;

    private Car car;
    private Route route;
    private Checkpoint checkpoint;

    public PredictionTime(int carID, int routeID, int checkpointID,
                          String time, boolean precise,
                          int checkpoints_to_current,
                          double distance) {

        this.carID = carID;
        this.routeID = routeID;
        this.checkpointID = checkpointID;
        this.time = time;
        this.precise = precise;
        this.checkpoints_to_current = checkpoints_to_current;
        this.distance = distance;
    }

    /**
     * A null result is not cached, so each call repeats the lookup; getCheckpoint and getRoute
     * behave the same way.
     */
    public Car getCar(Context context) {
        if (car == null)
            car = DataDistributor.getCar(carID, context);
        return car;
    }

    public Checkpoint getCheckpoint(Context context) {
        if (checkpoint == null)
            checkpoint = Checkpoint.get(checkpointID, context);
        return checkpoint;
    }

    public Route getRoute(Context context) {
        if (route == null)
            route = Route.get(routeID, context);
        return route;
    }

    public int getCarID() {
        return carID;
    }

    public int getRouteID() {
        return routeID;
    }

    public int getCheckpointID() {
        return checkpointID;
    }

    public String getTime() {
        return time;
    }

    public boolean isPrecise() {
        return precise;
    }

    public int getCheckpointsToCurrent() {
        return checkpoints_to_current;
    }

    public double getDistance() {
        return distance;
    }

    @Override
    public String contentDescription(Context context) {

        String description = "";
        // With a known car the plate fills the fourth placeholder; otherwise the sentence ends at
        // the checkpoint. Both forms need getRoute and getCheckpoint to be non-null, since their
        // titles are read directly.
        if (getCar(context)!=null) {
                    description = String.format(Locale.getDefault(),
                            "Прогноз прибытия %s, маршрут номер %s, остановка %s, номер автобуса %s",
                            time, getRoute(context).getTitle(),
                            getCheckpoint(context).getTitle(), getCar(context).getNumber());
        } else {

            description=String.format(Locale.getDefault(),
                    "Прогноз прибытия %s, маршрут номер %s, остановка %s",
                    time, getRoute(context).getTitle(),
                    getCheckpoint(context).getTitle());
        }




        Boolean isPrecise=isPrecise();

        // The warning is appended to whichever form was built above.
        if(!isPrecise){
            description+=" абонентский терминал данного прогноза был недоступен более 10 минут, следовательно прогноз может быть ошибочным";
        }





        return description;
    }
    /**
     * Returns false for every argument.
     */
    @Override
    public boolean equals(Object object) {
        return false;
    }


    }
