/*
 * Callbacks that mirror an Android activity's life and events, one method per activity callback. A
 * plug-in implements them and registers through IActivityListener.addListener to hear about each
 * event, in the activity's order.
 */
package com.sybeto.tts;

import android.content.Intent;
import android.content.res.Configuration;

/** A plug-in's share of the host activity's life, forwarded by SdkMainActivity. */
public interface ActivityInterface {
    void onCreate();
    void onDestroy();
    void onStart();
    void onResume();
    void onStop();
    void onPause();
    void onRestart();
    void onNewIntent(Intent intent);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onWindowFocusChanged(boolean hasFocus);
    void onConfigurationChanged(Configuration newConfig);
    void onBackPressed();
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
