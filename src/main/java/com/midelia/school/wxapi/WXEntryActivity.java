/*
 * Receives replies from WeChat. onCreate hands its intent to the shared WXLogin.api, which calls
 * onResp, and the reply goes to WXLogin.loginResp. WXLogin must already have been constructed,
 * because api is set only there.
 */
package com.midelia.school.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.sybeto.tts.WXLogin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPermission();
        // IWXAPI 是第三方app和微信通信的openapi接口
        WXLogin.api.handleIntent(getIntent(), this);
    }

    //app发送消息给微信，处理返回消息的回调
    @Override
    public void onResp(BaseResp resp) {
        WXLogin.loginResp(resp);
        // The screen closes after every reply, whatever its error code.
        finish();
    }

    private void checkPermission(){
    }

    //微信发送请求到app时的回调
    //如果用不到则不作处理
    @Override
    public void onReq(BaseReq baseReq) {

    }
}
