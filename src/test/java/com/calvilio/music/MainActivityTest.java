package com.calvilio.music;

import static org.junit.Assert.*;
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

import org.junit.BeforeClass;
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
    @BeforeClass public static void site()throws Exception{SongSite.start();}

    static void until(BooleanSupplier done){
        for(int i=0;i<300&&!done.getAsBoolean();i++){shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));try{Thread.sleep(30);}catch(InterruptedException e){throw new AssertionError(e);}}
        assertTrue(done.getAsBoolean());
    }
    static String screen(View view){
        if(view instanceof TextView)return ((TextView)view).getText()+"\n";
        StringBuilder out=new StringBuilder();
        if(view instanceof ViewGroup)for(int i=0;i<((ViewGroup)view).getChildCount();i++)out.append(screen(((ViewGroup)view).getChildAt(i)));
        return out.toString();
    }
    static View find(View view,String text){
        if(view instanceof TextView&&text.equals(((TextView)view).getText().toString()))return view;
        if(view instanceof ViewGroup)for(int i=0;i<((ViewGroup)view).getChildCount();i++){View found=find(((ViewGroup)view).getChildAt(i),text);if(found!=null)return found;}
        return null;
    }

    @Test public void playsChosenSong(){
        Application app=RuntimeEnvironment.getApplication();
        ServiceController<PlaybackService> service=Robolectric.buildService(PlaybackService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app,PlaybackService.class),service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
        ActivityController<MainActivity> activity=Robolectric.buildActivity(MainActivity.class).setup();
        View root=activity.get().getWindow().getDecorView();
        until(()->find(root,"Lagu Pagi")!=null);
        System.out.println(screen(root));
        SongSite.requests.clear();
        find(root,"Lagu Pagi").performClick();
        until(()->SongSite.requests.stream().anyMatch(r->r.contains("/streams/101.wav")));
        System.out.println(SongSite.requests);
        activity.destroy();service.destroy();
    }
}
