package com.calvilio.music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.session.MediaSessionService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import songsite.SongSite;

/**
 * Starts the app as the README says: the stand-in site, then MainActivity under Robolectric, and prints
 * what its screen shows. Its helpers do the device's part for the tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start()throws Exception{
        SongSite.start();ServiceController<PlaybackService> service=playbackService();
        ActivityController<MainActivity> activity=Robolectric.buildActivity(MainActivity.class).setup();
        View root=activity.get().getWindow().getDecorView();
        // The song list and the automatic update check have their answers; then the screen settles.
        until(()->SongSite.requests.stream().anyMatch(request->request.startsWith("music.songsite.example / "))
                &&SongSite.requests.stream().anyMatch(request->request.contains("api=latest")));
        for(int i=0;i<20;i++)step();
        System.out.println("---- MainActivity shows ----\n"+text(root).trim()+"\n----------------------------");
        activity.destroy();service.destroy();
    }

    /** Creates PlaybackService and lets a MediaController bind to it, as Android would. */
    static ServiceController<PlaybackService> playbackService(){
        Application app=RuntimeEnvironment.getApplication();
        ServiceController<PlaybackService> service=Robolectric.buildService(PlaybackService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app,PlaybackService.class),
                service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
        return service;
    }

    /** Runs the main looper, its clock and the app's threads until done holds, for at most 30 s of waiting. */
    static void until(BooleanSupplier done){
        for(int i=0;i<300&&!done.getAsBoolean();i++)step();
        assertTrue(done.getAsBoolean());
    }

    static void step(){
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try{Thread.sleep(100);}catch(InterruptedException error){throw new AssertionError(error);}
    }

    /** The text of every visible TextView (buttons and switches included) under view, one a line. */
    static String text(View view){
        if(view.getVisibility()!=View.VISIBLE)return "";
        if(view instanceof TextView)return ((TextView)view).getText().length()==0?"":((TextView)view).getText()+"\n";
        StringBuilder out=new StringBuilder();
        if(view instanceof ViewGroup)for(int i=0;i<((ViewGroup)view).getChildCount();i++)out.append(text(((ViewGroup)view).getChildAt(i)));
        return out.toString();
    }

    static View find(View view,String text){
        if(view instanceof TextView&&text.equals(((TextView)view).getText().toString()))return view;
        if(view instanceof ViewGroup)for(int i=0;i<((ViewGroup)view).getChildCount();i++){
            View found=find(((ViewGroup)view).getChildAt(i),text);if(found!=null)return found;}
        return null;
    }
}
