package com.lanvoza.transport.models;

import android.app.Activity;
import android.content.Context;

import com.lanvoza.transport.data.TransportDBHelper;
import com.lanvoza.transport.enums.ObjectType;
import com.lanvoza.transport.interfaces.Accessible;
import com.lanvoza.transport.util.Device;

import java.util.ArrayList;
import java.util.List;

public class Favorite implements Accessible {
    private Integer routeID;
    private Integer checkpointID;
    private ObjectType objectType;
    private Integer favorite_order;

    private Object object;

    /**
     * Вспомогательный конструктор
     * @param objectType - тип избранного
     */
    private Favorite(ObjectType objectType) {
        this.objectType = objectType;
    }

    /**
     * Основной конструктор
     * @param routeID - ID маршрута (null для избранного по остановке)
     * @param checkpointID - ID остановки (null для избранного по маршруту)
     * @param objectType - тип избранного
     * @param favorite_order - порядок избранного
     */
    public Favorite(Integer routeID, Integer checkpointID, ObjectType objectType, Integer favorite_order) {
        // Exactly one of routeID and checkpointID may be null depending on type; both set for
        // route-stop favorites.
        this(objectType);
        this.routeID = routeID;
        this.checkpointID = checkpointID;
        this.favorite_order = favorite_order;
    }

    /**
     * Конструктор для упрощения преобразования остановки маршрута в избранное
     * @param SRCP - остановка в данном маршруте
     * @param context - контекст приложения
     */
    public Favorite(SimpleRouteCheckpoint SRCP, Context context) {
        // Each convenience constructor takes a new order number from the database, so building one
        // advances the counter even if never saved.
        this(SRCP.routeID, SRCP.checkpointID, ObjectType.SIMPLE_ROUTE_CHECKPOINT, TransportDBHelper.getInstance(context).favoriteOrderIncrement());
    }

    /**
     * Конструктор для упрощения преобразования маршрута в избранное
     * @param route - маршрут
     * @param context - контекст приложения
     */
    public Favorite(Route route, Context context) {
        this(ObjectType.ROUTE);
        this.routeID = route.getID();
        this.favorite_order = TransportDBHelper.getInstance(context).favoriteOrderIncrement();
    }

    /**
     * Конструктор для упрощения преобразования остановки в избранное
     * @param checkpoint - остановка
     * @param context - контекст приложения
     */
    public Favorite(Checkpoint checkpoint, Context context) {
        this(ObjectType.CHECKPOINT);
        this.checkpointID = checkpoint.getID();
        this.favorite_order = TransportDBHelper.getInstance(context).favoriteOrderIncrement();
    }

    /**
     * Метод для получения объекта, который связан с данным избранным
     * (маршрут, остановка или остановка по маршруту)
     * @param context - контекст приложения
     * @return маршрут, остановка или остановка по маршруту в зависимости от типа избранного
     */
    public Object getObject(Context context) {
        // Resolved once and cached; a missing row leaves it null, so lookups repeat on later
        // calls.
        if (object == null)
            switch (getObjectType()) {
                case ROUTE:
                    object = TransportDBHelper.getInstance(context).getRoute(getRouteID());
                    break;
                case SIMPLE_ROUTE_CHECKPOINT:
                    object = TransportDBHelper.getInstance(context).getSimpleRouteCheckpoint(routeID, checkpointID);
                    break;
                case CHECKPOINT:
                    object = TransportDBHelper.getInstance(context).getCheckpoint(getCheckpointID());
                    break;
                default:
                    break;
            }
        return object;
    }

    /**
     * Метод проверки того, существует ли уже такое избранное (с точки зрения данной базы)
     * @param context - контекст приложения
     * @return да, если избранное существует, иначе false
     */
    private boolean exists(Context context) {
        // Relies on equals comparing type and both ids, not order, so reordered favorites still
        // match.
        return TransportDBHelper.getInstance(context).getFavorites().contains(this);
    }

    /**
     * Статический метод для получения объекта избранного по его объекту
     * @param sender - это либо Route, либо SimpleRouteCheckpoint, либо Checkpoint
     * @param context - контекст приложения
     * @return избранное, полученное по набору данных в sender
     */
    public static Favorite get(Object sender, Context context) {
        Favorite favorite;
        if (sender instanceof Checkpoint)
            favorite = TransportDBHelper.getInstance(context).getFavorite((Checkpoint) sender);
        else if (sender instanceof SimpleRouteCheckpoint)
            favorite = TransportDBHelper.getInstance(context).getFavorite((SimpleRouteCheckpoint) sender);
        else if (sender instanceof Route)
            favorite = TransportDBHelper.getInstance(context).getFavorite((Route) sender);
        else
            favorite = null;
        return favorite;
    }

