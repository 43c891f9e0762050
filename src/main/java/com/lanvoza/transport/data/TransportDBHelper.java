/*
 * Stores the app's local copy of transit data (routes, checkpoints and their links, sequences,
 * cars, schedules, predictions, terminals, news, traffic-light shutdowns) and user data
 * (favorites, search history) in one SQLite database reached through the getInstance singleton.
 * Save methods write each data set inside a transaction, and several of them replace the whole
 * table and record its Revision in that same transaction. Read methods build SQL text and pass it
 * to private mappers that read cursor columns by position, so they depend on the column order of
 * the CREATE statements and migrations. Schedule reads use AppConstants.getDate(); prediction
 * reads keep only rows saved in the last 60 seconds.
 */
package com.lanvoza.transport.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLngBounds;
import com.lanvoza.transport.AppConstants;
import com.lanvoza.transport.enums.ObjectType;
import com.lanvoza.transport.managers.LogManager;
import com.lanvoza.transport.models.Car;
import com.lanvoza.transport.models.Checkpoint;
import com.lanvoza.transport.models.Favorite;
import com.lanvoza.transport.models.NewsEntry;
import com.lanvoza.transport.models.PredictionTime;
import com.lanvoza.transport.models.Route;
import com.lanvoza.transport.models.RouteCheckpoint;
import com.lanvoza.transport.models.RouteSequence;
import com.lanvoza.transport.models.ScheduleTime;
import com.lanvoza.transport.models.SearchHistoryEntry;
import com.lanvoza.transport.models.SimpleRouteCheckpoint;
import com.lanvoza.transport.models.Terminal;
import com.lanvoza.transport.models.TrafficLightShutdown;
import com.lanvoza.transport.models.TransportBase;
import com.lanvoza.transport.models.meta.Revision;
import com.lanvoza.transport.models.meta.ShutdownDate;
import com.lanvoza.transport.models.routeFinder.PathTransition;
import com.lanvoza.transport.util.CommonFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TransportDBHelper extends SQLiteOpenHelper {
    /**
     * Schema version handed to SQLiteOpenHelper. Raising it triggers onUpgrade, which has steps
     * only from versions 4, 5 and 6 up to 7, while onCreate builds the version-7 layout directly.
     */
    private static final int CURRENT_VERSION = 7;
    private static final String DB_NAME = "tgt_database";
    private static final String TABLE_ROUTE = "route";
    private static final String TABLE_CHECKPOINT = "checkpoint";
    private static final String TABLE_ROUTE_CHECKPOINT = "route_checkpoint";
    private static final String TABLE_ROUTE_SEQUENCE = "route_sequence";
    private static final String TABLE_CAR = "car";
    private static final String TABLE_SCHEDULE_TIME = "schedule_time";
    /**
     * Reads at most one row. isScheduleTimeTableStable uses only the cursor's column names, which
     * SQLite reports even when the table is empty.
     */
    private static final String SCHEDULE_TIME_STABLE_CHECK = "SELECT * FROM schedule_time ORDER BY ROWID ASC LIMIT 1";
    private static final String TABLE_FAVORITES = "favorites";
    private static final String TABLE_PREDICTION = "prediction";
    private static final String TABLE_REVISION = "revision";
    private static final String TABLE_NEWS_ENTRY = "news_entry";
    private static final String TABLE_TRAFFIC_LIGHT_SHUTDOWNS = "traffic_light_shutdowns";
    private static final String TABLE_TTS_TERMINALS = "tts_terminals";
    private static final String TABLE_SEARCH_HISTORY = "search_history";
    /**
     * Same column-count probe for the car table, used by isCarsTableStable.
     */
    private static final String TABLE_CAR_STABLE_CHECK = "SELECT * FROM car ORDER BY ROWID ASC LIMIT 1";
    //routes fields
    private static final String _ID = "_id";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String DESCRIPTION_LOWER = "description_lower";
    //checkpoints fields
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String NAME_LOWER = "name_lower";
    //route_checkpoints fields
    private static final String ROUTE_ID = "route_id";
    private static final String CHECKPOINT_ID = "checkpoint_id";
    private static final String FORWARD = "forward";
    /**
     * Double-quoted because primary and order are SQL keywords and must be written as identifiers
     * wherever these constants are spliced into SQL.
     */
    private static final String PRIMARY = "\"primary\"";
    private static final String ORDER = "\"order\"";
    //cars fields
    private static final String EQUIPMENT_FOR_DISABLED = "has_equipment_for_disabled";
    private static final String NUMBER = "number";
    private static final String CAR_CLASS_ID = "car_class_id";
    //schedule_times fields
    private static final String TIME = "time";
    private static final String DATE = "date";
    private static final String PHYSICALLY_CHALLENGED_SUPPORT = "physically_challenged_support";
    private static final String SHORT_TRIP = "short_trip";
    private static final String IS_END = "is_end";
    private static final String IS_PRIMARY = "is_primary";
    private static final String IS_FORWARD = "is_forward";
    private static final String IS_BIG = "is_big";
    private static final String DOP_TIME = "dop_time";
    //favorites fields
    private static final String OBJECT_TYPE = "object_type";
    private static final String KEY_BASE_ID = "base_id";
    private static final String FAVORITE_ORDER = "favorite_order";
    private static final String KEY_OBJECT_TYPE = "object_type";
    //prediction fields
    private static final String REQUEST_TIME = "request_time";
    private static final String CAR_ID = "car_id";
    private static final String TIMES = "times";
    private static final String PRECISE = "precise";
    private static final String CHECKPOINTS_TO_CURRENT = "checkpoints_to_current";
    private static final String DISTANCE = "distance";
    //tts_terminal fields
    private static final String ACTIVE = "active";
    private static final String ADDRESS = "address";
    //news
    private static final String TITLE = "title";
    private static final String LINK = "link";
    private static final String EXCERPT = "excerpt";
    //revision fields
    private static final String TYPE = "type";
    private static final String HASH = "hash";
    //route_sequence
    private static final String PATH = "path";
    private static final String INT_NAME = "int_name";
    private static final String START = "start";
    private static final String END = "end";
    //traffic light shutdowns
    private static final String TRAFFIC_LIGHT_ID = "traffic_light_id";
    //create queries
    private static final String CREATE_TABLE_ROUTE =
            "CREATE TABLE route (\n" +
                    "     _id INTEGER PRIMARY KEY NOT NULL,\n" +
                    "     name TEXT COLLATE NOCASE,\n" +
                    "     description TEXT COLLATE NOCASE,\n" +
                    "     description_lower TEXT\n" +
                    ");\n ";
    /**
     * name and description keep the given text. name_lower and description_lower hold
     * Java-lowercased copies that the search queries match with LIKE, because SQLite's built-in
     * LIKE and NOCASE fold case only for ASCII letters.
     */
    private static final String CREATE_TABLE_CHECKPOINT =
            "CREATE TABLE checkpoint (\n" +
                    "     _id INTEGER PRIMARY KEY NOT NULL,\n" +
                    "     name TEXT COLLATE NOCASE,\n" +
                    "     description TEXT COLLATE NOCASE,\n" +
                    "     latitude DOUBLE,\n" +
                    "     longitude DOUBLE,\n" +
                    "     routes_ids TEXT,\n" +
                    "    name_lower TEXT,\n" +
                    "    description_lower TEXT\n" +
                    ");\n ";
    /**
     * path holds the sequence joined with ';' by saveRouteSequences and split on ';' again by
     * getRouteSequences.
     */
    private static final String CREATE_TABLE_ROUTE_SEQUENCE =
            "CREATE TABLE route_sequence (\n" +
                    "     _id INTEGER PRIMARY KEY NOT NULL,\n" +
                    "     route_id INTEGER,\n" +
                    "     path TEXT,\n" +
                    "     'primary' INTEGER,\n" +
                    "     FOREIGN KEY (route_id) REFERENCES route(_id)\n" +
                    " );\n ";
    /**
     * One row per appearance of a checkpoint on a route, per direction, primary flag and order. A
     * pair can therefore have several rows, which is why getSimpleRouteCheckpoints uses DISTINCT.
     * getRouteCheckpoints reads these columns by position.
     */
    private static final String CREATE_TABLE_ROUTE_CHECKPOINT =
            "CREATE TABLE route_checkpoint (\n" +
                    "     _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,\n" +
                    "     route_id INTEGER,\n" +
                    "     checkpoint_id INTEGER,\n" +
                    "     'order' INTEGER,\n" +
                    "     forward INTEGER,\n" +
                    "     'primary' INTEGER,\n" +
                    "     is_end INTEGER,\n" +
                    "     FOREIGN KEY (route_id) REFERENCES route(_id)\n" +
                    "     FOREIGN KEY (checkpoint_id) REFERENCES checkpoint(_id)\n" +
                    " );\n ";
    /**
     * Five columns. isCarsTableStable treats any other column count as a broken table, and getCars
     * reads the columns by position.
     */
    private static final String CREATE_TABLE_CAR =
            "CREATE TABLE car (\n" +
                    "     _id INTEGER PRIMARY KEY NOT NULL,\n" +
                    "     has_equipment_for_disabled INTEGER,\n" +
                    "     number TEXT, \n" +
                    "     car_class_id INTEGER, \n" +
                    "     has_air_conditioner INTEGER \n" +
                    " );\n ";
    /**
     * Has no key column. The UNIQUE clause with ON CONFLICT REPLACE makes a row with the same
     * route, checkpoint, date, time, primary and forward flags replace the old one. There are
     * exactly 12 columns, which isScheduleTimeTableStable checks and getScheduleTimes reads by
     * position.
     */
    private static final String CREATE_TABLE_SCHEDULE_TIME =
            "CREATE TABLE schedule_time (\n" +
                    "    route_id INTEGER,\n" +
                    "    checkpoint_id INTEGER,\n" +
                    "    `date` TEXT,\n" +
                    "    `time` TEXT,\n" +
                    "    physically_challenged_support INTEGER,\n" +
                    "    short_trip INTEGER,\n" +
                    "    is_end INTEGER,\n" +
                    "    is_primary INTEGER,\n" +
                    "    is_forward INTEGER,\n" +
                    "    'order' INTEGER,\n" +
                    "    is_big INTEGER, \n" +
                    "    `dop_time` TEXT,\n" +
                    "   UNIQUE(route_id, checkpoint_id, `date`, `time`, `is_primary`, `is_forward`) ON CONFLICT REPLACE," +
                    "   FOREIGN KEY (route_id) REFERENCES route(_id),\n" +
                    "    FOREIGN KEY (checkpoint_id) REFERENCES checkpoint(_id)\n" +
                    " );\n";
    private static final String CREATE_INDEX_ROUTE_ROUTE_ID =
            "CREATE UNIQUE INDEX IF NOT EXISTS route_id_index ON route(_id);";
    private static final String CREATE_INDEX_CHECKPOINT_CHECKPOINT_ID =
            "CREATE UNIQUE INDEX IF NOT EXISTS checkpoint_id_index ON checkpoint(_id);";
    private static final String CREATE_INDEX_ROUTE_CHECHPOINT_ROUTE_ID =
            "CREATE INDEX IF NOT EXISTS index_route_id ON route_checkpoint(route_id);";
    /**
     * title is the key, so saving an entry whose title already exists replaces it through INSERT
     * OR REPLACE.
     */
    private static final String CREATE_TABLE_NEWS_ENTRY =
            "CREATE TABLE news_entry (\n" +
                    "    title TEXT PRIMARY KEY NOT NULL,\n" +
                    "    link TEXT,\n" +
                    "   `date` TEXT,\n" +
                    "   excerpt TEXT\n" +
                    ");";
    /**
     * Version-7 favorites layout, also produced by update6to7. A route favorite leaves
     * checkpoint_id NULL and a checkpoint favorite leaves route_id NULL. getFavorites reads
     * columns 1 to 4 by position.
     */
    private static final String CREATE_TABLE_FAVORITES =
            "CREATE TABLE favorites (\n" +
                    "    _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                    "    route_id INTEGER,\n" +
                    "    checkpoint_id INTEGER,\n" +
                    "    object_type TEXT,\n" +
                    "    favorite_order INTEGER,\n" +
                    "    UNIQUE(route_id, checkpoint_id, object_type),\n" +
                    "   FOREIGN KEY (checkpoint_id) REFERENCES checkpoint(_id),\n" +
                    "    FOREIGN KEY (route_id) REFERENCES route(_id)\n" +
                    " );";
    /**
     * Holds at most one prediction per car, route and checkpoint, because a newer row replaces the
     * older one through the UNIQUE clause. request_time holds the save moment as ISO text, which
     * the 60-second freshness filters compare against.
     */
    private static final String CREATE_TABLE_PREDICTION =
            "CREATE TABLE prediction (\n" +
                    "    request_time TEXT,\n" +
                    "    car_id INTEGER,\n" +
                    "    route_id INTEGER,\n" +
                    "    checkpoint_id INTEGER,\n" +
                    "    `time` TEXT,\n" +
                    "    precise INTEGER,\n" +
                    "    checkpoints_to_current INTEGER,\n" +
                    "    distance INTEGER,\n" +
                    "    UNIQUE (car_id, route_id, checkpoint_id) ON CONFLICT REPLACE,\n" +
                    "    FOREIGN KEY (route_id) REFERENCES route(_id),\n" +
                    "    FOREIGN KEY (checkpoint_id) REFERENCES checkpoint(_id),\n" +
                    "    FOREIGN KEY (car_id) REFERENCES car(_id)\n" +
                    " );\n";
    /**
     * One row per data type: UNIQUE(type) replaces an older row, and saveRevision also deletes
     * that row before inserting.
     */
    private static final String CREATE_TABLE_REVISION =
            "CREATE TABLE revision (\n" +
                    "   _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                    "    type TEXT,\n" +
                    "    hash TEXT,\n" +
                    "    `date` DATE,\n" +
                    "    UNIQUE(type) ON CONFLICT REPLACE);\n";
    /**
     * Re-adding the same base id and type replaces the row, and AUTOINCREMENT gives the new row a
     * higher _id. Reads order by _id descending to list the most recent entries first.
     */
    private static final String CREATE_TABLE_SEARCH_HISTORY =
            "CREATE TABLE search_history (\n" +
                    "    _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                    "    base_id INTEGER NOT NULL,\n" +
                    "    object_type TEXT,\n" +
                    "   UNIQUE(base_id, object_type) ON CONFLICT REPLACE\n" +
                    ");";
    /**
     * start and end hold DateTime.toString() text. getGroupedShutdowns reads the first ten
     * characters of start as the yyyy-MM-dd day.
     */
    private static final String CREATE_TABLE_TRAFFIC_LIGHT_SHUTDOWNS =
            "CREATE TABLE traffic_light_shutdowns (\n" +
                    "    _id INTEGER PRIMARY KEY NOT NULL,\n" +
                    "     title TEXT,\n" +
                    "    description TEXT,\n" +
                    "    start TEXT,\n" +
                    "    end TEXT,\n" +
                    "    traffic_light_id INTEGER\n" +
                    " );";
    /**
     * The key column is named id, not _id, so lookups here use id. saveTerminals never binds it,
     * so AUTOINCREMENT assigns fresh ids on every save.
     */
    private static final String CREATE_TABLE_TTS_TERMINALS =
            "CREATE TABLE tts_terminals (\n" +
                    "    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                    "    name TEXT,\n" +
                    "    address TEXT,\n" +
                    "    times TEXT,\n" +
                    "    active INTEGER,\n" +
                    "    latitude REAL,\n" +
                    "    longitude REAL\n" +
                    " );";
    /**
     * Single shared helper returned by getInstance, so every caller uses the same SQLiteOpenHelper
     * and its database.
     */
    private static TransportDBHelper instance;

    private TransportDBHelper(Context context) {
        super(context, DB_NAME, null, CURRENT_VERSION);
    }

    /**
     * Creates the helper lazily on the first call. synchronized stops two threads from creating
     * two helpers. The context passed on later calls is ignored.
     */
    public static synchronized TransportDBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TransportDBHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the version-7 schema in one pass. Favorites already has its final shape here, so
        // a fresh install never runs the update methods.
        db.execSQL(CREATE_TABLE_ROUTE);
        db.execSQL(CREATE_TABLE_CHECKPOINT);
        db.execSQL(CREATE_TABLE_ROUTE_SEQUENCE);
        db.execSQL(CREATE_TABLE_ROUTE_CHECKPOINT);
        db.execSQL(CREATE_TABLE_CAR);
        db.execSQL(CREATE_TABLE_SCHEDULE_TIME);
        db.execSQL(CREATE_TABLE_PREDICTION);
        db.execSQL(CREATE_TABLE_REVISION);
        db.execSQL(CREATE_INDEX_ROUTE_ROUTE_ID);
        db.execSQL(CREATE_INDEX_CHECKPOINT_CHECKPOINT_ID);
        db.execSQL(CREATE_TABLE_NEWS_ENTRY);
        db.execSQL(CREATE_TABLE_FAVORITES);
        db.execSQL(CREATE_TABLE_SEARCH_HISTORY);
        db.execSQL(CREATE_TABLE_TRAFFIC_LIGHT_SHUTDOWNS);
        db.execSQL(CREATE_TABLE_TTS_TERMINALS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each starting version runs every step up to the target in ascending order, and each step
        // assumes the schema left by the one before it. For example, going from 5 to 7 runs
        // update5to6 and then update6to7.
        if (oldVersion == newVersion) return;
        if (oldVersion == 4) {
            if (newVersion == 5) {
                update4to5(db);
            } else if (newVersion == 6) {
                update4to5(db);
                update5to6(db);
            } else if (newVersion == 7) {
                update4to5(db);
                update5to6(db);
                update6to7(db);
            }
            return;
        }
        if (oldVersion == 5) {
            if (newVersion == 6) {
                update5to6(db);
            } else if (newVersion == 7) {
                update5to6(db);
                update6to7(db);
            }
            return;
        }
        if (oldVersion == 6) {
            if (newVersion == 7) {
                update6to7(db);
            }
        }
    }

    /**
     * Drops and recreates the revision table. After that, getRevision returns null for every type
     * until the next save records a revision.
     */
    public void cleanRevisions () {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_REVISION);
        db.execSQL(CREATE_TABLE_REVISION);
    }

    private void update4to5(SQLiteDatabase db) {
        // Adds the two columns that savePredictions binds and getPredictions reads.
        db.execSQL("ALTER TABLE " + TABLE_PREDICTION + " ADD COLUMN " + CHECKPOINTS_TO_CURRENT + " INTEGER;");
        db.execSQL("ALTER TABLE " + TABLE_PREDICTION + " ADD COLUMN " + DISTANCE + " INTEGER");

        // favorite2 is a scratch name. The table is renamed to favorites at the end, which leaves
        // the name free for update6to7 to reuse.
        String TEMP_TABLE = "favorite2";

        String CREATE_TEMP_TABLE = "CREATE TABLE " + TEMP_TABLE + " (\n" +
                "    _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                "    route_id INTEGER,\n" +
                "    checkpoint_id INTEGER,\n" +
                "    \"order\" INTEGER,\n" +
                "    \"primary\" INTEGER,\n" +
                "    forward INTEGER,\n" +
                "    object_type TEXT,\n" +
                "    UNIQUE(route_id, checkpoint_id, forward, \"primary\", \"order\", object_type),\n" +
                "   FOREIGN KEY (checkpoint_id) REFERENCES checkpoint(_id),\n" +
                "    FOREIGN KEY (route_id) REFERENCES route(_id)\n" +
                " );";
        db.execSQL(CREATE_TEMP_TABLE);
        // Copies the old favorites in _id order and sets object_type to ROUTE_CHECKPOINT on each
        // copied row. New _ids are assigned in that order, so the relative order survives.
        String copyQuery = "INSERT INTO " + TEMP_TABLE +
                " (route_id, checkpoint_id, \"order\", \"primary\", forward, object_type) SELECT\n" +
                "                                                                                               " + TABLE_FAVORITES + ".route_id,\n" +
                "                                                                                               " + TABLE_FAVORITES + ".checkpoint_id,\n" +
                "                                                                                               " + TABLE_FAVORITES + ".\"order\",\n" +
                "                                                                                               " + TABLE_FAVORITES + ".\"primary\",\n" +
                "                                                                                               " + TABLE_FAVORITES + ".forward,\n" +
                "                                                                                               '" + ObjectType.ROUTE_CHECKPOINT.toString() + "'\n" +
                "                                                                                           FROM " + TABLE_FAVORITES + "\n" +
                "                                                                                           ORDER BY _id;";
        db.execSQL(copyQuery);
        // The old table is dropped only after the copy. The rename then puts the new layout under
        // the name the rest of the class uses.
        db.execSQL("DROP TABLE " + TABLE_FAVORITES);
        db.execSQL("ALTER TABLE " + TEMP_TABLE + " RENAME TO " + "favorites");
    }

    private void update5to6(SQLiteDatabase db) {
        // favorite_order is seeded from _id so the existing order survives. favoriteOrderIncrement
        // then continues from the largest value.
        db.execSQL("ALTER TABLE " + TABLE_FAVORITES + "\n    ADD COLUMN \"favorite_order\" INTEGER;");
        db.execSQL("UPDATE " + TABLE_FAVORITES + "\nSET " + FAVORITE_ORDER + " = _id;");
        // Adds the is_end column and the terminals table, both part of the version-6 schema.
        db.execSQL("ALTER TABLE " + TABLE_ROUTE_CHECKPOINT + "    ADD COLUMN is_end INTEGER;");
        db.execSQL(CREATE_TABLE_TTS_TERMINALS);
    }

    /**
     * Rebuilds favorites without the order, primary and forward columns. Grouping by (route_id,
     * checkpoint_id, object_type) collapses rows that differed only in those dropped columns, so
     * the new UNIQUE constraint is not violated. ROUTE_CHECKPOINT rows become
     * SIMPLE_ROUTE_CHECKPOINT; a pair stored under both types keeps only its first row.
     */
    private void update6to7(SQLiteDatabase db) {
        String TEMP_TABLE = "favorite2";
        db.execSQL("CREATE TABLE " + TEMP_TABLE + " (\n" +
                "    _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                "    route_id INTEGER,\n" +
                "    checkpoint_id INTEGER,\n" +
                "    object_type TEXT,\n" +
                "    favorite_order INTEGER,\n" +
                "    UNIQUE(route_id, checkpoint_id, object_type),\n" +
                "   FOREIGN KEY (checkpoint_id) REFERENCES checkpoint(_id),\n" +
                "    FOREIGN KEY (route_id) REFERENCES route(_id)\n" +
                " );");
        // INSERT OR IGNORE skips rows that still clash with the new UNIQUE key. A constraint error
        // that escapes anyway is logged, and the migration goes on to drop and rename.
        try {
            db.execSQL("INSERT OR IGNORE INTO " + TEMP_TABLE + " (route_id, checkpoint_id, object_type, favorite_order) SELECT\n" +
                    "                                                                                  " + TABLE_FAVORITES + ".route_id,\n" +
                    "                                                                                  " + TABLE_FAVORITES + ".checkpoint_id,\n" +
                    "                                                                                  CASE\n" +
                    "                                                                                  WHEN " + TABLE_FAVORITES + ".object_type =\n" +
                    "                                                                                       '" + ObjectType.ROUTE_CHECKPOINT.toString() + "'\n" +
                    "                                                                                      THEN '" + ObjectType.SIMPLE_ROUTE_CHECKPOINT.toString() + "'\n" +
                    "                                                                                  ELSE " + TABLE_FAVORITES + ".object_type\n" +
                    "                                                                                  END,\n" +
                    "                                                                                  " + TABLE_FAVORITES + "." + FAVORITE_ORDER + "\n" +
                    "                                                                              FROM " + TABLE_FAVORITES + "\n" +
                    "                                                                              GROUP BY route_id, checkpoint_id,\n" +
                    "                                                                                  object_type\n" +
                    "                                                                              ORDER BY _id;");
        } catch (SQLiteConstraintException e) {
            LogManager.logError(e, "TransportDBHelper::update6to7", null);
        }
        db.execSQL("DROP TABLE " + TABLE_FAVORITES);
        db.execSQL("ALTER TABLE " + TEMP_TABLE + " RENAME TO " + TABLE_FAVORITES);
        // route is rebuilt by copying only these four columns in _id order. This leaves exactly
        // the layout of CREATE_TABLE_ROUTE, which getRoutes reads by position.
        db.execSQL("CREATE TABLE " + "route2" + " (\n" +
                "     _id INTEGER PRIMARY KEY NOT NULL,\n" +
                "     name TEXT COLLATE NOCASE,\n" +
                "     description TEXT COLLATE NOCASE,\n" +
                "     description_lower TEXT\n" +
                ");\n ");
        db.execSQL("INSERT INTO " + "route2" + " (_id, name, description, description_lower) SELECT " +
                " " + TABLE_ROUTE + "._id,\n" +
                " " + TABLE_ROUTE + "." + NAME + ",\n" +
                " " + TABLE_ROUTE + "." + DESCRIPTION + ",\n" +
                " " + TABLE_ROUTE + "." + DESCRIPTION_LOWER + "\n" +
                " FROM " + TABLE_ROUTE + "\n" +
                " ORDER BY _id;");
        db.execSQL("DROP TABLE route");
        db.execSQL("ALTER TABLE route2 RENAME TO " + TABLE_ROUTE);
        // Adds the column that saveTrafficLightShutdowns writes and getGroupedShutdowns reads.
        db.execSQL("ALTER TABLE " + TABLE_TRAFFIC_LIGHT_SHUTDOWNS + " ADD COLUMN " + TRAFFIC_LIGHT_ID + " INTEGER");
    }

    /**
     * Builds a positional upsert. For example, columns {a, b} and table t give "INSERT OR REPLACE
     * INTO t (a, b) VALUES (?, ?)". Callers must bind values in the same order as the columns
     * array.
     */
    static String generateInsertQuery(String[] columns, String table) {
        String query = "INSERT OR REPLACE INTO " + table + " (" + TextUtils.join(", ", columns) + ")";
        String[] placeholders = new String[columns.length];
        for (int i = 0; i < placeholders.length; i++) {
            placeholders[i] = "?";
        }
        query += " VALUES (" + TextUtils.join(", ", placeholders) + ")";
        return query;
    }

    /**
     * Builds a parenthesised list without the IN keyword, so callers add IN themselves. For
     * example, [3, 7] gives " (3,7) ". An empty list gives " () ", which SQLite accepts as an IN
     * list that matches nothing.
     */
    private static String generateINQuery(List<Integer> ids) {
        return " (" + TextUtils.join(",", ids) + ") ";
    }

    /**
     * Unlike generateINQuery, this includes the IN keyword and quotes each value with
     * sqlEscapeString. For example, ["10", "2a"] gives " IN('10','2a') ".
     */
    private static String generateINQueryStrings(List<String> ids) {
        List<String> newIds = new ArrayList<>();
        for (String id : ids) {
            newIds.add(DatabaseUtils.sqlEscapeString(id));
        }
        return " IN(" + TextUtils.join(",", newIds) + ") ";
    }

    /**
     * Formats an int array the way Arrays.toString does; for example, {1, 2} gives "[1, 2]".
     */
    public static String toString(int[] arr) {
        return Arrays.toString(arr);
    }

    /**
     * Unconditional DELETE that the replace-all save methods run inside their transaction before
     * reloading a table.
     */
    private static String generateDeleteQuery(String table) {
        return "DELETE FROM " + table;
    }

    /**
     * Replaces the whole route_checkpoint table. The delete, the inserts and the revision write
     * share one transaction, so readers see either the old set or the new set with its matching
     * revision. is_end is not bound, so it stays NULL.
     */
    public void saveRouteCheckpoints(List<RouteCheckpoint> routesCheckpoints, Revision revision) {
        SQLiteDatabase db = getWritableDatabase();
        String insertQuery = generateInsertQuery(new String[]{ROUTE_ID, CHECKPOINT_ID, FORWARD, PRIMARY, ORDER},
                TABLE_ROUTE_CHECKPOINT);
        db.beginTransaction();
        db.execSQL(generateDeleteQuery(TABLE_ROUTE_CHECKPOINT));
        // The statement is compiled once and re-bound for each row. clearBindings after each
        // insert stops values from one row carrying over to the next.
        SQLiteStatement statement = db.compileStatement(insertQuery);
        {
            for (RouteCheckpoint rc : routesCheckpoints) {
                statement.bindLong(1, rc.routeID);
                statement.bindLong(2, rc.checkpointID);
                statement.bindLong(3, rc.forward ? 1 : 0);
                statement.bindLong(4, rc.primary ? 1 : 0);
                statement.bindLong(5, rc.order);
                statement.executeInsert();
                statement.clearBindings();
            }
        }
        // The revision is written inside the same transaction, so it is committed only together
        // with the rows it describes.
        saveRevision(db, revision);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Same replace-all pattern as saveRouteCheckpoints. The server's _id is kept, and the path is
     * joined with ';'; for example, path 12, 15, 7 becomes "12;15;7", which getRouteSequences
     * splits back.
     */
    public void saveRouteSequences(List<RouteSequence> sequences, Revision revision) {
        SQLiteDatabase db = getWritableDatabase();
        String insertQuery = generateInsertQuery(new String[]{_ID, ROUTE_ID, PATH, PRIMARY}, TABLE_ROUTE_SEQUENCE);
        db.beginTransaction();
        db.execSQL(generateDeleteQuery(TABLE_ROUTE_SEQUENCE));
        SQLiteStatement statement = db.compileStatement(insertQuery);
        {
            for (RouteSequence sequence : sequences) {
                statement.bindLong(1, sequence.getId());
                statement.bindLong(2, sequence.getRouteID());
                statement.bindString(3, TextUtils.join(";", sequence.getPath()));
                statement.bindLong(4, sequence.isPrimary() ? 1 : 0);
                statement.executeInsert();
                statement.clearBindings();
            }
        }
        saveRevision(db, revision);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Replace-all load of checkpoints, with their revision saved in the same transaction. Title
     * and subtitle are stored twice, once as given and once lowercased for the search columns.
     * bindString rejects null, so both must be non-null.
     */
    public void saveCheckpoints(List<Checkpoint> checkpoints, Revision revision) {
        SQLiteDatabase db = getWritableDatabase();
        String insertQuery = generateInsertQuery(
                new String[]{_ID, NAME, DESCRIPTION, LATITUDE, LONGITUDE, NAME_LOWER, DESCRIPTION_LOWER},
                TABLE_CHECKPOINT);
        db.beginTransaction();
        db.execSQL(generateDeleteQuery(TABLE_CHECKPOINT));
        SQLiteStatement statement = db.compileStatement(insertQuery);
        {
            for (Checkpoint checkpoint : checkpoints) {
                statement.bindLong(1, checkpoint.getID());
                statement.bindString(2, checkpoint.getTitle());
                statement.bindString(3, checkpoint.getSubtitle());
                statement.bindDouble(4, checkpoint.getLatitude());
                statement.bindDouble(5, checkpoint.getLongitude());
                statement.bindString(6, checkpoint.getTitle().toLowerCase());
                statement.bindString(7, checkpoint.getSubtitle().toLowerCase());
                statement.executeInsert();
                statement.clearBindings();
            }
        }
        saveRevision(db, revision);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Replace-all load of cars with their revision. Booleans are stored as 1 or 0, and getCars
     * reads them back as value > 0.
     */
    public void saveCars(List<Car> cars, Revision revision) {
        SQLiteDatabase db = getWritableDatabase();
        String query = generateInsertQuery(new String[]{_ID, EQUIPMENT_FOR_DISABLED, NUMBER, CAR_CLASS_ID, "has_air_conditioner"},
                TABLE_CAR);
        db.beginTransaction();
        db.execSQL(generateDeleteQuery(TABLE_CAR));
        SQLiteStatement statement = db.compileStatement(query);
        {
            for (Car car : cars) {
                statement.bindLong(1, car.getId());
                statement.bindLong(2, car.isEquippedForDisabledPersons() ? 1 : 0);
                statement.bindString(3, car.getNumber());
                statement.bindLong(4, car.getCarClassId());
                statement.bindLong(5, car.withConditioner() ? 1 : 0);
                statement.executeInsert();
                statement.clearBindings();
            }
        }
        saveRevision(db, revision);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Replace-all load of routes with their revision. Only the description gets a lowercased copy;
     * getRoutesSearch matches name against the stored text itself.
     */
    public void saveRoutes(List<Route> routes, Revision revision) {
        SQLiteDatabase db = getWritableDatabase();
        String insertQuery = generateInsertQuery(new String[]{_ID, NAME, DESCRIPTION, DESCRIPTION_LOWER},
                TABLE_ROUTE);
        db.beginTransaction();
        db.execSQL(generateDeleteQuery(TABLE_ROUTE));
        SQLiteStatement statement = db.compileStatement(insertQuery);
        {
            for (Route route : routes) {
                statement.bindLong(1, route.getID());
                statement.bindString(2, route.getTitle());
                statement.bindString(3, route.getSubtitle());
                statement.bindString(4, route.getSubtitle().toLowerCase());
                statement.executeInsert();
                statement.clearBindings();
            }
        }
        saveRevision(db, revision);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Adds schedule rows without deleting old ones. The table's UNIQUE ... ON CONFLICT REPLACE key
     * (route, checkpoint, date, time, primary, forward) makes a reloaded day overwrite its own
     * rows. The transaction is ended (rolled back on failure) before a full disk triggers table
     * stabilization. Any other exception propagates.
     */
    public void saveScheduleTimes(List<ScheduleTime> scheduleTimes, Context context) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            String insertQuery = generateInsertQuery(
                    new String[]{
                            ROUTE_ID,
                            CHECKPOINT_ID,
                            DATE,
                            TIME,
                            PHYSICALLY_CHALLENGED_SUPPORT,
                            SHORT_TRIP,
                            IS_END,
                            IS_PRIMARY,
                            IS_FORWARD,
                            ORDER,
                            IS_BIG,
                            DOP_TIME
                    },
                    TABLE_SCHEDULE_TIME);
            db.beginTransaction();
            try {
                SQLiteStatement statement = db.compileStatement(insertQuery);
                {
                    for (ScheduleTime time : scheduleTimes) {
                        statement.bindLong(1, time.getRouteID());
                        statement.bindLong(2, time.getCheckpointID());
                        // Dates must be yyyy-MM-dd text, because every reader matches date against
                        // AppConstants.getDate() in that format, and deleteOldSchedules compares
                        // it as text.
                        statement.bindString(3, time.getDate());
                        statement.bindString(4, time.getTime());
                        statement.bindLong(5, time.isPhysicallyChallengedSupport() ? 1 : 0);
                        statement.bindLong(6, time.isShortTrip() ? 1 : 0);
                        statement.bindLong(7, time.isEnd() ? 1 : 0);
                        statement.bindLong(8, time.isPrimary() ? 1 : 0);
                        statement.bindLong(9, time.isForward() ? 1 : 0);
                        statement.bindLong(10, time.getOrder());
                        statement.bindLong(11, time.isBig() ? 1 : 0);
                        // bindString rejects null, so every ScheduleTime must carry a non-null
                        // dop_time, date and time.
                        statement.bindString(12, time.getDop_time());
                        statement.executeInsert();
                        statement.clearBindings();
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteFullException ex) {
            // TableStabilize rebuilds schedule_time or car only if its column count is wrong.
            // Otherwise the rows stay and the full-disk error is just logged.
            TableStabilize(context);
            LogManager.logError(ex, "TransportdDBHelper::saveScheduleTimes", context);
        }
    }

    /**
     * Replace-all load of terminals with their revision. times may be null and is stored as NULL
     * through bindNull, because bindString rejects null. name and address must be non-null.
     */
    public void saveTerminals(List<Terminal> terminals, Revision revision) {
        SQLiteDatabase db = getWritableDatabase();
        String insertQuery = generateInsertQuery(new String[]{NAME, TIMES, ADDRESS, LATITUDE, LONGITUDE, ACTIVE},
                TABLE_TTS_TERMINALS);
        db.beginTransaction();
        db.execSQL(generateDeleteQuery(TABLE_TTS_TERMINALS));
        SQLiteStatement statement = db.compileStatement(insertQuery);
        {
            for (Terminal terminal : terminals) {
                statement.bindString(1, terminal.name);
                if (terminal.times != null) {
                    statement.bindString(2, terminal.times);
                } else {
                    statement.bindNull(2);
                }
                statement.bindString(3, terminal.address);
                statement.bindDouble(4, terminal.lat);
                statement.bindDouble(5, terminal.lon);
                statement.bindLong(6, terminal.active ? 1 : 0);
                statement.executeInsert();
                statement.clearBindings();
            }
        }
        saveRevision(db, revision);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Drops schedule rows dated more than seven days before today. yyyy-MM-dd text sorts in
     * calendar order, so the string comparison works: a row from eight days ago falls below the
     * cutoff, while one from seven days ago stays. Errors are swallowed.
     */
    public void deleteOldSchedules() {
        try {
            DateTime oldDate = DateTime.now().minusDays(7);
            getWritableDatabase().execSQL("DELETE FROM " + TABLE_SCHEDULE_TIME + " WHERE " + DATE + " < '" + oldDate.toString("yyyy-MM-dd") + "'");
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs only when AppConstants.getDate() lies after the current moment. It then removes rows
     * dated after today, using the same yyyy-MM-dd text comparison. Errors are swallowed.
     */
    public void deleteFutureSchedules() {
        try {
            if (DateTime.now().compareTo(AppConstants.getDate()) < 0) {
                getWritableDatabase().execSQL("DELETE FROM " + TABLE_SCHEDULE_TIME + " WHERE " + DATE + " > '" + DateTime.now().toString("yyyy-MM-dd") + "'");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Merges rather than replaces: nothing is deleted, and an entry whose title already exists
     * overwrites the old row. The date is stored with DateTime.toString() and parsed back by
     * getNewsEntries, and the revision is saved in the same transaction.
     */
    public void saveNewsEntries(List<NewsEntry> newsEntries, Revision revision) {
        SQLiteDatabase db = getWritableDatabase();
        String query = generateInsertQuery(new String[]{TITLE, LINK, DATE, EXCERPT}, TABLE_NEWS_ENTRY);
        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement(query);
        {
            for (NewsEntry newsEntry : newsEntries) {
                statement.bindString(1, newsEntry.getTitle());
                statement.bindString(2, newsEntry.getLink());
                statement.bindString(3, newsEntry.getDate().toString());
                statement.bindString(4, newsEntry.getExcerpt());
                statement.executeInsert();
                statement.clearBindings();
            }
        }
        saveRevision(db, revision);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Merges shutdowns by _id through INSERT OR REPLACE. Other rows are not deleted and no
     * revision is recorded. The first ten characters of the stored start text are what
     * getGroupedShutdowns groups by.
     */
    void saveTrafficLightShutdowns(List<TrafficLightShutdown> shutdowns) {
        String query = generateInsertQuery(new String[]{_ID, TITLE, DESCRIPTION, START, END, TRAFFIC_LIGHT_ID},
                TABLE_TRAFFIC_LIGHT_SHUTDOWNS);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement(query);
        for (TrafficLightShutdown shutdown : shutdowns) {
            statement.bindLong(1, shutdown.id);
            statement.bindString(2, shutdown.name);
            statement.bindString(3, shutdown.description);
            statement.bindString(4, shutdown.start.toString());
            statement.bindString(5, shutdown.end.toString());
            statement.bindLong(6, shutdown.trafficLightID);
            statement.executeInsert();
            statement.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Adds a favorite at the given place in the order. Because of INSERT OR REPLACE, re-adding the
     * same route and checkpoint replaces the existing row.
     */
    public void createFavorite(SimpleRouteCheckpoint simpleRouteCheckpoint, int order) {
        String query = generateInsertQuery(new String[]{ROUTE_ID, CHECKPOINT_ID, OBJECT_TYPE, FAVORITE_ORDER}, TABLE_FAVORITES);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement(query);
        {
            statement.bindLong(1, simpleRouteCheckpoint.routeID);
            statement.bindLong(2, simpleRouteCheckpoint.checkpointID);
            statement.bindString(3, ObjectType.SIMPLE_ROUTE_CHECKPOINT.toString());
            statement.bindLong(4, order);
            statement.executeInsert();
            statement.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Stores a ROUTE favorite with checkpoint_id left NULL. The ROUTE branch of getFavorites
     * checks only that the route still exists.
     */
    public void createFavorite(Route route, int order) {
        String query = generateInsertQuery(new String[]{ROUTE_ID, OBJECT_TYPE, FAVORITE_ORDER}, TABLE_FAVORITES);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement(query);
        {
            statement.bindLong(1, route.getID());
            statement.bindString(2, ObjectType.ROUTE.toString());
            statement.bindLong(3, order);
            statement.executeInsert();
            statement.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Stores a CHECKPOINT favorite with route_id left NULL. getFavorites keeps it while the
     * checkpoint row exists.
     */
    public void createFavorite(Checkpoint checkpoint, int order) {
        String query = generateInsertQuery(new String[]{CHECKPOINT_ID, OBJECT_TYPE, FAVORITE_ORDER}, TABLE_FAVORITES);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement(query);
        {
            statement.bindLong(1, checkpoint.getID());
            statement.bindString(2, ObjectType.CHECKPOINT.toString());
            statement.bindLong(3, order);
            statement.executeInsert();
            statement.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Removes every stored prediction, so isPredictionsFresh reports stale until savePredictions
     * runs again.
     */
    public void cleanPredictionsTable() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_PREDICTION);
    }

    /**
     * A Checkpoint clears its predictions by checkpoint id. Any other TransportBase is treated as
     * a route and cleared by route id.
     */
    public void deletePredictions(TransportBase base) {
        if (base instanceof Checkpoint) {
            getWritableDatabase().execSQL("DELETE FROM " + TABLE_PREDICTION + " WHERE " + CHECKPOINT_ID + " = " + base.getID());
        } else {
            getWritableDatabase().execSQL("DELETE FROM " + TABLE_PREDICTION + " WHERE " + ROUTE_ID + " = " + base.getID());
        }

    }

    /**
     * Clears predictions only for this exact route and checkpoint pair.
     */
    public void deletePredictions(SimpleRouteCheckpoint routeCheckpoint) {
        getWritableDatabase().execSQL("DELETE FROM " + TABLE_PREDICTION + " WHERE " + CHECKPOINT_ID + " = " + routeCheckpoint.checkpointID + " AND " + ROUTE_ID + " = " + routeCheckpoint.routeID);
    }

    /**
     * All rows from one call share a single request_time taken before the loop, so they leave the
     * 60-second window together. A stored prediction for the same car, route and checkpoint is
     * replaced through the table's UNIQUE clause, while rows for other keys stay.
     */
    public void savePredictions(List<PredictionTime> predictionTimes) {
        SQLiteDatabase db = getWritableDatabase();
        String query = generateInsertQuery(new String[]{REQUEST_TIME, CAR_ID, ROUTE_ID, CHECKPOINT_ID, TIME, PRECISE, CHECKPOINTS_TO_CURRENT, DISTANCE}, TABLE_PREDICTION);
        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement(query);
        {
            String requestTime = DateTime.now().toString();
            for (PredictionTime predictionTime : predictionTimes) {
                statement.bindString(1, requestTime);
                statement.bindLong(2, predictionTime.getCarID());
                statement.bindLong(3, predictionTime.getRouteID());
                statement.bindLong(4, predictionTime.getCheckpointID());
                statement.bindString(5, predictionTime.getTime());
                statement.bindLong(6, predictionTime.isPrecise() ? 1 : 0);
                statement.bindLong(7, predictionTime.getCheckpointsToCurrent());
                statement.bindDouble(8, predictionTime.getDistance());
                statement.executeInsert();
                statement.clearBindings();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Runs inside the caller's transaction. It deletes the old row for this type, then inserts
     * type, hash and the date as DateTime.toString() text, which getRevisions parses back.
     */
    private SQLiteStatement saveRevision(SQLiteDatabase database, Revision revision) {
        String query = generateInsertQuery(new String[]{TYPE, HASH, DATE},
                TABLE_REVISION);
        database.delete(TABLE_REVISION, TYPE + " = ?", new String[]{revision.getType()});
        SQLiteStatement statement = database.compileStatement(query);
        statement.bindString(1, revision.getType());
        statement.bindString(2, revision.getHash());
        statement.bindString(3, revision.getDate().toString());
        statement.executeInsert();
        statement.clearBindings();
        return statement;
    }

    /**
     * The ids are written into the SQL as numbers, and an empty list matches nothing. Results are
     * sorted by numeric route name, not by the order of ids.
     */
    public List<Route> getRoutes(List<Integer> ids) {
        return getRoutes("WHERE " + _ID + " IN " + generateINQuery(ids), null);
    }

    /**
     * Binds id as a parameter and returns the match, or null if the route is absent.
     */
    public Route getRoute(int id) {
        List<Route> routes = getRoutes("WHERE " + _ID + " = ? ", new String[]{String.valueOf(id)});
        if (routes.size() > 0) {
            return routes.get(0);
        } else {
            return null;
        }
    }

    public List<Route> getRoutes() {
        return getRoutes("", null);
    }

    /**
     * All checkpoints, sorted by name under the column's NOCASE collation.
     */
    List<Checkpoint> getCheckpoints() {
        return getCheckpoints("SELECT * " +
                " FROM " + TABLE_CHECKPOINT + " ORDER BY " + NAME + ";", null);
    }

    /**
     * Collects the distinct checkpoint ids linked to the route and loads them sorted by name. A
     * route with no links produces an empty IN list and so an empty result.
     */
    public List<Checkpoint> getCheckpoints(Route route) {
        List<Integer> checkpointIDs = new ArrayList<>();
        for (SimpleRouteCheckpoint srp : getSimpleRouteCheckpoints(route)) {
            checkpointIDs.add(srp.checkpointID);
        }
        return getCheckpoints("SELECT * " +
                " FROM " + TABLE_CHECKPOINT + " WHERE " +
                _ID + " IN" + generateINQuery(checkpointIDs) +
                " ORDER BY " + NAME + ";", null);
    }

    public Checkpoint getCheckpoint(int id) {
        List<Checkpoint> checkpoints = getCheckpoints("SELECT * FROM " + TABLE_CHECKPOINT + " WHERE " + _ID + " = ? ", new String[]{String.valueOf(id)});
        if (checkpoints.size() > 0) {
            return checkpoints.get(0);
        } else {
            return null;
        }
    }

    /**
     * Splits the query on spaces and requires every word to appear in field. It builds one LIKE
     * Query per word, joined with AND by generateQuery, and an args array in the same order
     * holding %word%. For example, "park central" gives two conditions bound to "%park%" and
     * "%central%". An empty query yields no words, so there is no WHERE clause and the first 20
     * rows are returned.
     */
    private List<Checkpoint> getCheckpointsSearch(String query, String field) {
        String[] words = TextUtils.split(query, " ");
        String[] args = new String[words.length];
        Query[] queries = new Query[words.length];
        for (int i = 0; i < words.length; i++) {
            args[i] = "%" + words[i].toLowerCase() + "%";
            queries[i] = new Query(field, Query.Operator.LIKE);
        }
        String sql = generateQuery(TABLE_CHECKPOINT, queries, 20);
        return getCheckpoints(sql, args);
    }

    /**
     * Name matches come first, then description matches. The two lists are appended unchanged, so
     * a checkpoint matching both fields appears in both parts.
     */
    public List<Checkpoint> getCheckpointsSearch(String query) {
        List<Checkpoint> result = getCheckpointsSearch(query, NAME_LOWER);
        result.addAll(getCheckpointsSearch(query, DESCRIPTION_LOWER));
        return result;
    }

    /**
     * Matches the whole query as one substring of field, capped at 20 rows and ordered by the
     * numeric value of the route name.
     */
    private List<Route> getRoutesSearch(String query, String field) {
        String sql = " WHERE " + field + " LIKE ? ORDER BY CAST(" + NAME + " AS INTEGER) LIMIT 20;";
        return getRoutes(sql, new String[]{"%" + query + "%"});
    }

    /**
     * Lowercases the query once, then collects in this order: routes by name, checkpoints by name,
     * routes by description, checkpoints by description. The combined list goes to
     * CommonFunctions.unique. Checkpoints use the per-word AND rule, while routes match the whole
     * string.
     */
    public List<TransportBase> search(String query) {
        List<TransportBase> transportBases = new ArrayList<>();
        String likeQuery = query.toLowerCase();
        transportBases.addAll(getRoutesSearch(likeQuery, NAME));
        transportBases.addAll(getCheckpointsSearch(likeQuery, NAME_LOWER));
        transportBases.addAll(getRoutesSearch(likeQuery, DESCRIPTION_LOWER));
        transportBases.addAll(getCheckpointsSearch(likeQuery, DESCRIPTION_LOWER));
        return CommonFunctions.unique(transportBases);
    }

    /**
     * Builds SELECT * with the queries' conditions joined by AND. Null or empty queries give no
     * WHERE clause, and a limit of 0 gives no LIMIT; for example, two conditions and limit 20 end
     * in "WHERE c1 AND c2 LIMIT 20;".
     */
    private String generateQuery(String table, Query[] queries, int limit) {
        String query = "SELECT * FROM " + table + " ";
        if (queries != null && queries.length != 0) {
            query += " WHERE ";
            String[] conditions = new String[queries.length];
            for (int i = 0; i < queries.length; i++) {
                conditions[i] = queries[i].getQuery();
            }
            query += TextUtils.join(" AND ", conditions);
        }
        if (limit != 0) {
            query += " LIMIT " + limit;
        }
        query += ";";
        return query;
    }

    /**
     * Exact match that ignores case, done by lowercasing both arguments and comparing them with
     * the lowercased columns. Returns null for a null argument or when nothing matches.
     */
    public Checkpoint getCheckpoint(String name, String description) {
        if (name == null || description == null) {
            return null;
        }
        String query = "SELECT *" + " FROM " + TABLE_CHECKPOINT + " WHERE " + NAME_LOWER + " = ? AND " + DESCRIPTION_LOWER + " = ? LIMIT 1";
        List<Checkpoint> checkpoints = getCheckpoints(query, new String[]{name.toLowerCase(), description.toLowerCase()});
        if (checkpoints.size() > 0) {
            return checkpoints.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns null on an empty table. ORDER BY RANDOM() ranks every row before taking one.
     */
    public Checkpoint getRandomCheckpoint() {
        String query = "SELECT *\n FROM " + TABLE_CHECKPOINT + " \nORDER BY RANDOM() \nLIMIT 1;";
        List<Checkpoint> checkpoints = getCheckpoints(query, null);
        if (checkpoints.size() > 0) {
            return checkpoints.get(0);
        } else {
            return null;
        }
    }

    /**
     * Uses strict inequalities, so a checkpoint lying exactly on the box edge is left out. For
     * example, with southwest latitude 55.70 and northeast 55.80, latitude 55.75 passes and 55.80
     * does not.
     */
    List<Checkpoint> getCheckpoints(LatLngBounds bounds) {
        String query = "SELECT * " +
                " FROM " + TABLE_CHECKPOINT +
                " WHERE " + LATITUDE + " < ? AND " + LATITUDE + " > ? AND " + LONGITUDE + " < ? AND " + LONGITUDE + " > ?";
        String[] args = {
                String.valueOf(bounds.northeast.latitude),
                String.valueOf(bounds.southwest.latitude),
                String.valueOf(bounds.northeast.longitude),
                String.valueOf(bounds.southwest.longitude)};
        return getCheckpoints(query, args);
    }

    /**
     * Same box filter over terminals. Unlike the location-based query, it also returns inactive
     * terminals.
     */
    public List<Terminal> getTerminals(LatLngBounds bounds) {
        String query = "SELECT * " +
                " FROM " + TABLE_TTS_TERMINALS +
                " WHERE " + LATITUDE + " < ? AND " + LATITUDE + " > ? AND " + LONGITUDE + " < ? AND " + LONGITUDE + " > ?;";
        String[] args = {
                String.valueOf(bounds.northeast.latitude),
                String.valueOf(bounds.southwest.latitude),
                String.valueOf(bounds.northeast.longitude),
                String.valueOf(bounds.southwest.longitude)};
        return getTerminals(query, args);
    }

    /**
     * Ranks checkpoints by squared planar distance in degrees, computed in SQL, and returns the
     * nearest limit rows. A null location gives an empty list. The extra distance column comes
     * after the table columns, so getCheckpoints still reads columns 0 to 4 correctly.
     */
    List<Checkpoint> getCheckpoints(Location location, final int limit) {
        if (location != null) {

            // squared planar distance with longitude scaled by cos²(latitude)
            double coeff = Math.pow(Math.cos(Math.toRadians(location.getLatitude())), 2);
            // At latitude 60 the coefficient is cos²(60°) = 0.25. A point 0.01° east then scores
            // 0.000025, while one 0.01° north scores 0.0001, because degrees of longitude span
            // less ground there.
            String query = "SELECT *, ((" + location.getLatitude() + " - " + LATITUDE + ") * " +
                    "(" + location.getLatitude() + " - " + LATITUDE + ") + " +
                    "(" + location.getLongitude() + " - " + LONGITUDE + ") * " +
                    "(" + location.getLongitude() + " - " + LONGITUDE + ") * " + coeff + ")" +
                    " as " + DISTANCE + " FROM " + TABLE_CHECKPOINT + " ORDER BY " + DISTANCE + " ASC LIMIT " + limit + ";";
            return getCheckpoints(query, null);
        }
        return new ArrayList<>();
    }

    /**
     * Same nearest-first ranking as the checkpoint version, but only for active terminals.
     * getTerminals reads columns 0 to 6, so the appended distance column is ignored.
     */
    public List<Terminal> getTerminals(Location location, final int limit) {
        if (location != null) {
            // squared planar distance with longitude scaled by cos²(latitude)
            double coeff = Math.pow(Math.cos(Math.toRadians(location.getLatitude())), 2);
            String query = "SELECT *, ((" + location.getLatitude() + " - " + LATITUDE + ") * " +
                    "(" + location.getLatitude() + " - " + LATITUDE + ") + " +
                    "(" + location.getLongitude() + " - " + LONGITUDE + ") * " +
                    "(" + location.getLongitude() + " - " + LONGITUDE + ") * " + coeff + ")" +
                    " as " + DISTANCE +
                    " FROM " + TABLE_TTS_TERMINALS + " WHERE " + ACTIVE + " = 1" +
                    " ORDER BY " + DISTANCE + " ASC LIMIT " + limit + ";";
            return getTerminals(query, null);
        }
        return new ArrayList<>();
    }

    /**
     * Links of one route in one direction, ordered by their order value along the route.
     */
    public List<RouteCheckpoint> getRouteCheckpoints(Route route, boolean forward) {
        String query = " WHERE " + ROUTE_ID + " = " + route.getID() + " AND " + FORWARD + " = " + (forward ? 1 : 0) + " ORDER BY " + ORDER + " ASC;";
        return getRouteCheckpoints(query);
    }

    /**
     * Distinct route and checkpoint pairs at this checkpoint. route is joined only to sort by the
     * numeric value of the route name, giving routes 2, 10, 31 rather than 10, 2, 31. Unqualified
     * route_id and checkpoint_id resolve to route_checkpoint, the only joined table that has them.
     */
    public List<SimpleRouteCheckpoint> getSimpleRouteCheckpoints(Checkpoint checkpoint) {
        String query = " JOIN " + TABLE_ROUTE + " ON " + TABLE_ROUTE + "." + _ID + " = " + ROUTE_ID +
                " WHERE " + CHECKPOINT_ID + " = " + checkpoint.getID() + " ORDER BY CAST(" + NAME + " as INTEGER)";
        return getSimpleRouteCheckpoints(query);
    }

    /**
     * Distinct pairs for one route, with no declared order.
     */
    public List<SimpleRouteCheckpoint> getSimpleRouteCheckpoints(Route route) {
        String query = " WHERE " + ROUTE_ID + " = " + route.getID();
        return getSimpleRouteCheckpoints(query);
    }

    /**
     * Returns the pair, or null when the route does not pass the checkpoint. DISTINCT collapses
     * the several direction rows a pair can have.
     */
    public SimpleRouteCheckpoint getSimpleRouteCheckpoint(int routeID, int checkpointID) {
        String query = " WHERE " + CHECKPOINT_ID + " = " + checkpointID + " AND " + ROUTE_ID + " = " + routeID;
        List<SimpleRouteCheckpoint> simpleRouteCheckpoints = getSimpleRouteCheckpoints(query);
        if (simpleRouteCheckpoints.size() > 0) {
            return simpleRouteCheckpoints.get(0);
        } else {
            return null;
        }
    }

    /**
     * Every row for this pair: one per direction, primary flag and order.
     */
    public List<RouteCheckpoint> getRouteCheckpoints(int routeID, int checkpointID) {
        String query = " WHERE " + ROUTE_ID + " = " + routeID + " AND " + CHECKPOINT_ID + " = " + checkpointID;
        return getRouteCheckpoints(query);
    }

    /**
     * Looks up by the terminals' id column. saveTerminals lets ids be reassigned, so an id only
     * refers to the terminal from the latest save.
     */
    public Terminal getTerminal(int id) {
        String query = "SELECT * FROM " + TABLE_TTS_TERMINALS + " WHERE id = " + id;
        List<Terminal> terminals = getTerminals(query, null);
        if (terminals.size() > 0) {
            return terminals.get(0);
        } else {
            return null;
        }
    }

    /**
     * Cars for the given ids, sorted by _id. An empty list matches nothing.
     */
    List<Car> getCars(List<Integer> ids) {
        return getCars("SELECT * " +
                " FROM " + TABLE_CAR +
                " WHERE " + _ID + " IN " + generateINQuery(ids) +
                " ORDER BY " + _ID);
    }

    /**
     * Returns the single car with this id, or null.
     */
    Car getCar(Integer id) {
        List<Car> cars = getCars("SELECT * " +
                " FROM " + TABLE_CAR +
                " WHERE " + _ID + " = " + id);
        if (cars.size() > 0) {
            return cars.get(0);
        } else {
            return null;
        }
    }

    public List<RouteSequence> getRouteSequences(Route route) {
        return getRouteSequences(" WHERE " + ROUTE_ID + " = " + route.getID() + " ORDER BY 'primary' ASC");
    }

    /**
     * The type is quoted with sqlEscapeString. Returns null when no revision of that type has been
     * saved, or after cleanRevisions.
     */
    Revision getRevision(String type) {
        List<Revision> revisions = getRevisions("SELECT * FROM " + TABLE_REVISION + " WHERE " + TYPE + " = " + DatabaseUtils.sqlEscapeString(type) + ";");
        if (revisions.size() > 0) {
            return revisions.get(0);
        } else {
            return null;
        }
    }

    /**
     * Overwrites the hash of every revision row while keeping type and date. Any error is
     * swallowed. TableStabilize calls this after rebuilding a table.
     */
    public void resetHashRevisions() {
        try {
            getWritableDatabase().execSQL("UPDATE " + TABLE_REVISION + " SET " + HASH + " = \"\"");
        } catch (Exception ignored) {
        }
    }

    /**
     * Schedule for AppConstants.getDate() at one route link, narrowed to the link's direction and
     * order, earliest first. Times compare as text, so they must share a zero-padded form: "09:05"
     * sorts before "10:00", but "9:05" would sort after it. A null timeLeft means no lower bound,
     * and a limit of 0 or less means no limit.
     */
    public List<ScheduleTime> getScheduleTimes(RouteCheckpoint routeCheckpoint, String timeLeft, int limit) {
        String query = "SELECT * FROM " + TABLE_SCHEDULE_TIME +
                " WHERE " + ROUTE_ID + " = " + routeCheckpoint.routeID +
                " AND " + CHECKPOINT_ID + " = " + routeCheckpoint.checkpointID +
                " AND " + DATE + " = '" + AppConstants.getDate().toString("yyyy-MM-dd") + "'";
        if (timeLeft != null)
            query += " AND " + TIME + " >= " + DatabaseUtils.sqlEscapeString(timeLeft);
        query += " AND " + IS_FORWARD + " = " + (routeCheckpoint.forward ? 1 : 0) +
                " AND " + ORDER + " = " + routeCheckpoint.order;
        query += " ORDER BY " + TIME + " ASC ";
        if (limit > 0) {
            query += " LIMIT " + limit;
        }
        query += ";";
        return getScheduleTimes(query);
    }

    /**
     * Same date and timeLeft filter for a route and checkpoint pair in every direction. GROUP BY
     * route, checkpoint and time keeps one row per departure time, and the other columns come from
     * a row of that group chosen by SQLite.
     */
    public List<ScheduleTime> getScheduleTimes(SimpleRouteCheckpoint routeCheckpoint, String timeLeft, int limit) {
        String query = "SELECT * FROM " + TABLE_SCHEDULE_TIME +
                " WHERE " + ROUTE_ID + " = " + routeCheckpoint.routeID +
                " AND " + CHECKPOINT_ID + " = " + routeCheckpoint.checkpointID +
                " AND " + DATE + " = '" + AppConstants.getDate().toString("yyyy-MM-dd") + "'";
        if (timeLeft != null)
            query += " AND " + TIME + " >= " + DatabaseUtils.sqlEscapeString(timeLeft);
        query += "GROUP BY " + ROUTE_ID + ", " + CHECKPOINT_ID + ", " + TIME + " ORDER BY " + TIME + " ASC ";
        if (limit > 0) {
            query += " LIMIT " + limit;
        }
        query += ";";
        return getScheduleTimes(query);
    }

    /**
     * All departure times for the pair on AppConstants.getDate(), one row per time, earliest
     * first.
     */
    public List<ScheduleTime> getScheduleTimes(SimpleRouteCheckpoint routeCheckpoint) {
        String query = "SELECT * FROM " + TABLE_SCHEDULE_TIME +
                " WHERE " + ROUTE_ID + " = " + routeCheckpoint.routeID +
                " AND " + CHECKPOINT_ID + " = " + routeCheckpoint.checkpointID +
                " AND " + DATE + " = '" +
                AppConstants.getDate().toString("yyyy-MM-dd") +
                "' GROUP BY " + ROUTE_ID + ", " + CHECKPOINT_ID + ", " + TIME + " ORDER BY " + TIME + " ASC;";
        return getScheduleTimes(query);
    }

    /**
     * As above, but for one direction only. isForward must be 1 or 0 to match the stored flag.
     */
    public List<ScheduleTime> getScheduleTimes(SimpleRouteCheckpoint routeCheckpoint, int isForward) {
        String query = "SELECT * FROM " + TABLE_SCHEDULE_TIME +
                " WHERE " + ROUTE_ID + " = " + routeCheckpoint.routeID +
                " AND " + CHECKPOINT_ID + " = " + routeCheckpoint.checkpointID +
                " AND " + IS_FORWARD + " = " + isForward +
                " AND " + DATE + " = '" +
                AppConstants.getDate().toString("yyyy-MM-dd") +
                "' GROUP BY " + ROUTE_ID + ", " + CHECKPOINT_ID + ", " + TIME + " ORDER BY " + TIME + " ASC;";
        return getScheduleTimes(query);
    }

    /**
     * Favorites ordered by favorite_order, keeping only those whose target still exists. A
     * route-checkpoint favorite needs at least one route_checkpoint row for its pair; a route or
     * checkpoint favorite needs its row. Any other object_type makes the CASE yield NULL and drops
     * the row. The literals must stay equal to the ObjectType strings that createFavorite writes.
     */
    public List<Favorite> getFavorites() {
        String query = "SELECT *\n" +
                "   FROM " + TABLE_FAVORITES + "\n" +
                "   WHERE CASE\n" +
                "      WHEN " + OBJECT_TYPE + " = 'SIMPLE_ROUTE_CHECKPOINT'\n" +
                "          THEN (SELECT COUNT(*)\n" +
                "                FROM " + TABLE_ROUTE_CHECKPOINT + "\n" +
                "                WHERE\n" +
                "                    " + TABLE_ROUTE_CHECKPOINT + ".route_id = " + TABLE_FAVORITES + ".route_id AND\n" +
                "                    " + TABLE_ROUTE_CHECKPOINT + ".checkpoint_id = " + TABLE_FAVORITES + ".checkpoint_id) > 0\n" +
                "      WHEN " + OBJECT_TYPE + " = 'ROUTE'\n" +
                "          THEN (SELECT COUNT(*)\n" +
                "                FROM " + TABLE_ROUTE + "\n" +
                "                WHERE " + TABLE_ROUTE + "._id = " + TABLE_FAVORITES + ".route_id) > 0\n" +
                "      WHEN " + OBJECT_TYPE + " = 'CHECKPOINT'\n" +
                "          THEN (SELECT COUNT(*)\n" +
                "                FROM " + TABLE_CHECKPOINT + "\n" +
                "                WHERE " + TABLE_CHECKPOINT + "._id = " + TABLE_FAVORITES + ".checkpoint_id) > 0\n" +
                "      END" +
                "   ORDER BY " + FAVORITE_ORDER + ";";
        return getFavorites(query);
    }

    /**
     * Returns the checkpoint's favorite row, or null when it is not a favorite.
     */
    public Favorite getFavorite(Checkpoint checkpoint) {
        String query = "SELECT * FROM " + TABLE_FAVORITES + " WHERE " + OBJECT_TYPE + " = '" + ObjectType.CHECKPOINT.toString() + "' AND " + CHECKPOINT_ID + " = " + checkpoint.getID() + " LIMIT 1;";
        List<Favorite> favorites = getFavorites(query);
        if (favorites.size() > 0) {
            return favorites.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns the route's favorite row, or null when it is not a favorite.
     */
    public Favorite getFavorite(Route route) {
        String query = "SELECT * FROM " + TABLE_FAVORITES + " WHERE " + OBJECT_TYPE + " = '" + ObjectType.ROUTE.toString() + "' AND " + ROUTE_ID + " = " + route.getID() + " LIMIT 1;";
        List<Favorite> favorites = getFavorites(query);
        if (favorites.size() > 0) {
            return favorites.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns the pair's favorite row, or null when it is not a favorite.
     */
    public Favorite getFavorite(SimpleRouteCheckpoint routeCheckpoint) {
        String query = "SELECT * FROM " + TABLE_FAVORITES + " WHERE " + OBJECT_TYPE + " = '" + ObjectType.SIMPLE_ROUTE_CHECKPOINT.toString() + "' AND " + CHECKPOINT_ID + " = " + routeCheckpoint.checkpointID + " AND " + ROUTE_ID + " = " + routeCheckpoint.routeID + " LIMIT 1; ";
        List<Favorite> favorites = getFavorites(query);
        if (favorites.size() > 0) {
            return favorites.get(0);
        } else {
            return null;
        }
    }

    /**
     * Predictions for one pair saved within the last 60 seconds, earliest first. request_time is
     * compared as ISO text, which orders correctly while the saved and current timestamps share
     * one offset.
     */
    public List<PredictionTime> getPredictions(SimpleRouteCheckpoint simpleRouteCheckpoint, int limit) {
        return getPredictions(" WHERE " + ROUTE_ID + " = " + simpleRouteCheckpoint.routeID + " AND " + CHECKPOINT_ID + " = " + simpleRouteCheckpoint.checkpointID + " AND " + REQUEST_TIME + " > '" + DateTime.now().minusSeconds(60).toString() + "'", limit);
    }

    /**
     * Fresh predictions for every route at one checkpoint.
     */
    public List<PredictionTime> getPredictions(Checkpoint checkpoint, int limit) {
        return getPredictions(" WHERE " + CHECKPOINT_ID + " = " + checkpoint.getID() + " AND " + REQUEST_TIME + " > '" + DateTime.now().minusSeconds(60).toString() + "'", limit);
    }

    /**
     * Fresh predictions at the transition's checkpoint for routes whose name is in
     * part.next.routes, capped at three. Routes are matched by name, not id, which is why route is
     * joined. checkpoint is joined to compare its _id.
     */
    public List<PredictionTime> getPredictions(PathTransition part, Context context) {
        return getPredictions(
                "    JOIN " + TABLE_ROUTE + " ON " + TABLE_PREDICTION + "." + ROUTE_ID + " = " + TABLE_ROUTE + "." + _ID + "\n" +
                        "    JOIN " + TABLE_CHECKPOINT + " ON " + TABLE_PREDICTION + "." + CHECKPOINT_ID + " = " + TABLE_CHECKPOINT + "." + _ID + "\n" +
                        "WHERE " + TABLE_ROUTE + "." + NAME + " " + generateINQueryStrings(part.next.routes) + " AND " + TABLE_CHECKPOINT + "." + _ID + " = " + part.getCheckpoint(context).getID() + " AND " + REQUEST_TIME + " > '" + DateTime.now().minusSeconds(60) + "'\n",
                3);
    }

    /**
     * The newest limit news entries, by stored date text.
     */
    public List<NewsEntry> getNewsEntries(int limit) {
        return getNewsEntries("", limit);
    }

    /**
     * Groups shutdowns by the calendar day of their start, as stored with its own offset (not
     * turned to UTC), and returns the days newest first. The
     * limit caps shutdown rows, not days, and keeps the latest starting ones.
     */
    public List<ShutdownDate> getGroupedShutdowns(int limit) {
        // For example, with limit 5, four shutdowns on a later day and three on an earlier one
        // give the later day with all four and the earlier day with only its latest one.
        HashMap<DateTime, List<TrafficLightShutdown>> groupedShutdowns = new HashMap<>();
        SQLiteDatabase db = getReadableDatabase();
        // substr keeps the yyyy-MM-dd part of the stored start, and strftime rewrites it as
        // dd.MM.yyyy, the pattern the formatter below parses.
        Cursor cursor = db.rawQuery("SELECT\n" +
                "    DISTINCT\n" +
                "    strftime('%d.%m.%Y', substr(" + START + ", 1, 10)) AS day,\n" +
                "    _id,\n" +
                "    title,\n" +
                "    description,\n" +
                "    start,\n" +
                "    end,\n" +
                "    traffic_light_id\n" +
                "FROM " + TABLE_TRAFFIC_LIGHT_SHUTDOWNS + " ORDER BY start DESC\n" +
                "LIMIT " + limit + ";", null);
        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd.MM.yyyy");
        while (cursor.moveToNext()) {
            // Parsing each key with the same formatter gives equal DateTime keys for equal days,
            // so one day's rows share one list. Within a list they keep the start DESC order of
            // the query.
            DateTime group = DateTime.parse(cursor.getString(0), formatter);
            List<TrafficLightShutdown> shutdowns = groupedShutdowns.get(group);
            TrafficLightShutdown shutdown = new TrafficLightShutdown(
                    cursor.getInt(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    DateTime.parse(cursor.getString(4)),
                    DateTime.parse(cursor.getString(5)),
                    cursor.getInt(6));
            if (shutdowns == null) {
                shutdowns = new ArrayList<>();
            }
            shutdowns.add(shutdown);
            groupedShutdowns.put(group, shutdowns);
        }
        cursor.close();
        List<ShutdownDate> shutdownDates = new ArrayList<>();
        List<DateTime> keys = new ArrayList<>();
        keys.addAll(groupedShutdowns.keySet());
        // HashMap keys have no order, so the days are sorted newest first here.
        Collections.sort(keys, new Comparator<DateTime>() {
            @Override
            public int compare(DateTime lhs, DateTime rhs) {
                return rhs.compareTo(lhs);
            }
        });
        for (DateTime group : keys) {
            shutdownDates.add(new ShutdownDate(group.toString("dd.MM.yyyy"), groupedShutdowns.get(group)));
        }
        return shutdownDates;
    }

    /**
     * Counts the distinct routes (for a checkpoint) or checkpoints (for a route) that have
     * predictions saved in the last 60 seconds, and divides by the number of pairs of the base.
     * Fresh means the ratio exceeds 0.6: 4 of 5 gives 0.8 and true, while 3 of 5 gives exactly 0.6
     * and false. The division is in float, so zero pairs gives NaN (false) or Infinity (true)
     * rather than an exception. A base that is not a Checkpoint is cast to Route.
     */
    public boolean isPredictionsFresh(TransportBase base, Context context) {
        final boolean checkpointCheck = base instanceof Checkpoint;
        String query = checkpointCheck ?
                "SELECT COUNT(DISTINCT route_id)\nFROM prediction\nWHERE request_time > '" + DateTime.now().minusSeconds(60) + "' AND checkpoint_id = " + base.getID() + ";" :
                "SELECT COUNT(DISTINCT checkpoint_id)\nFROM prediction\nWHERE request_time > '" + DateTime.now().minusSeconds(60) + "' AND route_id = " + base.getID() + ";";
        Cursor cursor = getReadableDatabase().rawQuery(query, null);
        cursor.moveToNext();
        float predictionsCount = cursor.getFloat(0);
        cursor.close();
        int routeCheckpointsCount = checkpointCheck ?
                ((Checkpoint) base).getSimpleRouteCheckpoints(context).size() :
                ((Route) base).getSimpleRouteCheckpoints(context).size();
        return (predictionsCount / routeCheckpointsCount) > 0.6;
    }

    /**
     * Moves an entry to the top of the history. It deletes any row with the same id and type,
     * trims the table to the ten newest rows, then inserts the entry, which receives the highest
     * _id. If addSearchHistoryEntry skips the insert, the old row is still gone. On an SQL error
     * the table is dropped and recreated empty, the error is logged, and the entry is not added.
     */
    public void searchHistoryActualize(SearchHistoryEntry entry) {

        try {
            String query = "" +
                    "DELETE FROM " + TABLE_SEARCH_HISTORY + " WHERE " + KEY_BASE_ID + " = " + entry.getTransportBaseID() + " AND " + KEY_OBJECT_TYPE + " = \"" + entry.getObjectType().toString() + "\";";
            SQLiteDatabase db = getReadableDatabase();
            db.execSQL(query);
            db.execSQL("DELETE FROM " + TABLE_SEARCH_HISTORY + " WHERE " + _ID + " NOT IN\n" +
                    " (SELECT " + _ID + " FROM " + TABLE_SEARCH_HISTORY + " ORDER BY " + _ID + " DESC LIMIT 10);");
            addSearchHistoryEntry(entry);
        } catch (SQLException e) {
            SQLiteDatabase db = getReadableDatabase();
            String drop = "DROP TABLE IF EXISTS " + TABLE_SEARCH_HISTORY + ";";
            db.execSQL(drop);
            String create = "CREATE TABLE search_history (\n" +
                    "    _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                    "    base_id INTEGER NOT NULL,\n" +
                    "    object_type TEXT,\n" +
                    "   UNIQUE(base_id, object_type) ON CONFLICT REPLACE\n" +
                    ");";
            db.execSQL(create);
            LogManager.logError(e, "UserDataDBHelper::searchHistoryActualize", entry.getContext());
        }

    }

    /**
     * Returns up to ten entries whose target still exists, newest first. Each LEFT JOIN's CASE is
     * true only for its own type with a matching id, so ROUTE rows need a route and CHECKPOINT
     * rows need a checkpoint. Rows of any other type get NULL for both ids and are dropped. A
     * non-empty condition is appended after the WHERE clause and must begin with AND.
     */
    private List<SearchHistoryEntry> getSearchHistory(String condition, Context context) {
        List<SearchHistoryEntry> entries = new ArrayList<>();
        String query = "SELECT\n" +
                "    base_id,\n" +
                "    object_type\n" +
                "FROM " + TABLE_SEARCH_HISTORY + "\n" +
                "    LEFT OUTER JOIN route ON CASE WHEN object_type = 'ROUTE'\n" +
                "        THEN base_id = route._id END\n" +
                "    LEFT OUTER JOIN checkpoint ON CASE WHEN object_type = 'CHECKPOINT'\n" +
                "        THEN base_id = checkpoint._id END\n" +
                "WHERE (route._id NOT NULL OR checkpoint._id NOT NULL)\n " + condition + " ORDER BY " + TABLE_SEARCH_HISTORY + "._id DESC LIMIT 10;";
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(query, null);
        while (cursor.moveToNext()) {
            entries.add(new SearchHistoryEntry(
                    cursor.getInt(0),
                    TransportBase.determineObjectType(cursor.getString(1)),
                    context
            ));
        }
        cursor.close();

        // Reading also trims the table to the ten newest rows. This removes the eleventh row that
        // searchHistoryActualize can leave after its insert.
        database.execSQL("DELETE FROM " + TABLE_SEARCH_HISTORY + " WHERE " + _ID + " NOT IN\n" +
                " (SELECT " + _ID + " FROM " + TABLE_SEARCH_HISTORY + " ORDER BY " + _ID + " DESC LIMIT 10);");

        return entries;
    }


    /**
     * Adds a type filter after the existence check; for example, ROUTE returns only route entries.
     */
    public List<SearchHistoryEntry> getSearchHistory(ObjectType type, Context context) {
        return getSearchHistory(" AND " + KEY_OBJECT_TYPE + " = '" + type.toString() + "'", context);
    }

    List<SearchHistoryEntry> getSearchHistory(Context context) {
        return getSearchHistory("", context);
    }

    /**
     * Inserts only when CommonFunctions.isDateIsToday accepts AppConstants.getDate(). A row with
     * the same id and type is replaced through the table's ON CONFLICT REPLACE. An insert error is
     * logged, not thrown.
     */
    public void addSearchHistoryEntry(SearchHistoryEntry entry) {
        if (CommonFunctions.isDateIsToday(AppConstants.getDate())) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_BASE_ID, entry.getTransportBaseID());
            contentValues.put(KEY_OBJECT_TYPE, entry.getObjectType().toString());
            try {
                db.insertOrThrow(TABLE_SEARCH_HISTORY, null, contentValues);
            } catch (SQLException e) {
                LogManager.logError(e, "UserDataDBHelper::addSearchHistoryEntry", entry.getContext());
            }
        }

    }

    /**
     * condition is spliced right after FROM, so it may start with JOINs as well as WHERE. strftime
     * cuts time down to hours and minutes. On a corrupt database the error is logged and an empty
     * list is returned.
     */
    private List<PredictionTime> getPredictions(String condition, int limit) {
        try {
            List<PredictionTime> predictionTimes = new ArrayList<>();
            String query = "SELECT car_id, route_id, checkpoint_id, strftime('%H:%M', time), precise, checkpoints_to_current, distance FROM " + TABLE_PREDICTION + " " + condition + " ORDER BY " + TIME + " LIMIT " + limit + ";";
            Cursor cursor = getReadableDatabase().rawQuery(query, null);
            while (cursor.moveToNext()) {
                PredictionTime prediction = new PredictionTime(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getInt(2),
                        cursor.getString(3),
                        cursor.getInt(4) > 0,
                        cursor.getInt(5),
                        cursor.getDouble(6)
                );
                predictionTimes.add(prediction);
            }
            cursor.close();
            return predictionTimes;
        } catch (SQLiteDatabaseCorruptException e) {
            LogManager.logError(e, "TransportDBHelper::getPredictions", null);
            return new ArrayList<>();
        }
    }

    /**
     * Maps _id, route_id, the primary flag (column 3) and the path split on ';' (column 2). On a
     * corrupt database the error is logged and the rows read so far are returned.
     */
    private List<RouteSequence> getRouteSequences(String condition) {
        List<RouteSequence> routeSequences = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_ROUTE_SEQUENCE + " " + condition + ";";
        try {
            Cursor cursor = getReadableDatabase().rawQuery(query, null);
            while (cursor.moveToNext()) {
                routeSequences.add(new RouteSequence(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getInt(3) > 0,
                        cursor.getString(2).split(";")
                ));
            }
            cursor.close();
        } catch (SQLiteDatabaseCorruptException e) {
            LogManager.logError(e, "TransportDBHelper::getRouteSequences", null);
        }

        return routeSequences;
    }

    /**
     * Reads columns 1 to 4 of the version-7 favorites layout: route id, checkpoint id, object type
     * and order.
     */
    private List<Favorite> getFavorites(String query) {
        List<Favorite> favorites = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        Favorite favorite;
        while (cursor.moveToNext()) {
            favorite = new Favorite(
                    cursor.getInt(1),
                    cursor.getInt(2),
                    ObjectType.toObjectType(cursor.getString(3)),
                    cursor.getInt(4)
            );
            favorites.add(favorite);
        }
        cursor.close();
        return favorites;
    }

    /**
     * Returns the largest stored favorite_order plus one, for use as the order of the next
     * favorite; for example, orders 1, 3 and 3 give 4.
     */
    public int favoriteOrderIncrement() {
        String query = "SELECT MAX(" + FAVORITE_ORDER + ")\nFROM " + TABLE_FAVORITES + ";";
        Cursor cursor = getReadableDatabase().rawQuery(query, null);
        cursor.moveToFirst();
        int currentOrder = cursor.getInt(0);
        cursor.close();
        return currentOrder + 1;
    }

    /**
     * Maps the five car columns by position. The car class is read as a short, and the flags are
     * read as value > 0.
     */
    private List<Car> getCars(String query) {
        List<Car> cars = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        Car car;
        while (cursor.moveToNext()) {
            car = new Car(
                    cursor.getInt(0),
                    cursor.getInt(1) > 0,
                    cursor.getString(2),
                    cursor.getShort(3),
                    cursor.getInt(4) > 0
            );
            cars.add(car);
        }
        cursor.close();
        return cars;
    }

    /**
     * Maps route id, checkpoint id, order (column 3), forward (column 4) and primary (column 5).
     * is_end in column 6 is not read.
     */
    private List<RouteCheckpoint> getRouteCheckpoints(String condition) {
        String query = "SELECT * FROM " + TABLE_ROUTE_CHECKPOINT + " " + condition;
        List<RouteCheckpoint> routeCheckpoints = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        RouteCheckpoint routeCheckpoint;
        while (cursor.moveToNext()) {
            routeCheckpoint = new RouteCheckpoint(
                    cursor.getInt(1),
                    cursor.getInt(2),
                    cursor.getInt(3),
                    cursor.getInt(4) > 0,
                    cursor.getInt(5) > 0
            );
            routeCheckpoints.add(routeCheckpoint);
        }
        cursor.close();
        return routeCheckpoints;
    }

    /**
     * Reads columns 0 to 4: id, name, description, latitude and longitude. Queries may add columns
     * after these, as the distance query does.
     */
    private List<Checkpoint> getCheckpoints(String query, String[] args) {
        List<Checkpoint> checkpoints = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, args);
        Checkpoint checkpoint;
        while (cursor.moveToNext()) {
            checkpoint = new Checkpoint(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getDouble(3),
                    cursor.getDouble(4)
            );
            checkpoints.add(checkpoint);
        }
        cursor.close();
        return checkpoints;
    }

    /**
     * Maps id, name, address, times, active, latitude and longitude by position. times may be
     * NULL, as saveTerminals allows.
     */
    private List<Terminal> getTerminals(String query, String[] args) {
        List<Terminal> terminals = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, args);
        Terminal terminal;
        while (cursor.moveToNext()) {
            terminal = new Terminal(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getInt(4) > 0,
                    cursor.getDouble(5),
                    cursor.getDouble(6)
            );
            terminals.add(terminal);
        }
        cursor.close();
        return terminals;
    }

    /**
     * DISTINCT merges the rows a pair has per direction, primary flag and order into one
     * SimpleRouteCheckpoint each. condition may begin with a JOIN.
     */
    private List<SimpleRouteCheckpoint> getSimpleRouteCheckpoints(String condition) {
        String query = "SELECT DISTINCT " +
                ROUTE_ID + ", " +
                CHECKPOINT_ID +
                " FROM " + TABLE_ROUTE_CHECKPOINT + " " + condition + ";";
        List<SimpleRouteCheckpoint> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            list.add(new SimpleRouteCheckpoint(cursor.getInt(0), cursor.getInt(1)));
        }
        cursor.close();
        return list;
    }

    /**
     * Sorts by the name cast to an integer, which SQLite takes from the leading digits. Names 10,
     * 2 and 2a give 10, 2 and 2, so 2 and 2a come before 10, and a name without leading digits
     * counts as 0. condition is spliced between FROM and ORDER BY.
     */
    private List<Route> getRoutes(String condition, String[] args) {
        String query = "SELECT *, cast(" + NAME + " AS INT) as " + INT_NAME + "  FROM " + TABLE_ROUTE + " " + condition + " ORDER BY " + INT_NAME + ";";
        List<Route> routes = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, args);
        while (cursor.moveToNext()) {
            routes.add(new Route(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
        }
        cursor.close();
        return routes;
    }

    /**
     * Builds each Revision from hash (column 2), the parsed date (column 3) and type (column 1),
     * in that argument order.
     */
    private List<Revision> getRevisions(String query) {
        List<Revision> revisions = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            revisions.add(new Revision(cursor.getString(2), DateTime.parse(cursor.getString(3)), cursor.getString(1)));
        }
        cursor.close();
        return revisions;
    }

    /**
     * Drops and recreates schedule_time in the current layout, discarding every row.
     */
    public void tableScheduleTimesReset() {
        SQLiteDatabase database = getReadableDatabase();
        database.execSQL("DROP TABLE IF EXISTS schedule_time;");
        database.execSQL(CREATE_TABLE_SCHEDULE_TIME);
    }

    /**
     * Drops and recreates car in the current layout, discarding every row.
     */
    public void tableCarReset() {
        SQLiteDatabase database = getReadableDatabase();
        database.execSQL("DROP TABLE IF EXISTS car;");
        database.execSQL(CREATE_TABLE_CAR);
    }

    /**
     * Rebuilds schedule_time and car when their column counts no longer match what the mappers
     * read. If either was rebuilt, it also resets the revision hashes.
     */
    public void TableStabilize(Context context) {
        boolean reset = false;
        if (!isScheduleTimeTableStable()) {
            tableScheduleTimesReset();
            reset = true;
        }
        if (!isCarsTableStable()) {
            tableCarReset();
            reset = true;
        }
        if (reset) resetHashRevisions();
    }

    /**
     * True only if the probe query runs and returns exactly the 12 columns of
     * CREATE_TABLE_SCHEDULE_TIME. A table without dop_time reports 11 and is judged unstable, and
     * so is a missing table, whose query throws.
     */
    public boolean isScheduleTimeTableStable() {
        boolean isStable;
        try {
            Cursor cursor = getReadableDatabase().rawQuery(SCHEDULE_TIME_STABLE_CHECK, null);
            int columnsCount = cursor.getColumnNames().length;
            isStable = columnsCount == 12;
            cursor.close();
        } catch (Exception e) {
            LogManager.logError(e, "TransportDBHelper::isScheduleTimeTableStable", null);
            isStable = false;
        }
        return isStable;
    }

    /**
     * Same check for car and its 5 columns; any exception also counts as unstable.
     */
    public boolean isCarsTableStable() {
        boolean isStable;
        try {
            Cursor cursor = getReadableDatabase().rawQuery(TABLE_CAR_STABLE_CHECK, null);
            int columnsCount = cursor.getColumnNames().length;
            isStable = columnsCount == 5;
            cursor.close();
        } catch (Exception e) {
            LogManager.logError(e, "TransportDBHelper::isCarsTableStable", null);
            isStable = false;
        }
        return isStable;
    }

    /**
     * Maps the 12 schedule columns by position. Any exception is logged, and the rows read so far
     * are returned.
     */
    private List<ScheduleTime> getScheduleTimes(String query) {
        List<ScheduleTime> scheduleTimes = new ArrayList<>();
        try {
            Cursor cursor = getReadableDatabase().rawQuery(query, null);
            ScheduleTime scheduleTime;
            while (cursor.moveToNext()) {
                scheduleTime = new ScheduleTime(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getInt(4) > 0,
                        cursor.getInt(5) > 0,
                        cursor.getInt(6) > 0,
                        cursor.getInt(7) > 0,
                        cursor.getInt(8) > 0,
                        cursor.getInt(9),
                        cursor.getInt(10) > 0,
                        cursor.getString(11)
                );
                scheduleTimes.add(scheduleTime);
            }
            cursor.close();
        } catch (Exception e) {
            LogManager.logError(e, "TransportDBHelper::getScheduleTimes", null);
        }
        return scheduleTimes;
    }

    /**
     * Orders by the stored date text, descending, and parses each date back with DateTime.parse.
     */
    private List<NewsEntry> getNewsEntries(String condition, int limit) {
        List<NewsEntry> newsEntries = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_NEWS_ENTRY + " " + condition + " ORDER BY " + DATE + " DESC LIMIT " + limit + ";";
        Cursor cursor = getReadableDatabase().rawQuery(query, null);
        while (cursor.moveToNext()) {
            newsEntries.add(new NewsEntry(cursor.getString(0), cursor.getString(1), DateTime.parse(cursor.getString(2)), cursor.getString(3)));
        }
        cursor.close();
        return newsEntries;
    }

    /**
     * Matches rows for AppConstants.getDate() with the link's exact order, direction and primary
     * flag. This is stricter than the RouteCheckpoint version of getScheduleTimes, which does not
     * filter by primary.
     */
    public boolean hasTimes(RouteCheckpoint routeCheckpoint) {
        String query = "SELECT COUNT(*) FROM " + TABLE_SCHEDULE_TIME +
                " WHERE " + CHECKPOINT_ID + " = " + routeCheckpoint.checkpointID +
                " AND " + ROUTE_ID + " = " + routeCheckpoint.routeID +
                " AND " + DATE + " = '" + AppConstants.getDate().toString("yyyy-MM-dd") + "' " +
                " AND " + ORDER + " = " + routeCheckpoint.order +
                " AND " + IS_FORWARD + " = " + (routeCheckpoint.forward ? 1 : 0) +
                " AND " + IS_PRIMARY + " = " + (routeCheckpoint.primary ? 1 : 0) + ";";
        Cursor cursor = getReadableDatabase().rawQuery(query, null);
        cursor.moveToNext();
        int timesCount = cursor.getInt(0);
        cursor.close();
        return timesCount > 0;
    }

    /**
     * True if the pair has any row for AppConstants.getDate(), in any direction. An SQL error is
     * logged and reported as no times.
     */
    public boolean hasTimes(SimpleRouteCheckpoint simpleRouteCheckpoint) {
        String query = "SELECT COUNT(*) FROM " + TABLE_SCHEDULE_TIME +
                " WHERE " + CHECKPOINT_ID + " = " + simpleRouteCheckpoint.checkpointID +
                " AND " + ROUTE_ID + " = " + simpleRouteCheckpoint.routeID +
                " AND " + DATE + " = '" + AppConstants.getDate().toString("yyyy-MM-dd") + "';";
        int timesCount = 0;
        try {
            Cursor cursor = getReadableDatabase().rawQuery(query, null);
            cursor.moveToNext();
            timesCount = cursor.getInt(0);
            cursor.close();
        } catch (SQLException e) {
            LogManager.logError(e, "TransportDBHelper::hasTimes", null);
        }
        return timesCount > 0;
    }

    /**
     * Compares how many distinct routes (for a checkpoint) or checkpoints (for a route) have
     * schedule rows for AppConstants.getDate() with how many pairs the base has. With fewer than
     * two pairs the counts must match; otherwise a difference of one is tolerated. A route with 20
     * pairs passes with 19 loaded and fails with 18. A base that is not a Checkpoint is cast to
     * Route.
     */
    public boolean isAllTimesLoaded(TransportBase base, Context context) {
        final boolean checkpointCheck = base instanceof Checkpoint;
        String query = checkpointCheck ?
                "SELECT COUNT(DISTINCT route_id) FROM " + TABLE_SCHEDULE_TIME +
                        " WHERE " + CHECKPOINT_ID + " = " + base.getID() +
                        " AND " + DATE + " = '" + AppConstants.getDate().toString("yyyy-MM-dd") + "';" :
                "SELECT COUNT(DISTINCT checkpoint_id) FROM " + TABLE_SCHEDULE_TIME +
                        " WHERE " + ROUTE_ID + " = " + base.getID() +
                        " AND " + DATE + " = '" + AppConstants.getDate().toString("yyyy-MM-dd") + "';";
        int fetchedCheckpointsCount;
        int loadedCheckpointsCount;
        Cursor cursor = getReadableDatabase().rawQuery(query, null);
        cursor.moveToFirst();
        loadedCheckpointsCount = Integer.parseInt(cursor.getString(0));
        cursor.close();
        if (checkpointCheck) {
            Checkpoint checkpoint = (Checkpoint) base;
            fetchedCheckpointsCount = checkpoint.getSimpleRouteCheckpoints(context).size();
            int diff = Math.abs(loadedCheckpointsCount - fetchedCheckpointsCount);

            if (checkpoint.getSimpleRouteCheckpoints(context).size() < 2) {
                if (diff > 0) {
                    return false;
                }
            } else {
                if (diff > 1) {
                    return false;
                }
            }
        } else {
            Route route = (Route) base;
            fetchedCheckpointsCount = route.getSimpleRouteCheckpoints(context).size();
            int diff = Math.abs(loadedCheckpointsCount - fetchedCheckpointsCount);
            if (route.getSimpleRouteCheckpoints(context).size() < 2) {
                if (diff > 0) {
                    return false;
                }
            } else {
                if (diff > 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Deletes only the favorite of the matching type, so a route favorite and a route-checkpoint
     * favorite on the same route are independent.
     */
    public void deleteFavorite(SimpleRouteCheckpoint simpleRouteCheckpoint) {
        String query = "DELETE FROM " + TABLE_FAVORITES +
                " WHERE " + ROUTE_ID + " = " + simpleRouteCheckpoint.routeID +
                " AND " + CHECKPOINT_ID + " = " + simpleRouteCheckpoint.checkpointID +
                " AND " + OBJECT_TYPE + " = '" + ObjectType.SIMPLE_ROUTE_CHECKPOINT + "'";
        getWritableDatabase().execSQL(query);
    }

    /**
     * Deletes the ROUTE favorite of this route only.
     */
    public void deleteFavorite(Route route) {
        String query = "DELETE FROM " + TABLE_FAVORITES +
                " WHERE " + ROUTE_ID + " = " + route.getID() +
                " AND " + OBJECT_TYPE + " = '" + ObjectType.ROUTE.toString() + "'";
        getWritableDatabase().execSQL(query);
    }

    /**
     * Deletes the CHECKPOINT favorite of this checkpoint only.
     */
    public void deleteFavorite(Checkpoint checkpoint) {
        String query = "DELETE FROM " + TABLE_FAVORITES +
                " WHERE " + CHECKPOINT_ID + " = " + checkpoint.getID() +
                " AND " + OBJECT_TYPE + " = '" + ObjectType.CHECKPOINT.toString() + "'";
        getWritableDatabase().execSQL(query);
    }

    /**
     * True if any link of the route has primary = 0.
     */
    public boolean routeHasSecondary(Route route) {
        String query = "SELECT COUNT(*) > 0\n" +
                "  FROM route_checkpoint WHERE route_id = " + route.getID() + " AND \"primary\" = 0;";
        Cursor cursor = getReadableDatabase().rawQuery(query, null);
        cursor.moveToNext();
        boolean result = cursor.getInt(0) > 0;
        cursor.close();
        return result;
    }

    /**
     * Returns the distinct forward flags of the route, forward first because of the descending
     * order. A route running both ways gives [true, false], a one-way route gives [true], and a
     * route with no links gives an empty list.
     */
    public List<Boolean> routeDirections(Route route) {
        List<Boolean> result = new ArrayList<>();
        String query = "SELECT DISTINCT forward\n" +
                "FROM route_checkpoint\n" +
                "WHERE route_id = " + route.id + " ORDER BY forward DESC;";
        Cursor cursor = getReadableDatabase().rawQuery(query, null);
        while (cursor.moveToNext()) {
            result.add(cursor.getInt(0) > 0);
        }
        cursor.close();
        return result;
    }

}
