/*
 * Keeps the user's transport cards and their transaction history in a local SQLite database, with
 * one table for cards and one for transactions linked by card id. Reads build Card and Transaction
 * objects by column position, so the column order in the CREATE statements and the cursor indexes
 * must stay in step. Writes run inside a database transaction, and deleting a card removes its
 * transactions in the same transaction. One helper instance is shared through getInstance.
 */
package com.lanvoza.transport.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.lanvoza.transport.models.Card;
import com.lanvoza.transport.models.Transaction;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

class UserDataDBHelper extends SQLiteOpenHelper {
    /**
     * Raising this above the installed version makes SQLiteOpenHelper call onUpgrade with the old
     * version number.
     */
    private static final int CURRENT_VERSION = 3;
    private static final String DB_NAME = "user_database";

    //tables names
    private static final String TABLE_CARDS = "cards";
    private static final String TABLE_CARD_TRANSACTION = "card_transaction";

    //cards table fields
    private static final String KEY_EXEMPTION_BALANCE = "exemption_balance";
    private static final String KEY_EXEMPTION_LIMIT = "exemption_limit";
    private static final String KEY_BALANCE = "balance";
    private static final String KEY_LAST_UPDATE = "last_update";
    private static final String KEY_TITLE = "title";
    private static final String KEY_CARD_ID = "card_id";

    //card_transaction table fields
    private static final String KEY_DATE = "`date`";
    private static final String KEY_TYPE = "type";
    private static final String KEY_SUM = "sum";
    private static final String KEY_AGENT = "agent";
    private static final String KEY_TARIFF = "tariff";
    private static final String KEY_ROUTE = "route";

    //creating tables
    private static final String CREATE_TABLE_CARDS = "CREATE TABLE " + TABLE_CARDS +" (\n" +
            "    " + KEY_CARD_ID + " TEXT PRIMARY KEY NOT NULL,\n" +
            "    " + KEY_EXEMPTION_BALANCE+" INTEGER,\n" +
            "   " + KEY_EXEMPTION_LIMIT + " INTEGER,\n" +
            "   " + KEY_BALANCE + " REAL,\n" +
            "   " + KEY_LAST_UPDATE + " TEXT,\n" +
            "   " + KEY_TITLE + " TEXT NOT NULL,\n" +
            "   UNIQUE (" + KEY_TITLE + ") ON CONFLICT REPLACE\n" +
            ");";

    /**
     * The date and the card make the primary key, so two cards may have transactions with the same
     * timestamp. Column order must match the indexes used in getTransactions.
     */
    private static final String CREATE_TABLE_CARD_TRANSACTION = "CREATE TABLE " + TABLE_CARD_TRANSACTION + " (\n" +
            "    " + KEY_DATE + " TEXT NOT NULL,\n" +
            "    " + KEY_TYPE + " TEXT,\n" +
            "   " + KEY_SUM + " REAL,\n" +
            "   " + KEY_AGENT + " TEXT,\n" +
            "   " + KEY_EXEMPTION_BALANCE + " INTEGER,\n" +
            "   " + KEY_BALANCE + " REAL,\n" +
            "   " + KEY_TARIFF + " REAL,\n" +
            "   " + KEY_ROUTE + " TEXT,\n" +
            "   " + KEY_CARD_ID + " TEXT,\n" +
            "   FOREIGN KEY(" + KEY_CARD_ID + ") REFERENCES " + TABLE_CARDS + "(" + KEY_CARD_ID + ")\n" +
            ",   UNIQUE(" + KEY_DATE +", "+ KEY_SUM+ ", " + KEY_AGENT +", " + KEY_BALANCE +", " + KEY_CARD_ID + ")\n" +
            ",   PRIMARY KEY(" + KEY_DATE + ", " + KEY_CARD_ID + ")\n" +
            ");";

    private static UserDataDBHelper instance;

    /**
     * Synchronized so that concurrent first calls create just one helper; later calls ignore the
     * context they pass.
     */
    public static synchronized UserDataDBHelper getInstance(Context context) {
        if (instance == null)
            instance = new UserDataDBHelper(context);

        return instance;
    }

    private UserDataDBHelper(Context context) {
        super(context, DB_NAME, null, CURRENT_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_CARDS);
        db.execSQL(CREATE_TABLE_CARD_TRANSACTION);
    }

