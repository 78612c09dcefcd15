package com.calvilio.music;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The main screen: the site's songs, playback through PlaybackService, links, opened content and updates. */
public class MainActivity extends Activity {
    private final Handler main=new Handler(Looper.getMainLooper());
    private final ExecutorService worker=Executors.newSingleThreadExecutor();
    private LinearLayout songs;private TextView status,content,update;private Button updateAction;private Switch karaoke;
    private AppUpdater updater;private ListenableFuture<MediaController> controller;
    // The chosen song as {id, lang, title}; waiting is set while it waits for the controller.
    private String[] current;private boolean waiting;private String updateState="",copied;
    private final Runnable poll=new Runnable(){@Override public void run(){
        if(!"downloading".equals(updateState))return;updater.poll();main.postDelayed(this,1_000);}};

    @Override protected void onCreate(Bundle saved){
        super.onCreate(saved);
        ContentMessagingService.channels(this);
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);
        status=add(root,new TextView(this));update=add(root,new TextView(this));updateAction=add(root,new Button(this));
        karaoke=add(root,new Switch(this));karaoke.setText("Karaoke");
        Switch notify=add(root,new Switch(this));notify.setText("Notifikasi artikel & bacaan");
        notify.setChecked(getSharedPreferences("music",MODE_PRIVATE).getBoolean("notify",false));
        notify.setOnCheckedChangeListener((view,on)->{getSharedPreferences("music",MODE_PRIVATE).edit().putBoolean("notify",on).apply();
            if(on&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},1);});
        button(root,"Hentikan",view->stop());button(root,"Kongsi",view->share());
        content=add(root,new TextView(this));songs=add(root,new LinearLayout(this));songs.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll=new ScrollView(this);scroll.addView(root);setContentView(scroll);
        updater=new AppUpdater(this,this::showUpdate);updater.show();
        controller=new MediaController.Builder(this,new SessionToken(this,new ComponentName(this,PlaybackService.class))).buildAsync();
        controller.addListener(()->{MediaController player=connected();if(player==null)return;
            player.addListener(new Player.Listener(){@Override public void onPlayerError(PlaybackException error){
                status.setText(error.getCause()!=null?error.getCause().getMessage():error.getMessage());}});
            if(waiting)play(current[0],current[1],current[2]);},main::post);
        worker.execute(()->{try{JSONArray list=Website.array(Website.get(Website.HOME),"songs");main.post(()->showSongs(list));}
            catch(Exception error){main.post(()->status.setText(error.getMessage()));}});
        open(getIntent());
    }

    private <T extends View> T add(LinearLayout parent,T view){parent.addView(view);return view;}

    private void button(LinearLayout parent,String label,View.OnClickListener click){Button button=add(parent,new Button(this));button.setText(label);button.setOnClickListener(click);}

    private void showSongs(JSONArray list){
        for(int i=0;i<list.length();i++){JSONObject song=list.optJSONObject(i);if(song==null)continue;
            String id=song.optString("id"),lang=song.optString("lang"),title=song.optString("title");
            button(songs,title,view->play(id,lang,title));}
    }

    private MediaController connected(){try{return controller.isDone()?controller.get():null;}catch(Exception error){return null;}}

    private void play(String id,String lang,String title){
        current=new String[]{id,lang,title};MediaController player=connected();waiting=player==null;if(waiting)return;
        player.setMediaItem(new MediaItem.Builder().setMediaId(id).setUri(Website.absolute("__app_track/"+id)+(karaoke.isChecked()?"?mode=karaoke":""))
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(title).build()).build());
        player.prepare();player.play();status.setText(title==null?"":title);
    }

    private void stop(){startService(new Intent(this,PlaybackService.class).setAction(PlaybackService.CLOSE));current=null;waiting=false;status.setText("");}

    private void share(){
        if(current==null)return;
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT,ShareLinks.web(current[0],current[1],current[2])),"Kongsi lagu"));
    }

    // A song deep link plays that song; a notification's extras open its page's text.
    private void open(Intent intent){
        String[] song=intent.getData()==null?null:ShareLinks.song(intent.getDataString());
        if(song!=null)play(song[0],song[1],null);
        String url=intent.getStringExtra("url");
        if(intent.getStringExtra("content_id")==null||url==null||url.isEmpty())return;
        worker.execute(()->{try{String text=Website.plain(Website.get(url));main.post(()->content.setText(text));}
            catch(Exception error){main.post(()->content.setText(error.getMessage()));}});
    }

    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);open(intent);}

    @Override protected void onResume(){super.onResume();updater.checkOnReturn();}

    // A song link copied to the clipboard opens once, when the app comes to the front.
    @Override public void onWindowFocusChanged(boolean focus){
        super.onWindowFocusChanged(focus);
        ClipData clip=focus?getSystemService(ClipboardManager.class).getPrimaryClip():null;
        CharSequence text=clip==null||clip.getItemCount()==0?null:clip.getItemAt(0).getText();
        if(text==null||text.toString().equals(copied))return;
        copied=text.toString();String[] song=ShareLinks.copiedSong(copied);
        if(song!=null)play(song[0],song[1],null);
    }

    private void showUpdate(JSONObject state){
        String value=state.optString("state"),text=state.optString("message");
        if(state.has("version"))text+=(text.isEmpty()?"":"\n")+"Music "+state.optString("version")+" · "+Formatter.formatShortFileSize(this,state.optLong("sizeBytes"));
        if("downloading".equals(value))text+=" · "+state.optInt("progress")+"%";
        update.setText(text);
        if("downloading".equals(value)&&!"downloading".equals(updateState)){main.removeCallbacks(poll);main.postDelayed(poll,1_000);}
        updateState=value;
        String action="hidden".equals(value)?"Check for updates":"available".equals(value)||"error".equals(value)?"Download"
                :"ready".equals(value)||"permission".equals(value)?"Install":"success".equals(value)||"current".equals(value)||"checkError".equals(value)?"Dismiss":null;
        updateAction.setVisibility(action==null?View.GONE:View.VISIBLE);updateAction.setText(action);
        updateAction.setOnClickListener(view->{if("Check for updates".equals(action))updater.check(true);else if("Download".equals(action))updater.download();
            else if("Install".equals(action))updater.install();else updater.dismiss();});
    }

    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);updater.returned(request);}

    @Override protected void onDestroy(){
        main.removeCallbacks(poll);updater.close();MediaController.releaseFuture(controller);worker.shutdownNow();super.onDestroy();
    }
}
