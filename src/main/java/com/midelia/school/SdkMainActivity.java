/*
 * Hosts the Unity player, locks the screen to landscape and keeps it on, and asks at startup for
 * any of three permissions not yet granted. Every lifecycle, intent, result, focus, configuration,
 * back-key and permission callback is passed on to each registered ActivityInterface. On the way
 * up (create, start, resume, restart) super runs before the listeners. On the way down (pause,
 * stop, destroy) the listeners run before super. Objects such as WXLogin register themselves
 * through addListener.
 */
package com.midelia.school;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;

import com.sybeto.tts.ActivityInterface;
import com.sybeto.tts.IActivityListener;

import java.util.ArrayList;
import java.util.List;

public class SdkMainActivity extends UnityPlayerActivity implements IActivityListener {

    /**
     * Created during class initialization with the no-argument constructor, so it posts to the
     * looper of whichever thread first loads this class.
     */
    public static Handler hd = new Handler();




    /**
     * A plain ArrayList that the callbacks iterate directly, so adding or removing a listener from
     * inside a callback throws ConcurrentModificationException. Duplicates are kept, and
     * rmvListener removes one occurrence at a time.
     */
    List<ActivityInterface> listeners = new ArrayList<ActivityInterface>();

    public void addListener(ActivityInterface l){
        listeners.add(l);
    }

    public void rmvListener(ActivityInterface l){
        listeners.remove(l);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // 强制横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        parseManifests();

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Only listeners registered before this point receive onCreate; one added later first
        // hears from onStart.
        for (ActivityInterface l : listeners) {
            l.onCreate();
        }

        // Only entries whose check is not PERMISSION_GRANTED are requested, so the prompt lists
        // just what is still missing.
        String[] permissionArray = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_APN_SETTINGS,
                Manifest.permission.RECORD_AUDIO
        };
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissionArray) {
            if (ContextCompat.checkSelfPermission(this, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        // Request code 1 comes back through onRequestPermissionsResult, which forwards it to the
        // listeners.
        ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1);
    }

    @Override
    protected void onDestroy() {
        for (ActivityInterface l : listeners) {
            l.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (ActivityInterface l : listeners) {
            l.onStart();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        for (ActivityInterface l : listeners) {
            l.onResume();
        }
    }

    @Override
    protected void onStop() {
        for (ActivityInterface l : listeners) {
            l.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        for (ActivityInterface l : listeners) {
            l.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (ActivityInterface l : listeners) {
            l.onRestart();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (ActivityInterface l : listeners) {
            l.onNewIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityInterface l : listeners) {
            l.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        for (ActivityInterface l : listeners) {
            l.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (ActivityInterface l : listeners) {
            l.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default back handling does not run and the activity stays
        // open unless a listener acts.
        for (ActivityInterface l : listeners) {
            l.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results go only to the listeners; super is not called.
        for (ActivityInterface l : listeners) {
            l.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Reads this package's manifest metadata bundle. Any exception is printed and swallowed, so
     * startup continues.
     */
    private void parseManifests() {
        String packageName = this.getApplicationContext().getPackageName();
        ApplicationInfo appInfo = null;
        try {
            appInfo = this.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
