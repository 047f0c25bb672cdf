/*
 * A singleton that makes two asynchronous Retrofit calls through ApiClient and records their
 * results in the "mainconfig" shared preferences. sendNode posts device and app details and clears
 * the "need_send_node_2" flag only when the server accepts them. checkOptions fetches server
 * options and stores each one under its own key with the type it declares. If the reply carries
 * any update entry, it then stores the first one and opens UpdateActivity. Failures in either call
 * are ignored, so nothing is retried here.
 */
package com.lantelor.server;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lantelor.server.model.Option;
import com.lantelor.server.model.Options;
import com.lantelor.server.model.Update;
import com.lantelor.supervpn.SuperApplication;
import com.lantelor.supervpn.model.HistoryUtils;
import com.lantelor.supervpn.net.DeviceIdHelper;
import com.lantelor.supervpn.view.UpdateActivity;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zentevio.free.fast.vpn.BuildConfig;

public class ApiHandler {

    /**
     * Created eagerly when the class loads; with the constructor private, getInstance always hands
     * back this one object.
     */
    private static final ApiHandler ourInstance = new ApiHandler();

    public static ApiHandler getInstance() {
        return ourInstance;
    }

    private ApiHandler() {
    }

    public void sendNode() {
        String androidVersion = Build.VERSION.RELEASE;
        // Spaces become hyphens and the name is cut to its first 39 characters, so "Pixel 7 Pro"
        // is sent as "Pixel-7-Pro".
        String deviceName = Build.MODEL.replace(" ", "-");
        if (deviceName.length() > 39) {
            deviceName = deviceName.substring(0, 39);
        }

        // Reads the static SuperApplication.applicationContext, so that field must be set before
        // either method runs.
        TelephonyManager telephonyManager = (TelephonyManager) SuperApplication.applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = DeviceIdHelper.getDeviceId(SuperApplication.applicationContext, telephonyManager);
        String appId = "1";
        String androidName = Build.VERSION.BASE_OS;
        String appVersion = String.valueOf(BuildConfig.VERSION_CODE);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiInterface.sendNode(appId, deviceId, deviceName, androidVersion, androidName, appVersion);
        // enqueue sends the request off the calling thread, and Retrofit invokes one of the
        // callbacks later.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only a 2xx status clears the flag; a failure or any other status leaves it as it
                // was. commit writes synchronously.
                if (response.isSuccessful()) {
                    SharedPreferences sharedPreferences = SuperApplication.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
                    sharedPreferences.edit().putBoolean("need_send_node_2", false).commit();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    public void checkOptions() {
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<Options> call = apiInterface.getOptions();
        call.enqueue(new Callback<Options>() {
            @Override
            public void onResponse(Call<Options> call, Response<Options> response) {
                // Options and the update list are handled independently, so a body holding only an
                // update still opens UpdateActivity.
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().getOptions() != null) {
                        SharedPreferences sharedPreferences = SuperApplication.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        for (int i = 0; i < response.body().getOptions().size(); i++) {
                            Option option = response.body().getOptions().get(i);
                            // The option's name field picks the stored type and mKey is the
                            // preference key; appending "" turns the key into a String, and a null
                            // key becomes "null". Names other than string, boolean or integer are
                            // skipped.
                            if (option.getName().equalsIgnoreCase("string")) {
                                editor.putString(option.getMKey() + "", option.getMValue());
                            } else if (option.getName().equalsIgnoreCase("boolean")) {
                                // Any value that parses to 1 (for example "1" or "01") gives true,
                                // and any other number gives false. A non-numeric value throws
                                // NumberFormatException before the commit, so nothing from this
                                // batch is saved.
                                if (Integer.valueOf(option.getMValue()) == 1) {
                                    editor.putBoolean(option.getMKey() + "", true);
                                } else {
                                    editor.putBoolean(option.getMKey() + "", false);
                                }
                            } else if (option.getName().equalsIgnoreCase("integer")) {
                                editor.putInt(option.getMKey() + "", Integer.valueOf(option.getMValue()));
                            }
                        }
                        // A single commit after the loop writes every parsed option together.
                        editor.commit();
                    }
                    if (response.body().getUpdate() != null && !response.body().getUpdate().isEmpty()) {
                        // Only the first update is kept; an empty list opens nothing.
                        HistoryUtils.setUpdate(response.body().getUpdate().get(0));
                        Intent intent = new Intent(SuperApplication.applicationContext, UpdateActivity.class);
                        // NEW_TASK is required because the activity is started from the
                        // application context rather than from an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        SuperApplication.applicationContext.startActivity(intent);
                    }
                }
            }

            @Override
            public void onFailure(Call<Options> call, Throwable t) {

            }
        });
    }
}
