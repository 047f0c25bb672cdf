/*
 * A Retrofit service that declares the two endpoints ApiHandler calls, each resolved against the
 * base URL that ApiClient supplies. Both send the same fixed User-Agent and App-Version headers,
 * built from the constants below.
 */
package com.lantelor.server;

import com.lantelor.server.model.Options;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface ApiInterface {

    public static final String Version = "1";
    public static final String Agent = "zentevio.free.fast.vpn";


    /**
     * The JSON reply is converted into Options by the client's converter.
     */
    @Headers({
            "User-Agent:" + Agent,
            "App-Version:" + Version
    })
    @GET("getOptions")
    Call<Options> getOptions();

    @Headers({
            "User-Agent:" + Agent,
            "App-Version:" + Version
    })
    @FormUrlEncoded
    @POST("node")
    Call<ResponseBody> sendNode(@Field("app_id") String appId, @Field("device_id") String deviceId, @Field("device_name") String deviceName,
                                @Field("android_version") String androidVersion, @Field("android_name") String androidName, @Field("app_version") String appVersion);
}
