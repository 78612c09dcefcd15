/*
 * Turns incoming push data messages into article or reading notifications that open the main
 * activity. onMessageReceived drops a message unless the "notify" preference is on, post
 * permission is held on Android 13 and later, the type and content id are valid, and any URL
 * passes Website.trusted. Only then does it call channels and post.
 */
package com.calvilio.music;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Displays article or reading notifications whose links point at trusted hosts. */
public class ContentMessagingService extends FirebaseMessagingService {
    /**
     * Does nothing below Android 8, where channels do not exist. On newer versions, creating the
     * same "content" channel again is allowed, so this runs before every post.
     */
    public static void channels(Context context){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationChannel channel=new NotificationChannel("content","Artikel & pembacaan",NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Artikel dan bacaan baharu daripada Calvilio Music");
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override public void onMessageReceived(RemoteMessage remote){
        // The preference defaults to false, so notifications stay off until true is stored under
        // "notify".
        if(!getSharedPreferences("music",MODE_PRIVATE).getBoolean("notify",false))return;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)return;
        Map<String,String> data=remote.getData();
        String type=data.get("type"),id=data.get("content_id");
        // Only the two types are accepted, and a missing id or one longer than 200 characters
        // drops the message.
        if((!"article".equals(type)&&!"reading".equals(type))||id==null||id.length()>200)return;
        // A missing or empty URL is allowed and passed on as is; any other URL must be https on
        // one of the two trusted hosts.
        String url=data.get("url");if(url!=null&&!url.isEmpty()&&!Website.trusted(url))return;
        channels(this);
        Intent open=new Intent(this,MainActivity.class).putExtra("type",type).putExtra("content_id",id).putExtra("url",url).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The same type and id give the same tag, so a repeated message replaces its earlier
        // notification. Used as the request code, the tag also makes FLAG_UPDATE_CURRENT refresh
        // the matching PendingIntent's extras.
        int tag=(type+':'+id).hashCode();
        PendingIntent pending=PendingIntent.getActivity(this,tag,open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        // A sample size of 4 decodes the logo at a quarter of its width and height, one sixteenth
        // of the pixels.
        BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=4;
        Notification notification=new NotificationCompat.Builder(this,"content")
                .setSmallIcon(R.drawable.ic_music)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.calvilio_music_logo,options))
                .setContentTitle("article".equals(type)?"Artikel baharu · Calvilio Music":"Bacaan baharu · Calvilio Music")
                .setContentText(data.get("title"))
                .setContentIntent(pending).setAutoCancel(true).setOnlyAlertOnce(true).build();
        getSystemService(NotificationManager.class).notify(tag,notification);
    }
}
