package com.midelia.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.midelia.school.wxapi.WXEntryActivity;
import com.sybeto.tts.NetworkUtil;
import com.sybeto.tts.WXLogin;
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import wxweb.WeChatWebApi;

@RunWith(RobolectricTestRunner.class)
public class WXLoginTest {

    /**
     * UnityPlayer.received is static and outlives each test, so setUp clears it before every test.
     */
    private final List<String[]> game = UnityPlayer.received;
    private WeChatWebApi web;
    private SdkMainActivity host;
    private WXLogin login;

    /** Runs the main looper, where WXLogin's handler gets the web API's answers, until done or the time is up. */
    static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // Polls every 10 ms; the network replies come from worker threads, so the looper must be
        // idled repeatedly until their messages have been posted.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
    }

    /** WeChat's answer to the login request, handed to WXEntryActivity as the SDK would. */
    static WXEntryActivity answer(int errCode, String code) {
        // setup runs the entry activity's creation first, as the system would before a response
        // reaches it.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        entry.onResp(resp);
        return entry;
    }

    @Before
    public void setUp() throws Exception {
        web = new WeChatWebApi();
        // Set before WXLogin is built, so that every request made in the test goes to this server.
        System.setProperty(NetworkUtil.ORIGIN_PROPERTY, web.origin());
        game.clear();
        host = Robolectric.buildActivity(SdkMainActivity.class).setup().get();
        login = new WXLogin(host, "GameManager", "OnLogin", "OnUserInfo");
    }

    @After
    public void tearDown() {
        web.stop();
    }

    @Test
    public void setupRegistersWithHostAndLoginSendsAuthRequest() {
        assertNotNull(WXLogin.api);
        // Building the WXLogin must have registered it with the host.
        assertTrue(host.listeners.contains(login));
        List<String> calls = new ArrayList<>();
        List<Object[]> args = new ArrayList<>();
        // Swapping the static api for a recorder lets the test see the request without a WeChat
        // app; the auth request is the only call login is expected to make.
        WXLogin.api = SdkMainActivityTest.recorder(IWXAPI.class, calls, args);

        login.login();

        assertEquals("[sendReq]", calls.toString());
        SendAuth.Req req = (SendAuth.Req) args.get(0)[0];
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("wechat_sdk_gbfish", req.state);
    }

    @Test
    public void okAnswerSendsOpenIdThenProfileToGame() throws Exception {
        // The entry activity is expected to finish itself right after handing on the answer.
        assertTrue(answer(ErrCode.ERR_OK, "code-1").isFinishing());
        idleUntil(() -> game.size() == 2, 5000);

        String openid = WeChatWebApi.openIdFor("code-1");
        assertEquals("GameManager OnLogin " + openid, String.join(" ", game.get(0)));
        assertEquals("OnUserInfo", game.get(1)[1]);
        assertEquals(openid, new JSONObject(game.get(1)[2]).getString("openid"));
    }

    @Test
    public void lapsedTokenIsRefreshedBeforeOpenIdAndProfileReachGame() throws Exception {
        String openid = WeChatWebApi.openIdFor("code-2");
        answer(ErrCode.ERR_OK, "code-2");
        // Waits up to 5 seconds for the first web call (the code exchange), so that the token it
        // issues exists before being made to lapse.
        for (int i = 0; i < 500 && web.calls.get() == 0; i++) {
            Thread.sleep(10);
        }
        // Removing the user's access tokens makes the next auth check fail, which should drive a
        // refresh; that gives 4 calls in all.
        web.expireTokens(openid);
        idleUntil(() -> game.size() == 2, 5000);

        assertEquals(4, web.calls.get()); // access_token, auth, refresh_token, userinfo
        assertEquals(openid, game.get(0)[2]);
        assertEquals(openid, new JSONObject(game.get(1)[2]).getString("openid"));
    }

    @Test
    public void refusalsAndAnswersWithoutTokensSendNothing() throws Exception {
        // Answers other than ERR_OK must cause no web calls; the 300 ms wait gives any stray
        // request time to arrive.
        answer(ErrCode.ERR_USER_CANCEL, null);
        answer(ErrCode.ERR_AUTH_DENIED, null);
        answer(ErrCode.ERR_COMM, null);
        idleUntil(() -> web.calls.get() > 0, 300);
        assertEquals(0, web.calls.get());

        answer(ErrCode.ERR_OK, "code-3");
        idleUntil(() -> game.size() == 2, 5000);
        answer(ErrCode.ERR_OK, "code-3"); // a used code: the answer has an errcode and no tokens
        idleUntil(() -> !ShadowLog.getLogsForTag("WXUserInfoActivity").isEmpty(), 5000);
        assertEquals(1, ShadowLog.getLogsForTag("WXUserInfoActivity").size());
        assertEquals(2, game.size());
    }

    @Test
    public void profileOnDemandGoesToUserInfoCallbackWhenOneIsGiven() throws Exception {
        answer(ErrCode.ERR_OK, "code-4");
        idleUntil(() -> game.size() == 2, 5000);

        login.getUserInfo();
        idleUntil(() -> game.size() == 3, 5000);
        // The profile asked for on demand must match the one sent after sign-in, word for word.
        assertEquals(String.join(" ", game.get(1)), String.join(" ", game.get(2)));

        // With an empty user-info callback the request is still made, as the fifth call, but the
        // game must get no message.
        new WXLogin(host, "GameManager", "OnLogin", "").getUserInfo();
        idleUntil(() -> web.calls.get() == 5, 5000);
        // Always runs the full 300 ms, giving a late message time to arrive before the count is
        // checked.
        idleUntil(() -> false, 300);
        assertEquals(3, game.size());
    }
}
