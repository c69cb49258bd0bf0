// Stand-in for Unity's player activity, which the Unity engine supplies in the game's build.
// Here it is a plain Activity, so that SdkMainActivity runs on its Android host without the engine.
package com.midelia.school;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
