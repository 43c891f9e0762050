/*
 * Describes one vehicle's reported position, heading, speed and update time, and turns them into a
 * map marker. getMarkerOptions places a flat marker centred on the point and rotated by the
 * azimuth. It titles the marker with the rounded speed and plate number and picks the icon by
 * whether the car is equipped for disabled persons. The Car is looked up through DataDistributor
 * by car_id and cached. getSubtitle reads that cached field directly, so its extra lines depend on
 * getTitle having loaded the car first, which the builder's title-before-snippet order ensures.
 */
package com.lanvoza.transport.models;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanvoza.transport.R;
import com.lanvoza.transport.data.DataDistributor;
import com.lanvoza.transport.enums.CarClassID;
import com.lanvoza.transport.interfaces.MarkerInterface;
import com.lanvoza.transport.util.ImagesUtils;
import com.lanvoza.transport.util.User;

/*
    Класс, хранящий информацию об объекте на карте
 */

public class Mark implements MarkerInterface {

    private int car_id;
    private float azimuth;
    private double lat;
    private double lon;
    private String time;
    private float speed;


    /**
     * Car cached by getCar; stays null until a lookup returns one.
     */
    private Car car;
    private String with_conditioner = "Оборудован кондиционером";
    /**
     * Size text cached by getCar_class_id; null means it has not been built yet.
     */
    private String car_class_id;
    private int last_checkpoint_id;
    private int next_checkpoint_id;

    public String getTime() {
        return time;
    }

    public LatLng getLocation() {
        return new LatLng(getLatitude(), getLongitude());
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    @Override
    public MarkerOptions getMarkerOptions(Context context) {
        MarkerOptions markerOptions = new MarkerOptions()
                .position(getLocation())
                .rotation(getAzimuth())
                .flat(true)
                .anchor(0.5f, 0.5f)
                .title(getTitle(context))
                .snippet(getSubtitle())
                .infoWindowAnchor(0.5f, 0.5f)
                .zIndex(10);

        Car car = getCar(context);
        // Below Lollipop fixed raster drawables are used; from Lollipop on, vector drawables are
        // rasterised at a size scaled by density and the user's mark size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (car != null) {
                // A car equipped for disabled persons gets the plain mark icon; any other car, or
                // one that could not be looked up, gets the mark_disabled icon.
                if (car.isEquippedForDisabledPersons()) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.mark));
                } else {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_disabled));
                }
            } else {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_disabled));
            }
        } else {
            // The size scales by the whole density, rounded at the end, and markSize acts as
            // fifths. For example, density 1.5 and markSize 5 give 1.5*23*5/5 = 34.5, so 35 wide,
            // and 1.5*25*5/5 = 37.5, so 38 high.
            final double scale = context.getResources().getDisplayMetrics().density;
            int markSize = User.getCurrentUser().getMarkSize(context);
            int width = (int) Math.round(scale * 23 * markSize / 5);
            int height = (int) Math.round(scale * 25 * markSize / 5);

            if (car != null) {
                if (car.isEquippedForDisabledPersons()) {
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(
                            ImagesUtils.getBitmapFromVectorDrawable(context, R.drawable.ic_mark, width, height)));
                } else {
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(
                            ImagesUtils.getBitmapFromVectorDrawable(context, R.drawable.ic_mark_disabled, width, height)));
                }
            } else {
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(
                                ImagesUtils.getBitmapFromVectorDrawable(context, R.drawable.ic_mark_disabled, width, height)));
            }
        }
        return markerOptions;
    }

    public float getAzimuth() {
        return azimuth;
    }

    public int getCarID() {
        return car_id;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * A null lookup result is not cached, so each call repeats the lookup until one succeeds.
     */
    private Car getCar(Context context) {
        if (car == null) {
            car = DataDistributor.getCar(getCarID(), context);
        }
        return car;
    }

    @Override
    public int getID() {
        return car_id;
    }

    /**
     * Returns "" without caching while the car is unknown. Once the car exists it builds "Размер
     * ТС: " plus the class name and caches it. For NONE it caches "", which is non-null, so later
     * calls skip the switch.
     */
    private String getCar_class_id() {
        if (car == null) {
            return "";
        }
        if (car_class_id == null) {
            car_class_id = "Размер ТС: ";
            CarClassID carClassID = CarClassID.fromInt(car.getCarClassId());

            switch (carClassID) {
                case VERY_SMALL:
                    car_class_id += "Особо малый";
                    break;
                case SMALL:
                    car_class_id += "Малый";
                    break;
                case NORMAL:
                    car_class_id += "Средний";
                    break;
                case BIG:
                    car_class_id += "Большой";
                    break;
                case VERY_BIG:
                    car_class_id += "Особо большой";
                    break;
                case NONE:
                    car_class_id = "";
                    break;
            }
        }
        return car_class_id;
    }

    public String getTitle(Context context) {
        // Speed is rounded to the nearest whole number, e.g. 42.6 gives "43 км./ч."; the plate is
        // appended only when both the car and its number are known.
        String title = String.valueOf(Math.round(getSpeed())) + " км./ч.";
        if (getCar(context) != null && getCar(context).getNumber() != null) {
            title += " - " + getCar(context).getNumber();
        }
        return title;
    }

    public String getSubtitle() {
        String subtitle = "";

        // Size and conditioner lines appear only on Android Q and above. Each ends in a newline,
        // so the update time is always the last line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !getCar_class_id().equals("")){
            subtitle += getCar_class_id() + "\n";
        }
        // Uses the car field rather than getCar, so no lookup happens here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && car != null && car.withConditioner()) {
            subtitle += with_conditioner + "\n";
        }
       subtitle += "Обновлено: " + getTime();


        return subtitle;
    }
}
