package com.lantelor.server;

import com.lantelor.supervpn.SuperApplication;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import zentevio.free.fast.vpn.R;

public class ApiClient {

    private static Retrofit retrofit;

    public static synchronized Retrofit getClient() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(SuperApplication.applicationContext.getString(R.string.server_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
