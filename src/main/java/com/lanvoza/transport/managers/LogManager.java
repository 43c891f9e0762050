package com.lanvoza.transport.managers;

import android.content.Context;
import android.util.Log;

/**
 * Writes caught errors to the log. Called from any thread, with or without a Context.
 */
public class LogManager {
    private static final String TAG = "Transport";

    /**
     * @param throwable
     *            The caught error
     * @param where
     *            Where it was caught, as "Class::method"
     * @param context
     *            The Context, may be null
     */
    public static void logError(Throwable throwable, String where, Context context) {
        // Every error goes under one tag, with the where string as the message and the stack trace
        // after it.
        Log.e(TAG, where, throwable);
    }
}
