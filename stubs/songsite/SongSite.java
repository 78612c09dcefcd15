package songsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's websites (music.songsite.example and ebook.songsite.example), which can't be
 * reached here: an HTTPS server on 127.0.0.1:443 with the certificate in stubs/site.p12, serving from
 * its own data in stubs/site. The home page carries the song list and sets a session cookie;
 * index.php?music_track=1 answers from songs.json; the update API describes the APK it serves at
 * app-share/download.php; any other path is a file under stubs/site/&lt;host&gt;/.
 */
public final class SongSite {
    static final Path DATA=Paths.get("stubs/site");
    /** Every request as "host path?query referer=… cookie=…", for what a test or the start wants to see. */
    public static final List<String> requests=new CopyOnWriteArrayList<>();
    private static HttpsServer server;

    private SongSite(){}

    public static synchronized void start()throws Exception{
        if(server!=null)return;
        KeyStore keys=KeyStore.getInstance("PKCS12");
        try(InputStream in=new FileInputStream("stubs/site.p12")){keys.load(in,"songsite".toCharArray());}
        KeyManagerFactory factory=KeyManagerFactory.getInstance("SunX509");factory.init(keys,"songsite".toCharArray());
        SSLContext ssl=SSLContext.getInstance("TLS","SunJSSE");ssl.init(factory.getKeyManagers(),null,null);
        server=HttpsServer.create(new InetSocketAddress("127.0.0.1",443),0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/",SongSite::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange){
        try(exchange){
            String host=exchange.getRequestHeaders().getFirst("Host").replaceAll(":443$",""),path=exchange.getRequestURI().getPath();
            String query=exchange.getRequestURI().getRawQuery()==null?"":exchange.getRequestURI().getRawQuery();
            requests.add(host+" "+exchange.getRequestURI()+" referer="+exchange.getRequestHeaders().getFirst("Referer")+" cookie="+exchange.getRequestHeaders().getFirst("Cookie"));
            boolean music="music.songsite.example".equals(host);
            if(music&&"/".equals(path)){
                JSONArray list=new JSONArray();JSONArray songs=songs();
                for(int i=0;i<songs.length();i++){JSONObject song=songs.getJSONObject(i);
                    list.put(new JSONObject().put("id",song.get("id")).put("lang",song.get("lang")).put("title",song.get("title")));}
                exchange.getResponseHeaders().add("Set-Cookie","session="+UUID.randomUUID()+"; Path=/; Secure; HttpOnly");
                send(exchange,200,"text/html; charset=utf-8",("<!doctype html><html><head><title>Calvilio Music</title></head><body><h1>Lagu</h1>"
                        +"<script>var songs = "+list+";</script></body></html>").getBytes(StandardCharsets.UTF_8));
            }else if(music&&"/index.php".equals(path)&&query.contains("music_track=1")){
                String id=query.replaceAll(".*(?:^|&)id=([^&]*).*","$1");JSONObject reply=new JSONObject().put("ok",false);
                JSONArray songs=songs();
                for(int i=0;i<songs.length();i++)if(songs.getJSONObject(i).getString("id").equals(id)){JSONObject song=songs.getJSONObject(i);
                    reply=new JSONObject().put("ok",true).put("track",new JSONObject().put("id",id).put("title",song.get("title"))
                            .put("stream",song.get("stream")).putOpt("karaokeStream",song.opt("karaokeStream")));}
                send(exchange,200,"application/json",reply.toString().getBytes(StandardCharsets.UTF_8));
            }else if(music&&("/app-share/index.php".equals(path)||"/app-share/".equals(path)||"/app-updates/index.php".equals(path))&&"api=latest".equals(query)){
                byte[] apk=Files.readAllBytes(DATA.resolve("update.apk"));StringBuilder sha=new StringBuilder();
                for(byte value:MessageDigest.getInstance("SHA-256").digest(apk))sha.append(String.format("%02x",value&255));
                JSONObject release=new JSONObject(Files.readString(DATA.resolve("release.json")));
                send(exchange,200,"application/json",new JSONObject().put("ok",true).put("status","available")
                        .put("apkUrl","https://music.songsite.example/app-share/download.php").put("versionCode",release.getLong("versionCode"))
                        .put("versionName",release.getString("versionName")).put("sizeBytes",apk.length).put("sha256",sha).toString().getBytes(StandardCharsets.UTF_8));
            }else if(music&&"/app-share/download.php".equals(path)){
                send(exchange,200,"application/vnd.android.package-archive",Files.readAllBytes(DATA.resolve("update.apk")));
            }else{
                Path root=DATA.resolve(host).normalize(),file=root.resolve(path.substring(1)).normalize();
                if(!file.startsWith(root)||!Files.isRegularFile(file)){send(exchange,404,"text/plain","Not found".getBytes(StandardCharsets.UTF_8));return;}
                send(exchange,200,file.toString().endsWith(".wav")?"audio/wav":"text/html; charset=utf-8",Files.readAllBytes(file));
            }
        }catch(Exception error){error.printStackTrace();}
    }

    private static JSONArray songs()throws Exception{return new JSONArray(Files.readString(DATA.resolve("songs.json")));}

    private static void send(HttpExchange exchange,int status,String type,byte[] body)throws Exception{
        exchange.getResponseHeaders().add("Content-Type",type);exchange.sendResponseHeaders(status,body.length);
        try(OutputStream out=exchange.getResponseBody()){out.write(body);}
    }
}
