/*
 * Checks that SdkMainActivity sets up its window and permissions on start, and forwards each
 * activity event to registered listeners. recorder builds a dynamic proxy for any interface that
 * logs calls instead of acting. The forwarding test registers one such proxy before the activity
 * is created, drives the whole life through Robolectric's controller and direct calls, then
 * removes it and checks the exact sequence of calls. WXLoginTest also uses recorder to stand in
 * for IWXAPI.
 */
package com.midelia.school;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.WindowManager;

import com.sybeto.tts.ActivityInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkMainActivityTest {

    /** An implementation of type that records the name of each call, and its arguments in args. */
    static <T> T recorder(Class<T> type, List<String> names, List<Object[]> args) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, a) -> {
            // Only equals is answered by identity, so list lookups such as contains and remove
            // find this exact proxy; equals is not recorded.
            if (method.getName().equals("equals")) {
                return proxy == a[0];
            }
            names.add(method.getName());
            args.add(a);
            // Boolean methods answer false and all other methods answer null, which serves void
            // methods such as ActivityInterface's.
            return method.getReturnType() == boolean.class ? false : null;
        }));
    }

    @Test
    public void startForcesLandscapeKeepsScreenOnAndAsksForMissingPermissions() {
        // RECORD_AUDIO is granted up front, so the assertion below shows that only the two
        // permissions still missing are requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SdkMainActivity activity = Robolectric.buildActivity(SdkMainActivity.class).setup().get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_APN_SETTINGS},
                request.requestedPermissions);
    }

    @Test
    public void forwardsEveryEventToListenersUntilRemoved() {
        // The listener is added before setup, so the creation events are recorded too.
        ActivityController<SdkMainActivity> controller = Robolectric.buildActivity(SdkMainActivity.class);
        SdkMainActivity activity = controller.get();
        List<String> calls = new ArrayList<>();
        ActivityInterface listener = recorder(ActivityInterface.class, calls, new ArrayList<>());
        activity.addListener(listener);

        // setup gives onCreate, onStart and onResume; after pause and stop, restart gives
        // onRestart, and resume gives onStart then onResume, matching the expected order.
        controller.setup().pause().stop().restart().resume();
        activity.onNewIntent(new Intent());
        activity.onActivityResult(7, 1, null);
        activity.onWindowFocusChanged(true);
        activity.onConfigurationChanged(new Configuration());
        activity.onBackPressed();
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        controller.pause().stop().destroy();
        // After removal, the extra onBackPressed must not be recorded, which is why the expected
        // list ends at onDestroy.
        activity.rmvListener(listener);
        activity.onBackPressed();

        assertEquals(Arrays.asList("onCreate", "onStart", "onResume", "onPause", "onStop", "onRestart",
                "onStart", "onResume", "onNewIntent", "onActivityResult", "onWindowFocusChanged", "onConfigurationChanged",
                "onBackPressed", "onRequestPermissionsResult", "onPause", "onStop", "onDestroy"), calls);
    }
}
