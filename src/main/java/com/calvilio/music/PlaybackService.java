/*
 * Runs the background media session. onCreate builds one ExoPlayer whose data sources rewrite
 * placeholder track URIs into fresh stream URLs just before loading, then wraps it in a
 * MediaSession that onGetSession hands to controllers. The player and session live from onCreate
 * to onDestroy and are shared by the other methods. A CLOSE intent, or removing the task while
 * idle or empty, ends the service.
 */
package com.calvilio.music;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps Calvilio Music playing while the activity is backgrounded or closed. */
public class PlaybackService extends MediaSessionService {
    /**
     * Intent action that onStartCommand treats as a request to stop playback and end the service.
     */
    public static final String CLOSE="com.calvilio.music.CLOSE";
    private ExoPlayer player;private MediaSession session;

    @Override public void onCreate(){
        super.onCreate();
        // Every HTTP request, resolved or not, carries this user agent and the site home page as
        // Referer.
        DefaultHttpDataSource.Factory http=new DefaultHttpDataSource.Factory().setUserAgent("CalvilioMusicAndroid/0.1").setDefaultRequestProperties(Collections.singletonMap("Referer",Website.HOME));
        // Resolve app track placeholder URIs to a fresh stream URL, with site cookies, right before each request.
        ResolvingDataSource.Factory resolving=new ResolvingDataSource.Factory(http,spec->{
            // Trailing digits are stripped before comparing, so "/__app_track/123" becomes
            // "/__app_track/" and matches, while other URIs pass through untouched.
            String path=spec.uri.getPath()!=null?spec.uri.getPath().replaceAll("[0-9]+$",""):"";
            if(!"/__app_track/".equals(path))return spec;
            try{
                // The last path segment is the track id, and the "mode" query picks the karaoke or
                // normal stream; a missing mode gives the normal one.
                String fresh=Website.stream(spec.uri.getLastPathSegment(),spec.uri.getQueryParameter("mode"));
                Map<String,String> headers=new HashMap<>();
                headers.put("Referer",Website.HOME);
                // Website.stream has already loaded Website, whose static block installs a cookie
                // manager when none is set, so cookies from earlier site requests are found here.
                CookieHandler handler=CookieHandler.getDefault();
                if(handler!=null){
                    Map<String,List<String>> cookies=handler.get(URI.create(fresh),Collections.emptyMap());
                    for(Map.Entry<String,List<String>> entry:cookies.entrySet())headers.put(entry.getKey(),TextUtils.join("; ",entry.getValue()));
                }
                return spec.withUri(Uri.parse(fresh)).withRequestHeaders(headers);
            }catch(Exception error){throw new IOException("Lagu gagal dimuatkan. Semak internet dan cuba semula.",error);}
        });
        // The true argument lets the player manage audio focus. Playback also pauses when
        // headphones are unplugged, and a network wake lock keeps streaming while the screen is
        // off.
        player=new ExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(resolving)).setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),true).setHandleAudioBecomingNoisy(true).setWakeMode(C.WAKE_MODE_NETWORK).build();
        // Repeat-all loops the whole queue rather than stopping after the last item.
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        Intent open=new Intent(this,MainActivity.class);
        PendingIntent activity=PendingIntent.getActivity(this,0,open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        // Tapping the session's notification or controller opens MainActivity through this
        // immutable PendingIntent.
        session=new MediaSession.Builder(this,player).setSessionActivity(activity).build();
    }
    @Override public MediaSession onGetSession(MediaSession.ControllerInfo info){return session;}
    @Override public int onStartCommand(Intent intent,int flags,int id){
        // The close action stops playback and shuts the service down.
        if(intent!=null&&CLOSE.equals(intent.getAction())){
            // Clearing the items as well as stopping leaves nothing for a controller to resume.
            player.pause();player.stop();player.clearMediaItems();
            // START_NOT_STICKY keeps the system from recreating the service after this deliberate
            // close.
            stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();return START_NOT_STICKY;
        }
        return super.onStartCommand(intent,flags,id);
    }
    /**
     * When the app is swiped away, the service stays only while something is queued and set to
     * play; otherwise it stops.
     */
    @Override public void onTaskRemoved(Intent rootIntent){if(!player.getPlayWhenReady()||player.getMediaItemCount()==0)stopSelf();}
    @Override public void onDestroy(){
        // The session is released before the player it wraps.
        if(session!=null)session.release();
        if(player!=null)player.release();
        super.onDestroy();
    }
}
