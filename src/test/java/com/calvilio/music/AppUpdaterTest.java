package com.calvilio.music;

import static com.calvilio.music.Start.find;
import static com.calvilio.music.Start.text;
import static com.calvilio.music.Start.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;

import songsite.SongSite;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    private final Application app=RuntimeEnvironment.getApplication();
    private final PackageManager packages=app.getPackageManager();
    private ServiceController<PlaybackService> playback;private ActivityController<MainActivity> activity;private View screen;

    @Before public void start()throws Exception{SongSite.start();playback=Start.playbackService();SongSite.requests.clear();}
    @After public void stop(){activity.destroy();playback.destroy();}

    private void launch(){activity=Robolectric.buildActivity(MainActivity.class).setup();screen=activity.get().getWindow().getDecorView();}
    private void click(String label){until(()->find(screen,label)!=null&&find(screen,label).isShown());find(screen,label).performClick();}
    private void shows(String message){until(()->text(screen).contains(message));}
    private PackageInfo installed(){return shadowOf(packages).getInternalMutablePackageInfo(app.getPackageName());}

    // The device's part: DownloadManager fetches the enqueued address into its destination and reports it done.
    private File finishDownload(boolean altered)throws Exception{
        ShadowDownloadManager.ShadowRequest request=shadowOf(shadowOf(app.getSystemService(DownloadManager.class))
                .getRequest(app.getSharedPreferences("music_updates",0).getLong("downloadId",0)));
        assertEquals(UpdatePolicy.DOWNLOAD,request.getUri().toString());
        byte[] apk;try(InputStream in=new URL(request.getUri().toString()).openStream()){apk=in.readAllBytes();}
        if(altered)apk[apk.length-1]^=1;
        File file=new File(request.getDestination().getPath());Files.write(file.toPath(),apk);
        request.setBytesSoFar(apk.length);request.setTotalSize(apk.length);request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return file;
    }

    // The device's part: the APK's signing certificate, which Robolectric can't read from the archive.
    private static SigningInfo signer(File apk)throws Exception{
        try(JarFile jar=new JarFile(apk)){JarEntry entry=jar.getJarEntry("AndroidManifest.xml");
            try(InputStream in=jar.getInputStream(entry)){in.readAllBytes();}
            SigningInfo signing=new SigningInfo();
            shadowOf(signing).setSignatures(new Signature[]{new Signature(entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0).getEncoded())});
            return signing;}
    }

    private void verifyAs(File apk,SigningInfo installedSigner)throws Exception{
        PackageInfo archive=packages.getPackageArchiveInfo(apk.getPath(),0);archive.signingInfo=signer(apk);
        shadowOf(packages).setPackageArchiveInfo(new File(app.getCacheDir(),"updates/music-update.apk").getPath(),archive);
        installed().signingInfo=installedSigner;
    }

    @Test public void downloadsVerifiesInstallsAndReportsSuccess()throws Exception{
        launch();shows("Music 0.3.12 · 8.5 kB");click("Download");
        File apk=finishDownload(false);verifyAs(apk,signer(apk));
        shows("Ready to install");click("Install");
        shows("Allow Music to install updates, then return here.");
        Intent settings=shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,settings.getAction());
        shadowOf(activity.get()).receiveResult(settings,Activity.RESULT_OK,null);
        shows("Ready to install");
        shadowOf(packages).setCanRequestPackageInstalls(true);click("Install");
        shows("Confirm installation in Android");
        Intent installer=shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE,installer.getAction());
        assertEquals("content://com.calvilio.music.updates/updates/music-update.apk",installer.getData().toString());
        shadowOf(activity.get()).receiveResult(installer,Activity.RESULT_CANCELED,null);
        shows("Ready to install");
        // The new version is installed and starts.
        activity.destroy();installed().setLongVersionCode(2);launch();
        shows("Updated successfully ✓");click("Dismiss");click("Check for updates");
    }

    @Test public void verificationRejectsAlteredApkAndOtherSigner()throws Exception{
        launch();click("Download");finishDownload(true);
        shows("APK SHA-256 does not match the published release. Ask the publisher to check the APK and hash.");
        click("Download");File apk=finishDownload(false);verifyAs(apk,new SigningInfo());
        shows("APK signing certificate differs from installed Music. The publisher must use the same signing key.");
    }

    @Test public void manualCheckWithNothingNewerIsUpToDate(){
        installed().setLongVersionCode(2);launch();
        // The automatic check on return finds nothing newer and stays silent; a manual one says so.
        until(()->SongSite.requests.stream().anyMatch(request->request.contains("api=latest")));
        for(int i=0;i<5;i++)Start.step();
        click("Check for updates");shows("You’re up to date");
        click("Dismiss");click("Check for updates");
    }
}
