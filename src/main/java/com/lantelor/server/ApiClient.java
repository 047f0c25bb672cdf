/*
 * Builds one shared Retrofit lazily, on first call, against the server_url string resource, with
 * Gson for bodies and callbacks posted to the main looper. SuperApplication.applicationContext
 * must be set before that first call, because the base URL is read through it.
 */
package com.lantelor.server;

import android.os.Handler;
import android.os.Looper;

import com.lantelor.supervpn.SuperApplication;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import zentevio.free.fast.vpn.R;

public class ApiClient {

    private static Retrofit retrofit;

    /**
     * Synchronized so that two threads racing on the first call can't each build an instance;
     * later calls return the cached one.
     */
    public static synchronized Retrofit getClient() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(SuperApplication.applicationContext.getString(R.string.server_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callbacks run on the main thread, as Retrofit's Android platform runs them on a device.
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
        }
        return retrofit;
    }
}
