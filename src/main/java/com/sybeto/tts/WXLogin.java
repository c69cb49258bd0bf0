/*
 * Drives WeChat OAuth login for a Unity game. login sends an authorization request, and
 * WXEntryActivity passes the reply to loginResp. loginResp swaps the code for tokens, then
 * MyHandler chains the follow-up HTTP calls: it verifies the token, refreshes it if invalid, and
 * fetches the user profile. Results go to Unity through UnitySendMessage, using a receiver object
 * and method names given to the constructor. All session state is static, so the latest
 * constructed instance sets the API, the handler and the callback targets for every caller.
 */
package com.sybeto.tts;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class WXLogin implements ActivityInterface {

    /**
     * Sent in the code-for-token and refresh request URLs.
     */
    public static final String AppID = "YOUR_WECHAT_APP_ID";
    public static final String AppSecret = "YOUR_WECHAT_APP_SECRET";


    public static final int PERMISSIONS_REQUEST_STORAGE = 1;
    private final int REQ_TTS_STATUS_CHECK = 1000;

    private static String TAG = "WXUserInfoActivity";
    private Activity m_activity;

    /**
     * Both are assigned only in the constructor. loginResp and WXEntryActivity use them directly,
     * so both need an instance to exist first.
     */
    public static IWXAPI api;
    public static Handler handler;

    /**
     * Unity GameObject name and method names passed to UnitySendMessage. A later constructor call
     * overwrites them.
     */
    private static String m_msgReceiver;
    private static String m_loginCallback;
    private static String m_userInfoCallback;

    /**
     * Written from the token and refresh responses, in cases 1 and 3, and read by every later
     * request URL.
     */
    private static String openId;
    private static String accessToken;
    private static String refreshToken;
    private static String scope;

    public WXLogin(Activity activity, String msgReceiver, String loginCallback, String userInfoCallback) {
        m_activity = activity;
        m_msgReceiver = msgReceiver;
        m_loginCallback = loginCallback;
        m_userInfoCallback = userInfoCallback;

        // The handler is built with the no-argument constructor, so MyHandler runs on the looper
        // of the thread that calls this constructor.
        api = WXAPIFactory.createWXAPI(m_activity, AppID, true);
        api.registerApp(AppID);
        handler = new MyHandler();

        // Register for activity lifecycle callbacks when the host activity supports it
        try {
            ((IActivityListener) m_activity).addListener(this);
        }
        catch (Exception e){

        }
    }

    public void login() {
        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo asks for permission to read the user's profile, which the later userinfo
        // call needs.
        req.scope = "snsapi_userinfo"; // 应用授权作用域，如获取用户个人信息则填写snsapi_userinfo
        req.state = "wechat_sdk_gbfish";
        api.sendReq(req);
    }


    /**
     * Before any login has finished, accessToken and openId are null, and String.format writes
     * them as the text null.
     */
    public void getUserInfo() {
        final String url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", accessToken, openId);
        NetworkUtil.sendWxAPI(handler, url, 4);
    }


    /**
     * Called from WXEntryActivity.onResp. Denial, cancel and unknown codes are only printed. Only
     * ERR_OK starts the token exchange, whose reply comes back to MyHandler case 1.
     */
    public static void loginResp(BaseResp resp) {
        switch (resp.errCode){
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                System.out.println("用户拒绝授权"+resp.openId);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                System.out.println("用户取消");
                break;
            case BaseResp.ErrCode.ERR_OK:
                System.out.println("用户同意");
                SendAuth.Resp authResp = (SendAuth.Resp) resp;
                String code = authResp.code;
                final String url = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code", AppID, AppSecret, code);
                NetworkUtil.sendWxAPI(handler, url, 1);
                break;
            default:
                System.out.println("未知错误");
                break;
        }
    }


    /**
     * The last argument to sendWxAPI matches the case that handles its reply. For example, 1
     * stores tokens and then sends 2. Case 2 with errcode 0 notifies Unity and sends 4; otherwise
     * it sends 3. Case 3 stores refreshed tokens, notifies Unity and sends 4. Case 4 delivers the
     * profile.
     */
    private static class MyHandler extends Handler {
        public void handleMessage(Message msg) {
            final Bundle data = msg.getData();
            JSONObject jsonObject = null;
            try {
                switch (msg.what) {
                    case 1: {
                        jsonObject = new JSONObject(data.getString("result"));
                        // getString throws JSONException when a key is missing, for example in an
                        // error reply. The catch at the bottom then logs it and the chain stops.
                        openId = jsonObject.getString("openid");
                        accessToken = jsonObject.getString("access_token");
                        refreshToken = jsonObject.getString("refresh_token");
                        scope = jsonObject.getString("scope");
                        if (null == accessToken || null == openId) {
                            Log.e(TAG, "请先获取code");
                            return;
                        }
                        final String url = String.format("https://api.weixin.qq.com/sns/auth?access_token=%s&openid=%s", accessToken, openId);
                        NetworkUtil.sendWxAPI(handler, url, 2);
                        break;
                    }
                    case 2: {
                        jsonObject = new JSONObject(data.getString("result"));
                        final int result = jsonObject.getInt("errcode");
                        if (result == 0) {
                            UnityPlayer.UnitySendMessage(m_msgReceiver, m_loginCallback, openId);
                            final String url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", accessToken, openId);
                            NetworkUtil.sendWxAPI(handler, url, 4);
                        } else {
                            final String url = String.format("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s", AppID, refreshToken);
                            NetworkUtil.sendWxAPI(handler, url, 3);
                        }
                        break;
                    }
                    case 3: {
                        jsonObject = new JSONObject(data.getString("result"));
                        openId = jsonObject.getString("openid");
                        accessToken = jsonObject.getString("access_token");
                        refreshToken = jsonObject.getString("refresh_token");
                        scope = jsonObject.getString("scope");
                        UnityPlayer.UnitySendMessage(m_msgReceiver, m_loginCallback, openId);
                        final String url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", accessToken, openId);
                        NetworkUtil.sendWxAPI(handler, url, 4);
                        break;
                    }
                    case 4: {
                        // Profile JSON is forwarded only when a user-info callback name was given.
                        // Otherwise the reply is dropped.
                        if (!NetworkUtil.isNullOrEmpty(m_userInfoCallback)) {
                            jsonObject = new JSONObject(data.getString("result"));
                            UnityPlayer.UnitySendMessage(m_msgReceiver, m_userInfoCallback, jsonObject.toString());
                        }
                        break;
                    }
                    default:
                        break;
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }


    /**
     * All lifecycle hooks here are empty; registering with the host activity only lets it hold
     * this object.
     */
    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onBackPressed() {

    }

    /**
     * Receives forwarded results, including request code 1 from SdkMainActivity, which equals
     * PERMISSIONS_REQUEST_STORAGE, but does nothing with them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
