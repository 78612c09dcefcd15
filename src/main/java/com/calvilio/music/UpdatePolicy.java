/*
 * Holds the update endpoints and the checks applied to update data. It lists the feed URLs, the
 * size limit, and the predicates UpdateManifest uses to accept a download URL and hash. It also
 * offers jsonBody to reject non-JSON replies and newer to compare version codes.
 */
package com.calvilio.music;

import java.net.URI;
import java.util.Locale;

/** Rules for checking and accepting self-updates. */
public final class UpdatePolicy {
    public static final String FEED="https://music.songsite.example/app-share/index.php?api=latest";
    /**
     * FEED comes first, followed by two other endpoints on the same host.
     */
    public static final String[] FEEDS={
            FEED,
            "https://music.songsite.example/app-share/?api=latest",
            "https://music.songsite.example/app-updates/index.php?api=latest"
    };
    public static final String DOWNLOAD="https://music.songsite.example/app-share/download.php";
    public static final String USER_AGENT="CalvilioMusicAndroid/0.3.11";
    /**
     * 200 MiB, or 209,715,200 bytes, the largest size UpdateManifest accepts.
     */
    public static final long MAX_BYTES=200L*1024L*1024L;

    private UpdatePolicy(){}

    public static boolean newer(long installedCode,long candidateCode){
        // An installed code of 0 or below never counts as outdated, so no update is offered.
        return installedCode>0&&candidateCode>installedCode;
    }

    // Rejects bodies that are not a JSON object, such as HTML error pages.
    public static String jsonBody(String body){
        String raw=body==null?"":body.trim();
        // A leading byte-order mark is dropped before the brace check.
        if(raw.startsWith("\uFEFF"))raw=raw.substring(1).trim();
        if(!raw.startsWith("{")||!raw.endsWith("}")){
            throw new IllegalArgumentException("Update service returned a web page or invalid JSON. Check the server API.");
        }
        return raw;
    }

    /**
     * Only the single download path on the music host passes, on the default port or 443, with no
     * user info, query or fragment; a malformed URL gives false.
     */
    public static boolean apkUrl(String url){
        try{
            URI uri=new URI(url);
            return "https".equals(uri.getScheme())
                    && "music.songsite.example".equalsIgnoreCase(uri.getHost())
                    && (uri.getPort()==-1||uri.getPort()==443)
                    && uri.getUserInfo()==null
                    && uri.getQuery()==null
                    && uri.getFragment()==null
                    && "/app-share/download.php".equals(uri.getRawPath());
        }catch(Exception error){return false;}
    }

    public static boolean hash(String value){
        // The check ignores case, so 64 hex digits in upper or lower case both pass.
        return value!=null&&value.toLowerCase(Locale.ROOT).matches("[a-f0-9]{64}");
    }
}
