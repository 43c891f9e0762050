package com.lanvoza.transport.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * Common base of the app's screens. It is an AppCompat activity, so subclasses get the support
 * action bar and the support fragment manager.
 */
public class Activity extends AppCompatActivity {
}