    /**
     * Метод для сохранения избранного
     * @param context - контекст приложения
     */
    public void save(Context context) {
        // Only saves when no equal favorite exists and the target object still resolves; the
        // widget refreshes only after a write.
        if (!exists(context)) {
            Object object = getObject(context);
            if (object != null) {
                if (object instanceof SimpleRouteCheckpoint) {
                    TransportDBHelper.getInstance(context).createFavorite((SimpleRouteCheckpoint) object, favorite_order);
                } else if (object instanceof Route) {
                    TransportDBHelper.getInstance(context).createFavorite((Route) object, favorite_order);
                } else if (object instanceof Checkpoint) {
                    TransportDBHelper.getInstance(context).createFavorite((Checkpoint) object, favorite_order);
                }
                Device.getCurrentDevice().updateWidget(context);
            }
        }
    }

    /**
     * Метод для апдейта избранного
     * @param context - контекст приложения
     */
    public void update(Context context) {
        if (exists(context))
            delete(context);
        save(context);
    }

    /**
     * Метод для удаления избранного
     * @param context - контекст приложения
     */
    public void delete(Context context) {
        // Nothing is deleted and the widget is not refreshed when the linked object cannot be
        // loaded.
        Object object = getObject(context);
        if (object != null) {
            if (object instanceof SimpleRouteCheckpoint) {
                TransportDBHelper.getInstance(context).deleteFavorite((SimpleRouteCheckpoint) object);
            } else if (object instanceof Route) {
                TransportDBHelper.getInstance(context).deleteFavorite((Route) object);
            } else if (object instanceof Checkpoint) {
                TransportDBHelper.getInstance(context).deleteFavorite((Checkpoint) object);
            }
            Device.getCurrentDevice().updateWidget(context);
        }
    }

    /**
     * Геттер
     * @return тип избранного
     */
    private ObjectType getObjectType() {
        return objectType;
    }

    /**
     * Геттер (не свойство)
     * @return ID остановки
     */
    public Integer getCheckpointID() {
        return checkpointID;
    }

    /**
     * Геттер (не свойство)
     * @return ID маршрута
     */
    public Integer getRouteID() {
        return routeID;
    }

    /**
     * Метод проверки того, загружено ли расписание на текущую дату для объекта
     * избранного (либо для остановки по маршруту, либо всей остановки в целом).
     * Если объект не имеет стандартной модели (например, Route), то всегда возвращаем true
     * @param context - контекст
     * @return логическое значение, соответствующее вышеуказанной интерпретации
     */
    public boolean isAllTimesLoaded(Context context) {
        Object object = getObject(context);
        if (object instanceof SimpleRouteCheckpoint)
            return ((SimpleRouteCheckpoint) object).hasTimes(context);
        else if (object instanceof Checkpoint)
            return ((Checkpoint) object).isAllSchedulesLoadedForToday(context);
        else
            return true;
    }

    /**
     * Метод для получения списка времен прибытий для объекта избранного
     * (остановки по маршруту или остановки)
     * @param context - контекст приложения
     * @return список времен, с которыми автобусы будут проезжать данную остановку
     */
    public List<PredictionTime> getPredictions(Context context) {
        // Returns an empty list for routes or unresolved objects; stop types return at most three
        // predictions.
        List<PredictionTime> times = new ArrayList<PredictionTime>();
        Object object = getObject(context);
        if (object instanceof SimpleRouteCheckpoint)
            times = ((SimpleRouteCheckpoint)object).getPredictions(context, 3);
        else if (object instanceof Checkpoint) {
            times = ((Checkpoint)object).getPredictions(context, 3);
        }
        return times;
    }

    /**
     * Метод для перенаправления пользователя на экран избранного в зависимости
     * от типа избранного
     * @param activity - активность, с которой вызван переход
     */
    public void segueToObject(Activity activity) {
        Object object = getObject(activity);
        if (object instanceof SimpleRouteCheckpoint) {
            ((SimpleRouteCheckpoint) object).segueToMap(activity);
        } else if (object instanceof Checkpoint) {
            ((Checkpoint) object).segue(activity);
        } else if (object instanceof Route) {
            ((Route) object).segue(activity);
        }
    }

    @Override
    public boolean equals(Object sender) {
        if (this == sender)
            return true;
        if (!(sender instanceof Favorite))
            return false;

        Favorite object = (Favorite) sender;
        // favorite_order is deliberately ignored; equals has no matching hashCode override, so
        // hash-based collections may treat equal favorites as different.
        if (!sameID(object.getRouteID(), this.getRouteID()) ||
                !sameID(object.getCheckpointID(), this.getCheckpointID()) ||
                object.getObjectType() != this.getObjectType())
            return false;
        return true;
    }

    // сравнение ID, допускающее null
    private static boolean sameID(Integer left, Integer right) {
        // Null-tolerant comparison: two nulls are equal, null and a value are not.
        return left == null ? right == null : left.equals(right);
    }

    public void setFavoriteOrder(int order) {
        favorite_order = order;
    }

    @Override
    public String contentDescription(Context context) {
        Object object = getObject(context);
        String output = "Избранное";
        // A NullPointerException while describing the linked object, such as from missing fields,
        // falls back to the generic label.
        try {
            if (object instanceof Accessible)
                output = ((Accessible) object).contentDescription(context);
        } catch (java.lang.NullPointerException e) {
            output = "Избранное";
        }
        return output;
    }
}
