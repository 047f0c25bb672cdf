package com.lantelor.supervpn.model;

import android.content.Context;

import com.google.gson.Gson;
import com.lantelor.server.model.Update;
import com.lantelor.supervpn.SuperApplication;

/**
 * Keeps the update that the server offered for the update screen, in the "mainconfig" preferences
 * so that it outlives the process.
 */
public class HistoryUtils {

    public static void setUpdate(Update update) {
        SuperApplication.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE)
                .edit().putString("update", new Gson().toJson(update)).commit();
    }

    public static Update getUpdate() {
        String json = SuperApplication.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE)
                .getString("update", null);
        return new Gson().fromJson(json, Update.class);
    }
}
