package com.lanvoza.transport.models;

import android.content.Context;

import com.lanvoza.transport.data.TransportDBHelper;

import java.util.List;

/**
 * Класс для сведения воедино понятий "направление" и "остановки, на которых можно сесть или выйти"
 * Позволяет увидеть, где мы вообще можем сесть на автобус по пути следования, а где нет.
 */
public class Direction {
    private List<RouteCheckpoint> routeCheckpoints;
    private List<RouteCheckpoint> routeCheckpointsBackDirection;
    private Checkpoint first, last; // конечные остановки
    private String description;

    public final Route route;
    public final Boolean direction;

    /**
     * direction selects one of the two stop sequences of the route; a null direction fails at the
     * unboxing in the back-direction lookup.
     */
    public Direction(Route route, Boolean direction) {
        this.route = route;
        this.direction = direction;
    }

    /**
     * Остановки, через которые мы проезжаем по данному маршруту
     * @param context - контекст приложения
     * @return промежуточные остановки данного маршрута
     */
    public List<RouteCheckpoint> getRouteCheckpoints(Context context) {
        if (routeCheckpoints == null)
            routeCheckpoints = TransportDBHelper.getInstance(context).getRouteCheckpoints(route, direction);
        return routeCheckpoints;
    }

    /**
     * Остановки, через которые мы проезжаем по тому же маршруту, но противоположному направлению
     * @param context - контекст приложения
     * @return промежуточные остановки данного маршрута в обратную сторону
     */
    public List<RouteCheckpoint> getRouteCheckpointsBackDirection(Context context) {
        if (routeCheckpointsBackDirection == null)
            routeCheckpointsBackDirection = TransportDBHelper.getInstance(context).getRouteCheckpoints(route, !direction);
        return routeCheckpointsBackDirection;
    }

    /**
     * Возвращает начальную остановку маршрута в указанном направлении. Дополнительно
     * учитывается остановка на обратную сторону, которая в принципе может быть
     * конечной остановкой.
     *
     * Исключение: кольцевые маршруты (считаем конечной остановкой первую)
     *
     * @param context - контекст приложения
     * @return конечная остановка в данном направлении
     */
    public Checkpoint getFirst(Context context) {
        // Scans forward until a primary stop, a stop whose back-direction twin with the same name
        // is primary, or a primary next neighbour. Index 0 doubles as "not found", so a match at
        // position 0 is indistinguishable and the loop continues. An empty stop list throws on the
        // final get.
        if (first == null) {
            int primaryLeft = 0;

            int i = 0;
            while (getRouteCheckpoints(context).size() > i) {
                if (getRouteCheckpoints(context).get(i).primary)
                    break;
                else
                    for (int j = 0; j < getRouteCheckpointsBackDirection(context).size(); j++)
                        if (getRouteCheckpoints(context).get(i).getCheckpoint(context).name.equals(getRouteCheckpointsBackDirection(context).get(j).getCheckpoint(context).name)) {
                            if (getRouteCheckpointsBackDirection(context).get(j).primary)
                                primaryLeft = i;
                            break;
                        }
                // если primaryLeft все еще не проставился, то проверяем
                // ближайшую вправо остановку: если она primary, то считаем
                // начальной ее
                if (primaryLeft == 0 && i+1 < getRouteCheckpoints(context).size() && getRouteCheckpoints(context).get(i+1).primary) {
                    primaryLeft = i+1;
                    break;
                }

                if (primaryLeft != 0)
                    break;
                else
                    i++;
            }
            // Guards against an index past the end; falls back to the first stop.
            if (primaryLeft >= getRouteCheckpoints(context).size())
                primaryLeft = 0;
            first = getRouteCheckpoints(context).get(primaryLeft).getCheckpoint(context);
        }
        return first;
    }

    /**
     * Возвращает конечную остановку маршрута в указанном направлении. Дополнительно
     * учитывается остановка на обратную сторону, которая в принципе может быть
     * первой остановкой.
     *
     * Исключение: кольцевые маршруты (считаем конечной остановкой последнюю)
     *
     * @param context - контекст приложения
     * @return конечная остановка в данном направлении
     */
    public Checkpoint getLast(Context context) {
        // Mirror of getFirst scanning backward; size-1 serves as "not found", and an empty list
        // throws on the final get.
        if (last == null) {
            int primaryRight = getRouteCheckpoints(context).size()-1;

            int i = getRouteCheckpoints(context).size()-1;
            while (i >= 0) {
                if (getRouteCheckpoints(context).get(i).primary)
                    break;
                else
                    for (int j = getRouteCheckpointsBackDirection(context).size()-1; j >= 0; j--)
                        if (getRouteCheckpoints(context).get(i).getCheckpoint(context).name.equals(getRouteCheckpointsBackDirection(context).get(j).getCheckpoint(context).name)) {
                            if (getRouteCheckpointsBackDirection(context).get(j).primary)
                                primaryRight = i;
                            break;
                        }
                // Example: stops [A, B*, C]; at i=2 the left neighbour B is primary, so last
                // becomes index 1.
                if (primaryRight == getRouteCheckpoints(context).size()-1 && i-1 >= 0 && getRouteCheckpoints(context).get(i-1).primary) {
                    primaryRight = i-1;
                    break;
                }


                if (primaryRight != getRouteCheckpoints(context).size()-1)
                    break;
                else
                    i -= 1;
            }
            if (primaryRight < 0)
                primaryRight = getRouteCheckpoints(context).size()-1;
            last = getRouteCheckpoints(context).get(primaryRight).getCheckpoint(context);
        }
        return last;
    }

    /**
     * Метод для получения текстового описания данного направления, например,
     * Юнгородок - Дворец спорта.
     *
     * @param context - контекст приложения
     * @return описание данного направления в виде строки
     */
    public String getDescription(Context context) {
        // Cached after first build; both endpoints are resolved, which may load both direction
        // lists.
        if (description == null)
            description = getFirst(context).getTitle() + " - " + getLast(context).getTitle();
        return description;
    }
}
