/*
 * Gson-bound update offer: the message to show and the APK link to download.
 */
package com.lantelor.server.model;

public class Update {

    private String message;
    private String apkLink;

    public String getMessage() {
        return message;
    }

    public String getApkLink() {
        return apkLink;
    }
}
