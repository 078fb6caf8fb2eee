/*
 * Application entry point that installs CustomerUpdates once when the process starts.
 */
package com.calretec.plume4k;

import android.app.Application;

import com.quanotec.flix.CustomerUpdates;

public class PlumeApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CustomerUpdates.install(this);
    }
}
