package com.calvilio.music;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

public class UpdateRulesTest {
    private static final String SHA="ab".repeat(32);

    @Test public void policyRules(){
        assertTrue(UpdatePolicy.newer(3,4));
        assertFalse(UpdatePolicy.newer(4,4));
        assertFalse(UpdatePolicy.newer(0,4));
        assertEquals("{\"ok\":true}",UpdatePolicy.jsonBody("\uFEFF {\"ok\":true}\n"));
        assertThrows(IllegalArgumentException.class,()->UpdatePolicy.jsonBody("<html>{}</html>"));
        assertThrows(IllegalArgumentException.class,()->UpdatePolicy.jsonBody(null));
        assertTrue(UpdatePolicy.apkUrl("https://MUSIC.songsite.example:443/app-share/download.php"));
        assertFalse(UpdatePolicy.apkUrl("https://music.songsite.example/app-share/download.php?v=2"));
        assertFalse(UpdatePolicy.apkUrl("https://music.songsite.example/app-share/download%2Ephp"));
        assertFalse(UpdatePolicy.apkUrl("https://ebook.songsite.example/app-share/download.php"));
        assertTrue(UpdatePolicy.hash(SHA.toUpperCase()));
        assertFalse(UpdatePolicy.hash(SHA.substring(1)));
    }

    private static JSONObject reply()throws Exception{
        return new JSONObject().put("ok",true).put("status","available").put("apkUrl",UpdatePolicy.DOWNLOAD)
                .put("versionCode",2).put("versionName","0.3.12-beta").put("sizeBytes",2048).put("sha256",SHA);
    }

    @Test public void manifestNormalizesAvailableReleasesAndRejectsBadMetadata()throws Exception{
        JSONObject manifest=UpdateManifest.normalize(reply());
        assertTrue(manifest.getBoolean("published"));
        assertEquals("com.calvilio.music",manifest.getString("packageName"));
        assertEquals(2048,manifest.getLong("sizeBytes"));
        assertFalse(UpdateManifest.normalize(reply().put("status","none")).getBoolean("published"));
        assertFalse(UpdateManifest.normalize(reply().put("ok",false)).getBoolean("published"));
        assertThrows(IllegalArgumentException.class,()->UpdateManifest.normalize(reply().put("apkUrl","https://elsewhere.example/app-share/download.php")));
        assertThrows(IllegalArgumentException.class,()->UpdateManifest.normalize(reply().put("sizeBytes",1023)));
        assertThrows(IllegalArgumentException.class,()->UpdateManifest.normalize(reply().put("versionCode",2147483648L)));
        assertThrows(IllegalArgumentException.class,()->UpdateManifest.normalize(reply().put("versionName","v1")));
    }
}
