/*
 * Handles HTTP access to the music site. get downloads a page as text, but only from trusted
 * hosts, with no redirects and a size cap, and stream uses it to look up a track's playable URL. A
 * cookie manager installed when the class loads is shared by these requests and by anything
 * reading CookieHandler.getDefault, such as the player.
 */
package com.calvilio.music;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/** Fetches content from the music website and keeps its cookies. */
public final class Website {
    public static final String HOME = "https://music.songsite.example/";
    static {
        if (CookieHandler.getDefault() == null){
            // The manager is installed once per process, and only if none exists. The null store
            // keeps cookies in memory, and the policy keeps only cookies from the host that set
            // them.
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        }
    }
    private Website(){}

    /**
     * Allows https on the music or ebook host, on the default port or 443, with no user info;
     * malformed or null input gives false.
     */
    public static boolean trusted(String url){
        try{
            URI uri=URI.create(url);
            return "https".equals(uri.getScheme())&&uri.getUserInfo()==null&&(uri.getPort()==-1||uri.getPort()==443)&&(
                    "music.songsite.example".equalsIgnoreCase(uri.getHost())||"ebook.songsite.example".equalsIgnoreCase(uri.getHost())
            );
        }catch(Exception ignored){return false;}
    }

    public static String absolute(String path){
        // A relative path resolves against the site root, so "media/a.mp3" becomes
        // HOME+"media/a.mp3". An absolute URL comes back unchanged, which is why stream checks the
        // result again.
        return URI.create(HOME).resolve(path).toString();
    }

    public static String get(String url) throws Exception {
        if(!trusted(url))throw new Exception("Alamat kandungan tidak dibenarkan.");
        HttpURLConnection connection=(HttpURLConnection)new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        // With redirects off, a 3xx reply fails the 200 check below instead of leading to an
        // unchecked host.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent","CalvilioMusicAndroid/0.1");
        connection.setRequestProperty("Referer",HOME);
        try{
            int status=connection.getResponseCode();
            if(status!=HttpURLConnection.HTTP_OK){
                throw new Exception("Pelayan memberi HTTP "+status+". Cuba muat semula.");
            }
            try(InputStream input=connection.getInputStream();ByteArrayOutputStream bytes=new ByteArrayOutputStream()){
                byte[] buffer=new byte[8_192];
                for(int read;(read=input.read(buffer))!=-1;){
                    // Reading stops with an error once the body would exceed 8 MiB (8,388,608
                    // bytes).
                    if(bytes.size()+read>8_388_608)throw new Exception("Kandungan terlalu besar.");
                    bytes.write(buffer,0,read);
                }
                return bytes.toString("UTF-8");
            }
        }finally{
            // The connection is closed on both success and failure.
            connection.disconnect();
        }
    }

    public static JSONArray array(String html,String variable) throws Exception {
        String raw=JsonExtract.array(html,variable);
        // When no array is found under the name, an empty array is returned instead of throwing.
        return raw==null?new JSONArray():new JSONArray(raw);
    }

    public static String plain(String html){
        return Jsoup.parse(html).text();
    }

    public static String stream(String id) throws Exception {
        return stream(id,"original");
    }

    public static String stream(String id,String mode) throws Exception {
        JSONObject reply=new JSONObject(get(HOME+"index.php?music_track=1&id="+URLEncoder.encode(id,"UTF-8")));
        if(!reply.optBoolean("ok"))throw new Exception("Lagu belum tersedia.");
        JSONObject track=reply.getJSONObject("track");
        // Mode "karaoke" reads karaokeStream; any other mode, including null, reads stream.
        String path=track.optString("karaoke".equals(mode)?"karaokeStream":"stream");
        if(path.isEmpty())throw new Exception("Versi lagu belum tersedia.");
        String url=absolute(path);
        if(!trusted(url))throw new Exception("Alamat lagu tidak sah.");
        return url;
    }
}