    /**
     * Version 3 keys card_transaction by date and card: a version 2 table is rebuilt with its rows.
     * An older schema is kept as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SELECT * copies rows by column position, so the renamed table must have the same nine
        // columns in the same order.
        if (oldVersion == 2) {
            db.execSQL("ALTER TABLE " + TABLE_CARD_TRANSACTION + " RENAME TO card_transaction2");
            db.execSQL(CREATE_TABLE_CARD_TRANSACTION);
            db.execSQL("INSERT INTO " + TABLE_CARD_TRANSACTION + " SELECT * FROM card_transaction2");
            db.execSQL("DROP TABLE card_transaction2");
        }
    }

    /**
     * tableName goes straight into the SQL, so it must be one of this class's table names;
     * COUNT(*) always yields one row, so moveToFirst succeeds even on an empty table.
     */
    public int getCount(String tableName) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + tableName, null);
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * isID chooses the column, e.g. ("Travel", false) filters on title; the method returns the
     * first match, or null when there is none.
     */
    Card getCard(String cardIdOrTitle, boolean isID){
        List<Card> cards;
        if (isID)
            cards = getCards(" WHERE " + KEY_CARD_ID + " = ?", new String[]{String.valueOf(cardIdOrTitle)});
        else
            cards = getCards(" WHERE " + KEY_TITLE + " = ?", new String[]{String.valueOf(cardIdOrTitle)});

        if (cards.size() > 0)
            return cards.get(0);
        else return null;
    }

    /**
     * Passes no WHERE clause, only the ordering, so all cards come back sorted by title.
     */
    List<Card> getCards() {
        return getCards("ORDER BY " + KEY_TITLE + " ASC", null);
    }

    private List<Card> getCards(String selectingQuery, String[] selectionArgs) {
        List<Card> cards = new ArrayList<>();
        // selectingQuery is appended right after the table name, so it must be empty or start with
        // WHERE or ORDER BY.
        String SELECT_QUERY =
                "SELECT * FROM " + TABLE_CARDS + " " +
                        selectingQuery + ";";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(SELECT_QUERY, selectionArgs);

        while (cursor.moveToNext()) {
            // Indexes follow the CREATE order: id, exemption balance, exemption limit, balance,
            // last update, title.
            cards.add(new Card(cursor.getString(0),
                    cursor.getInt(1), cursor.getInt(2),
                    cursor.getFloat(3), cursor.getString(4),
                    cursor.getString(5)));
        }
        cursor.close();
        return cards;
    }

    /**
     * The six bound values follow the order of the column list given to generateInsertQuery; a
     * missing last update is stored as SQL NULL, and bindString is never called with null.
     */
    void addCard(Card card) {
        SQLiteDatabase db = this.getWritableDatabase();
        String INSERT_QUERY = TransportDBHelper.generateInsertQuery(new String[]{
                KEY_CARD_ID,
                KEY_EXEMPTION_BALANCE,
                KEY_EXEMPTION_LIMIT,
                KEY_BALANCE,
                KEY_LAST_UPDATE,
                KEY_TITLE
        }, TABLE_CARDS);

        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement(INSERT_QUERY);
        statement.bindString(1, card.getID());
        statement.bindLong(2, card.getExemptionBalance());
        statement.bindLong(3, card.getExemptionLimit());
        statement.bindDouble(4, card.getBalance());
        if (card.getLastUpdate() == null)
            statement.bindNull(5);
        else
            statement.bindString(5, card.getLastUpdate());
        statement.bindString(6, card.getTitle());

        statement.executeInsert();
        statement.clearBindings();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Both deletes commit together at endTransaction after setTransactionSuccessful, and both
     * match the same card id.
     */
    void deleteCard(Card card) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        db.execSQL("DELETE FROM " + TABLE_CARDS + " WHERE " + KEY_CARD_ID + " = ?",
                new Object[]{String.valueOf(card.getID())});
        db.execSQL("DELETE FROM " + TABLE_CARD_TRANSACTION + " WHERE " + KEY_CARD_ID + " = ?",
                new Object[]{String.valueOf(card.getID())});
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    List<Transaction> getTransactions(String cardID) { return getTransactions(cardID, false); }

    /**
     * With showLastMonth true, an extra AND clause keeps only rows whose date column compares
     * greater than SQLite's datetime one month back; rows come back newest first by the stored
     * date text.
     */
    List<Transaction> getTransactions(String cardID, Boolean showLastMonth) {
        List<Transaction> transactions = new ArrayList<>();

        String SELECT_QUERY =
                "SELECT * FROM " + TABLE_CARD_TRANSACTION +
                        " WHERE " + KEY_CARD_ID + " = ?" + (showLastMonth? " AND Date > DateTime('now', '-1 month')":"") +
                        " ORDER BY " + KEY_DATE + " DESC;";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(SELECT_QUERY, new String[]{cardID});

        while (cursor.moveToNext()) {
            // Column 0 is parsed with DateTime.parse, matching the toString form that
            // saveTransactions writes; indexes 1 to 8 follow the CREATE order: type, sum, agent,
            // exemption_balance, balance, tariff, route, card_id.
            transactions.add(new Transaction(
                    DateTime.parse(cursor.getString(0)), // date
                    cursor.getString(1),
                    cursor.getFloat(2),
                    cursor.getString(3),
                    cursor.getInt(4),
                    cursor.getFloat(5),
                    cursor.getFloat(6),
                    cursor.getString(7),
                    cursor.getString(8)

            ));
        }
        cursor.close();
        return transactions;
    }

    /**
     * One statement is compiled and then rebound for each transaction of the card, with
     * clearBindings resetting it between rows; all inserts commit together at the end.
     */
    void saveTransactions(Card card, Context context) {
        SQLiteDatabase db = this.getWritableDatabase();
        String INSERT_QUERY = TransportDBHelper.generateInsertQuery(new String[]{
                KEY_DATE,
                KEY_TYPE,
                KEY_SUM,
                KEY_AGENT,
                KEY_EXEMPTION_BALANCE,
                KEY_BALANCE,
                KEY_TARIFF,
                KEY_ROUTE,
                KEY_CARD_ID
        }, TABLE_CARD_TRANSACTION);

        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement(INSERT_QUERY);
        for (Transaction transaction : card.getTransactions(context)) {
            // Stored as the DateTime toString form, which getTransactions parses back and which
            // its ORDER BY and month filter compare as text.
            statement.bindString(1, transaction.getDate().toString());
            statement.bindString(2, transaction.getType());
            statement.bindDouble(3, transaction.getSum());
            statement.bindString(4, transaction.getAgent());
            statement.bindLong(5, transaction.getExemptionBalance());
            statement.bindDouble(6, transaction.getBalance());
            statement.bindDouble(7, transaction.getTariff());
            statement.bindString(8, transaction.getRoute());
            // The card_id column is filled from the card passed in, not from the transaction
            // object.
            statement.bindString(9, card.getID());

            statement.executeInsert();
            statement.clearBindings();
        }
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

}
