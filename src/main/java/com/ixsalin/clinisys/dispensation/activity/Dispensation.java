/*
 * Application subclass whose startup only runs the default onCreate.
 */
package com.ixsalin.clinisys.dispensation.activity;

import android.app.Application;

public class Dispensation extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
