package com.calvilio.music;

import static com.calvilio.music.Start.find;
import static com.calvilio.music.Start.text;
import static com.calvilio.music.Start.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import songsite.SongSite;

@RunWith(RobolectricTestRunner.class)
public class ContentMessagingServiceTest {
    private final Application app=RuntimeEnvironment.getApplication();
    private ServiceController<PlaybackService> playback;private ActivityController<MainActivity> activity;
    private ServiceController<ContentMessagingService> messaging;private NotificationManager notifications;

    @Before public void start()throws Exception{
        SongSite.start();playback=Start.playbackService();
        activity=Robolectric.buildActivity(MainActivity.class).setup();
        messaging=Robolectric.buildService(ContentMessagingService.class).create();
        notifications=app.getSystemService(NotificationManager.class);
    }
    @After public void stop(){activity.destroy();messaging.destroy();playback.destroy();}

    private Notification push(String type,String id,String url){
        messaging.get().onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .setData(Map.of("type",type,"content_id",id,"url",url,"title","Baharu")).build());
        return shadowOf(notifications).getNotification((type+':'+id).hashCode());
    }

    @Test public void articleAndReadingNotificationsOpenTheirText(){
        find(activity.get().getWindow().getDecorView(),"Notifikasi artikel & bacaan").performClick();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Notification article=push("article","7","https://music.songsite.example/articles/7.html");
        assertEquals("Artikel baharu · Calvilio Music",article.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(article.getLargeIcon());
        activity.newIntent(shadowOf(article.contentIntent).getSavedIntent());
        View screen=activity.get().getWindow().getDecorView();
        until(()->text(screen).contains("Keroncong tiba di Melaka pada abad ke-16."));

        Notification reading=push("reading","3","https://ebook.songsite.example/readings/3.html");
        assertEquals(2,shadowOf(notifications).size());
        activity.destroy();
        activity=Robolectric.buildActivity(MainActivity.class,shadowOf(reading.contentIntent).getSavedIntent()).setup();
        View fresh=activity.get().getWindow().getDecorView();
        until(()->text(fresh).contains("Bab pertama: irama dari kampung."));
    }

    @Test public void nothingIsPostedWithTheSwitchOffOrForOtherMessages(){
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(push("article","7","https://music.songsite.example/articles/7.html"));
        find(activity.get().getWindow().getDecorView(),"Notifikasi artikel & bacaan").performClick();
        assertNull(push("news","7",""));
        assertNull(push("article","7","https://elsewhere.example/articles/7.html"));
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(push("article","7",""));
    }
}
