package com.calvilio.music;

import static com.calvilio.music.Start.find;
import static com.calvilio.music.Start.step;
import static com.calvilio.music.Start.text;
import static com.calvilio.music.Start.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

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
public class MainActivityTest {
    private ServiceController<PlaybackService> service;private ActivityController<MainActivity> activity;private View screen;

    @Before public void start()throws Exception{SongSite.start();service=Start.playbackService();SongSite.requests.clear();}
    @After public void stop(){if(activity!=null)activity.destroy();service.destroy();}

    private void launch(Intent intent){
        activity=Robolectric.buildActivity(MainActivity.class,intent).setup();screen=activity.get().getWindow().getDecorView();
        until(()->find(screen,"Lagu Pagi")!=null);
    }
    private static boolean requested(String path){return SongSite.requests.stream().anyMatch(request->request.contains(" "+path+" "));}

    @Test public void startCreatesChannelAndShowsSongsAndUpdateOffer(){
        launch(null);
        assertNotNull(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getNotificationChannel("content"));
        until(()->text(screen).contains("Download"));
        assertTrue(text(screen).contains("Lagu Pagi\nEvening Song\n"));
    }

    @Test public void playsOriginalWithRefererAndCookie(){
        launch(null);find(screen,"Lagu Pagi").performClick();
        until(()->requested("/streams/101.wav"));
        assertTrue(requested("/index.php?music_track=1&id=101"));
        String stream=SongSite.requests.stream().filter(request->request.contains("/streams/101.wav")).findFirst().get();
        assertTrue(stream,stream.contains("referer=https://music.songsite.example/ cookie=session="));
    }

    @Test public void playsKaraokeAndShowsMissingVersionError(){
        launch(null);find(screen,"Karaoke").performClick();
        find(screen,"Lagu Pagi").performClick();
        until(()->requested("/streams/101-karaoke.wav"));
        find(screen,"Evening Song").performClick();
        until(()->text(screen).contains("Lagu gagal dimuatkan. Semak internet dan cuba semula."));
        assertFalse(requested("/streams/102.wav"));
    }

    @Test public void stopEndsServiceAndSwipeEndsItOnlyWhenIdle(){
        launch(null);find(screen,"Evening Song").performClick();until(()->requested("/streams/102.wav"));
        service.get().onTaskRemoved(null);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        find(screen,"Hentikan").performClick();
        Intent close;do close=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();while(!PlaybackService.CLOSE.equals(close.getAction()));
        service.withIntent(close).startCommand(0,1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();service=Robolectric.buildService(PlaybackService.class).create();
        service.get().onTaskRemoved(null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void sharesChosenSongWebLink(){
        launch(null);find(screen,"Evening Song").performClick();find(screen,"Kongsi").performClick();
        Intent chooser=shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER,chooser.getAction());
        Intent send=chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND,send.getAction());
        assertEquals("https://music.songsite.example/app-share/?track=102&lang=en&from=app&title=Evening+Song",send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void deepLinkAndCopiedLinkPlayTheirSongAndBadLinksNothing(){
        launch(new Intent(Intent.ACTION_VIEW,Uri.parse("notebahmusic://song?id=102&lang=en")));
        until(()->requested("/streams/102.wav"));
        ClipboardManager clipboard=RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("link","https://music.songsite.example/app-share/?track=101&lang=bm&from=app"));
        activity.get().onWindowFocusChanged(true);
        until(()->requested("/streams/101.wav"));
        SongSite.requests.clear();
        clipboard.setPrimaryClip(ClipData.newPlainText("link","https://music.songsite.example/app-share/?track=0102&lang=en"));
        activity.get().onWindowFocusChanged(true);
        activity.newIntent(new Intent(Intent.ACTION_VIEW,Uri.parse("notebahmusic://song?id=102&lang=xx")));
        for(int i=0;i<20;i++)step();
        assertFalse(requested("/index.php?music_track=1&id=102"));
        activity.newIntent(new Intent(Intent.ACTION_VIEW,Uri.parse("notebahmusic://song?id=102&lang=en")));
        until(()->requested("/index.php?music_track=1&id=102"));
    }

    @Test public void notificationSwitchTurnsNotifyOnAndAsksPermission(){
        launch(null);find(screen,"Notifikasi artikel & bacaan").performClick();
        assertTrue(activity.get().getSharedPreferences("music",0).getBoolean("notify",false));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},shadowOf(activity.get()).getLastRequestedPermission().requestedPermissions);
    }
}
