/*
 * Acts as a static facade between the screens and the app's storage and network layers. Read
 * methods delegate directly to the TransportDBHelper or UserDataDBHelper singletons obtained from
 * the given context. Load methods fetch JSON through PublicApiLoader, parse it with Gson into
 * model objects and store them through TransportDBHelper. Failures are logged through LogManager
 * instead of being thrown. Schedules and predictions both depend on the date held by AppConstants:
 * schedules are stamped with it, and predictions are fetched only when it is today. The load
 * methods perform blocking OkHttp calls, so on Android they have to run off the main thread.
 */
package com.lanvoza.transport.data;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.lanvoza.transport.AppConstants;
import com.lanvoza.transport.data.parsers.DateTimeParser;
import com.lanvoza.transport.managers.LogManager;
import com.lanvoza.transport.models.Car;
import com.lanvoza.transport.models.Card;
import com.lanvoza.transport.models.Checkpoint;
import com.lanvoza.transport.models.PredictionTime;
import com.lanvoza.transport.models.Route;
import com.lanvoza.transport.models.RouteCheckpoint;
import com.lanvoza.transport.models.ScheduleTime;
import com.lanvoza.transport.models.SearchHistoryEntry;
import com.lanvoza.transport.models.SimpleRouteCheckpoint;
import com.lanvoza.transport.models.TrafficLightShutdown;
import com.lanvoza.transport.models.Transaction;
import com.lanvoza.transport.models.TransportBase;
import com.lanvoza.transport.util.CommonFunctions;
import com.lanvoza.transport.util.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Работа с данными (транспорт, чекпоинты, расписания и шутдауны светофоров)
 */
public final class DataDistributor {


    /**
     * Получить список машин по их id
     * @param ids id машин, которые нужно вернуть
     * @param context
     * @return
     */
    public static List<Car> getCars(List<Integer> ids, Context context) {
        return TransportDBHelper.getInstance(context).getCars(ids);
    }

    /**
     * Получить машину по ее id
     * @param carID
     * @param context
     * @return
     */
    public static Car getCar(Integer carID, Context context) {
        return TransportDBHelper.getInstance(context).getCar(carID);
    }

    /**
     * Получить чекпоинты в квадрате
     * @param bounds
     * @param context
     * @return
     */
    public static List<Checkpoint> getCheckpoints(LatLngBounds bounds, Context context) {
        return TransportDBHelper.getInstance(context).getCheckpoints(bounds);
    }

    /**
     * Получить чекпоинты вокруг точки
     * @param location
     * @param context
     * @param size ограничение количества
     * @return
     */
    public static List<Checkpoint> getCheckpoints(Location location, Context context, int size) {
        return TransportDBHelper.getInstance(context).getCheckpoints(location, size);
    }

    /**
     * Получить все чекпоинты
     * @param context
     * @return
     */
    public static List<Checkpoint> getCheckpoints(Context context) {
        return TransportDBHelper.getInstance(context).getCheckpoints();
    }

