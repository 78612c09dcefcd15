/*
 * Converts the raw update reply into a fixed manifest shape. An unavailable reply becomes
 * {published:false}, an invalid one throws, and a valid one is copied over with the package name
 * and a minSdk of 0 added.
 */
package com.calvilio.music;

import org.json.JSONObject;

// Validates the server's api=latest reply and turns it into the updater's manifest shape.
public final class UpdateManifest {
    private UpdateManifest(){}

    public static JSONObject normalize(JSONObject raw)throws Exception{
        // A reply without ok true or status "available" is reported as no update, not as an error.
        if(!raw.optBoolean("ok",false)||!"available".equals(raw.optString("status"))){
            return new JSONObject().put("published",false);
        }
        // getString and getLong throw when a field is missing or has the wrong type, so incomplete
        // replies fail here.
        String url=raw.getString("apkUrl");
        if(!UpdatePolicy.apkUrl(url)){
            throw new IllegalArgumentException("Unexpected update gateway");
        }
        long versionCode=raw.getLong("versionCode");
        long size=raw.getLong("sizeBytes");
        String version=raw.getString("versionName");
        String sha=raw.getString("sha256");
        // Size must be between 1024 bytes and 200 MiB. versionName needs two to four numeric parts
        // with an optional suffix, so "1.2.3-beta" passes and "1" fails.
        if(versionCode<1||versionCode>Integer.MAX_VALUE||size<1024||size>UpdatePolicy.MAX_BYTES||!UpdatePolicy.hash(sha)||version.length()>40||!version.matches("[0-9]+(?:\\.[0-9]+){1,3}(?:[-+][a-zA-Z0-9.-]+)?")){
            throw new IllegalArgumentException("Invalid release metadata");
        }
        return new JSONObject()
                .put("published",true)
                .put("packageName","com.calvilio.music")
                .put("versionCode",raw.getLong("versionCode"))
                .put("versionName",raw.getString("versionName"))
                .put("apkUrl",url)
                .put("sha256",raw.getString("sha256"))
                .put("sizeBytes",raw.getLong("sizeBytes"))
                .put("minSdk",0);
    }
}
