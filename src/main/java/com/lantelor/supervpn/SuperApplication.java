/*
 * Keeps the application context in a static field for code that has none, then on start asks the
 * server for options and registers the device while the need_send_node_2 flag is unset or true.
 */
package com.lantelor.supervpn;

import android.app.Application;
import android.content.Context;

import com.lantelor.server.ApiHandler;

public class SuperApplication extends Application {

    public static Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any ApiHandler call, since ApiClient reads the base URL through this field.
        applicationContext = getApplicationContext();
        ApiHandler.getInstance().checkOptions();
        if (getSharedPreferences("mainconfig", Context.MODE_PRIVATE).getBoolean("need_send_node_2", true)) {
            ApiHandler.getInstance().sendNode();
        }
    }
}