    /**
     * Обновить данные шутдаунов светофоров
     * @param context
     */
    public static void loadTrafficlightShutdowns(Context context) {

        // Blocks until the server answers. A null response means the call itself failed and
        // PublicApiLoader has already logged it.
        Response r = PublicApiLoader.getShutdowns(context);

        if (r != null && r.code() == 200) {
            // Feed timestamps are parsed with the pattern yyyy-MM-dd HH:mm:ssZ, so each value
            // carries its own offset, such as +0300.
            Gson gson = new GsonBuilder().registerTypeAdapter(DateTime.class, new DateTimeParser(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZ"))).create();
            try {
                JsonElement element = gson.fromJson (r.body().string(), JsonElement.class);
                JsonObject json = element.getAsJsonObject();
                // The payload is an object whose "objects" array holds the shutdown records. A
                // missing key raises NullPointerException, which the RuntimeException branch below
                // logs.
                JsonArray shut = json.get("objects").getAsJsonArray();
                TrafficLightShutdown[] shutdowns = gson.fromJson(shut, TrafficLightShutdown[].class);
                // The response is closed as soon as its body has been read and parsed, before the
                // database write.
                r.close();
                List<TrafficLightShutdown> shutdownsList = Arrays.asList(shutdowns);
                // An empty array still reaches saveTrafficLightShutdowns as an empty list.
                TransportDBHelper.getInstance(context).saveTrafficLightShutdowns(shutdownsList);
            } catch (IOException | RuntimeException e) {
                // I/O and parsing failures are logged under one tag, and the save is skipped, so
                // previously stored shutdowns are not touched.
                LogManager.logError(e, "TrafficLightShutdownRequest::doInBackground", context);
            }
        } else if (r != null) {
            // Non-200 responses are closed unread so that OkHttp can release the connection.
            r.close();
        }
    }


    /**
     * Загрузить расписание по конкретному чекпоинту или по маршруту
     * @param transportBase
     * @param context
     */
    public static void loadSchedules(TransportBase transportBase, Context context) {
        // The request is by checkpoint or by route, depending on the runtime type of
        // transportBase.
        Response r = PublicApiLoader.getTimes(transportBase, context);

        if (r != null && r.code() == 200) {
            try {
                String response = r.body().string();
                List<ScheduleTime> timesList = parseSchedules(response, context);
                // parseSchedules returns null on a parse failure, and then nothing is saved. An
                // empty list is still passed to saveScheduleTimes here.
                if (timesList != null) {
                    TransportDBHelper.getInstance(context).saveScheduleTimes(timesList, context);
                }
            } catch (IOException | JsonSyntaxException e) {
                LogManager.logError(e, "DataDistributor::loadSchedules", context);
            }
        } else if (r != null) {
            r.close();
        }
    }

    /**
     * Загрузить расписание по маршруту и чекпоинту
     * @param routeCheckpoint
     * @param context
     */
    public static void loadSchedules(SimpleRouteCheckpoint routeCheckpoint, Context context) {
        Response r = PublicApiLoader.getTimes(routeCheckpoint, context);

        if (r != null && r.code() == 200) {
            try {
                String response = r.body().string();
                List<ScheduleTime> timesList = parseSchedules(response, context);
                // Unlike the TransportBase overload, this one does not save an empty result.
                if (timesList != null && timesList.size() > 0) {
                    TransportDBHelper.getInstance(context).saveScheduleTimes(timesList, context);
                }
            } catch (IOException e) {
                LogManager.logError(e, "DataDistributor::loadSchedules", context);
            }
        } else if (r != null) {
            r.close();
        }
    }

    /**
     * Загрузить предикшны по конкретному чекпоинту или по маршруту
     * @param transportBase
     * @param context
     */
    public static void loadPredictions(TransportBase transportBase, Context context) {

        // Predictions are only loaded when the selected date is today.
        if (!CommonFunctions.isDateIsToday(AppConstants.getDate()))
            return;

        // The request uses route_id or checkpoint_id, depending on whether transportBase is a
        // Route.
        Response r = PublicApiLoader.getPredictions(transportBase, context);

        if (r != null && r.code() == 200) {
            try {
                String response = r.body().string();
                List<PredictionTime> prediction = parsePredictions(response, context);
                // The body has already been read into a string and parsed, so the response can be
                // closed before the database work.
                r.close();
                // Old predictions for this base are deleted only when fresh ones arrived. An empty
                // or failed reply therefore keeps the previous predictions in the database.
                if (prediction != null && prediction.size() > 0) {
                    TransportDBHelper.getInstance(context).deletePredictions(transportBase);
                    TransportDBHelper.getInstance(context).savePredictions(prediction);
                }
            } catch (IOException | NullPointerException | JsonSyntaxException e) {
                // A missing JSON key inside parsePredictions surfaces here as NullPointerException
                // and is logged, so nothing is deleted or saved.
                LogManager.logError(e, "DataDistributor::loadPredictions", context);
            }
        } else if (r != null) {
            r.close();
        }
    }

    /**
     * Загрузить предикшны по маршруту и чекпоинту
     * @param routeCheckpoint
     * @param context
     */
    public static void loadPredictions(SimpleRouteCheckpoint routeCheckpoint, Context context) {
        // This is the same guard as in the TransportBase overload: predictions are requested only
        // for the current day.
        if (!CommonFunctions.isDateIsToday(AppConstants.getDate()))
            return;

        Response r = PublicApiLoader.getPredictions(routeCheckpoint, context);

        if (r != null && r.code() == 200) {
            try {
                String response = r.body().string();
                List<PredictionTime> prediction = parsePredictions(response, context);
                r.close();
                if (prediction != null && prediction.size() > 0) {
                    // Stored predictions for this route and checkpoint pair are removed before the
                    // new set is inserted.
                    TransportDBHelper.getInstance(context).deletePredictions(routeCheckpoint);
                    TransportDBHelper.getInstance(context).savePredictions(prediction);
                }
            } catch (IOException | NullPointerException | JsonSyntaxException e) {
                LogManager.logError(e, "DataDistributor::loadPredictions", context);
            }
        } else if (r != null) {
            r.close();
        }
    }

    // Парсит json c предикшнами
    private static List<PredictionTime> parsePredictions(String response, Context context) {
        // Stays null only when the JSON is malformed or a prediction is not an object; otherwise
        // the result is a list, possibly empty.
        List<PredictionTime> times = null;
        Gson gson = new Gson();
        try {
            // The expected shape is
            // {"objects":[{"checkpoint_id","route_id","order":[{"car_id","prediction":{"time","precise"},"checkpoints_to_current","distance"}]}]}.
            JsonObject json = gson.fromJson(response, JsonObject.class);
            JsonArray objects = json.get("objects").getAsJsonArray();
            times = new ArrayList<>();

            for (JsonElement object : objects) {
                JsonObject obj = object.getAsJsonObject();

                // The route and checkpoint ids are read before the inner loop, because obj is
                // reassigned to each order element there.
                int checkpointID = obj.get("checkpoint_id").getAsInt();
                int routeID = obj.get("route_id").getAsInt();
                // Each element of "order" becomes one PredictionTime. For example, an object
                // listing three cars in order yields three entries that share its route and
                // checkpoint ids.
                for (JsonElement elem : obj.get("order").getAsJsonArray()) {
                    obj = elem.getAsJsonObject();
                    // The cast throws ClassCastException, caught below, if "prediction" is not an
                    // object. A missing key raises NullPointerException, which is not caught here
                    // and reaches the calling load method.
                    JsonObject prediction = (JsonObject) obj.get("prediction");
                    times.add(new PredictionTime(
                            obj.get("car_id").getAsInt(),
                            routeID,
                            checkpointID,
                            prediction.get("time").getAsString(),
                            prediction.get("precise").getAsBoolean(),
                            obj.get("checkpoints_to_current").getAsInt(),
                            obj.get("distance").getAsDouble()));
                }
            }
        } catch (JsonSyntaxException | ClassCastException e) {
            // Any parse error discards the entries collected so far, so a half-filled list is not
            // returned.
            LogManager.logError(e, "PredictionsTask::parse", context);
            return null;
        }

        return times;
    }

    // Парсит json c расписанием
    private static List<ScheduleTime> parseSchedules(String response, Context context) {
        // Holds one entry per value in "times" across all elements. It is replaced by null on
        // malformed JSON or a missing key.
        List<ScheduleTime> times = new ArrayList<>();

        Gson gson = new Gson();

        try {
            // Each element of "objects" is expected to carry is_forward, is_primary, is_end,
            // order, dop_times, route_id, checkpoint.id, times and the three extra-time arrays
            // read below.
            JsonObject json = gson.fromJson(response, JsonObject.class);
            JsonArray objects = json.get("objects").getAsJsonArray();
            // Every entry is stamped with the date selected in AppConstants, not with a date from
            // the response. It uses the same yyyy-MM-dd format as the request parameter.
            String date = AppConstants.getDate().toString("yyyy-MM-dd");

            for (JsonElement object : objects) {
                JsonObject obj = object.getAsJsonObject();
                boolean isForward = obj.get("is_forward").getAsBoolean();
                boolean isPrimary = obj.get("is_primary").getAsBoolean();
                // is_end is stored as the isLast flag of every ScheduleTime built from this
                // element.
                boolean isLast = obj.get("is_end").getAsBoolean();
                int order = obj.get("order").getAsInt();

                // dop_times maps arbitrary keys to objects that each have a name and a times
                // array. Its entry set is reused for every time below.
                JsonObject dopTimes = obj.get("dop_times").getAsJsonObject();
                Set<Map.Entry<String, JsonElement>> dopTimesEntries = dopTimes.entrySet();
                int routeID = obj.get("route_id").getAsInt();
                // The checkpoint id is taken from the nested checkpoint object, not from a
                // top-level field.
                final int checkpointID = ((JsonObject)obj.get("checkpoint")).get("id").getAsInt();


                // Gson turns each JSON array into a String[]. An absent key yields null, and the
                // following Arrays.asList or loop then throws NullPointerException, which is
                // caught below.
                String[] timesArray = gson.fromJson (obj.get("times"), String[].class);
                List<String> bigCarTimes = Arrays.asList(gson.fromJson (obj.get("very_big_car_times"), String[].class));
                List<String> shortTimes = Arrays.asList(gson.fromJson (obj.get("short_trip"), String[].class));
                List<String> supportTimes = Arrays.asList(gson.fromJson (obj.get("physically_challenged_support"), String[].class));

                // Each scheduled time produces exactly one ScheduleTime whose flags record whether
                // that time appears in each extra list.
                for (String time: timesArray) {
                    boolean wheelChair = false;
                    boolean isShort = false;
                    boolean extraSized = false;
                    String dopInfo = "None";
                    // Each flag loop stops at the first match, so a flag is true only when the
                    // time appears in that list. An empty list leaves the flag false.
                    for (String extraTime:supportTimes) {
                        wheelChair = extraTime.equals(time);
                        if (wheelChair)
                            break;

                    }
                    for (String extraTime : shortTimes) {
                        isShort = extraTime.equals(time);
                        if (isShort)
                            break;
                    }
                    for (String extraTime : bigCarTimes) {
                        extraSized = extraTime.equals(time);
                        if (extraSized)
                            break;
                    }

                    // Collects the name of every dop_times group that lists this time, joined by $
                    // in entry-set order. For example, groups named A and B that both contain
                    // 07:30 give "A$B", and a time in no group keeps "None".
                    for (Map.Entry<String, JsonElement> entry : dopTimesEntries) {

                        JsonObject dopTimeObject = entry.getValue().getAsJsonObject();
                        for (JsonElement dopTime : dopTimeObject.get("times").getAsJsonArray()) {
                            if (dopTime.getAsString().equals(time)) {
                                if (dopInfo.equals(("None"))) {
                                    dopInfo =  dopTimeObject.get("name").getAsString();
                                }
                                else
                                    dopInfo += ("$" + dopTimeObject.get("name").getAsString());
                                // Stops scanning the current group after the first match, so a
                                // group that lists a time twice adds its name only once.
                                break;
                            }
                        }

                    }

                    // For example, times [07:00, 07:30] with short_trip [07:30] yield two entries,
                    // and only the second has isShort set to true.
                    times.add(new ScheduleTime(routeID, checkpointID, date, time, wheelChair, isShort, isLast, isPrimary, isForward, order, extraSized, dopInfo));
                }

            }
        } catch (JsonSyntaxException | NullPointerException | IllegalStateException e) {
            // The partial list is dropped. Both loadSchedules overloads then skip saving.
            LogManager.logError(e, "ScheduleTimesRequest::parse", context);
            return null;
        }

        return times;
    }

    /**
     * Получить список чекпоинтов, через которые проходит маршрут
     * @param route
     * @param forward true - прямой порядок следования, false - обратный
     * @param context
     * @return
     */
    public static List<RouteCheckpoint> getRouteCheckpoints(Route route, boolean forward, Context context) {
        // forward selects the direction of travel whose checkpoint sequence is returned.
        return TransportDBHelper.getInstance(context).getRouteCheckpoints(route, forward);
    }

    /**
     * Получить историю поиска
     * @param context
     * @return
     */
    public static List<SearchHistoryEntry> getSearchHistory(Context context) {
        return TransportDBHelper.getInstance(context).getSearchHistory(context);
    }

    /**
     * Актуализировать запись истории поиска
     * @param context
     */
    public static void searchHistoryActualize(SearchHistoryEntry entry, Context context) {
        TransportDBHelper.getInstance(context).searchHistoryActualize(entry);
    }

    /**
     * Добавить запись в историю поиска
     * @param entry
     * @param context
     */
    public static void addSearchHistoryEntry(SearchHistoryEntry entry, Context context) {
        TransportDBHelper.getInstance(context).addSearchHistoryEntry(entry);
    }

    /**
     * Получить список всех добавленных карт
     * @param context
     * @return
     */
    public static List<Card> getCards(Context context) {
        return UserDataDBHelper.getInstance(context).getCards();
    }


    /**
     * Вернуть карту
     * @param searchString строка для поиска
     * @param isID признак поиска по идентификатору
     * @param context
     * @return
     */
    public static Card getCard(String searchString, boolean isID, Context context) {
        // isID tells the helper to treat searchString as an identifier. The matching itself
        // happens in UserDataDBHelper.
        return UserDataDBHelper.getInstance(context).getCard(searchString, isID);
    }

    /**
     * Получить список транзакций для карты
     * @param cardID
     * @param context
     * @return
     */
    public static List<Transaction> getTransactions(String cardID, Context context) {
        // The user's preference is read on every call, so a changed setting applies to the next
        // lookup.
        boolean showLastMonthTransactions = User.getCurrentUser().showLastMonthTransactions(context);
        return UserDataDBHelper.getInstance(context).getTransactions(cardID, showLastMonthTransactions);
    }

    /**
     * Сохранить карту и её транзакции
     * @param card
     * @param context
     */
    public static void saveCard(Card card, Context context) {
        UserDataDBHelper.getInstance(context).addCard(card);
        // Transactions are written after the card itself, through the same UserDataDBHelper
        // singleton.
        UserDataDBHelper.getInstance(context).saveTransactions(card, context);
    }

    /**
     * Удалить карту
     * @param card
     * @param context
     */
    public static void deleteCard(Card card, Context context) {
        UserDataDBHelper.getInstance(context).deleteCard(card);
    }


}
