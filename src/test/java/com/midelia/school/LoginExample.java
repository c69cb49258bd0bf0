package com.midelia.school;

import com.sybeto.tts.NetworkUtil;
import com.sybeto.tts.WXLogin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wxweb.WeChatWebApi;

/** The start: plays the hosts' part in a login (see README). */
@RunWith(RobolectricTestRunner.class)
public class LoginExample {

    @Test
    public void run() throws Exception {
        WeChatWebApi web = new WeChatWebApi();
        System.setProperty(NetworkUtil.ORIGIN_PROPERTY, web.origin());
        SdkMainActivity activity = Robolectric.buildActivity(SdkMainActivity.class).setup().get();

        WXLogin login = new WXLogin(activity, "GameManager", "OnWXLogin", "OnWXUserInfo");
        login.login();
        // The errCode and code system properties let a run try other answers, such as a refusal;
        // by default the answer is 0 with "example-code".
        WXLoginTest.answer(Integer.getInteger("errCode", 0), System.getProperty("code", "example-code"));
        // Runs the main looper for up to 3 seconds, until two messages arrive or time runs out.
        WXLoginTest.idleUntil(() -> UnityPlayer.received.size() >= 2, 3000);
        if (UnityPlayer.received.isEmpty()) {
            System.out.println("The game received nothing.");
        } else { // like the game, ask for the profile once signed in
            login.getUserInfo();
            WXLoginTest.idleUntil(() -> UnityPlayer.received.size() >= 3, 3000);
        }
        web.stop();
    }
}
