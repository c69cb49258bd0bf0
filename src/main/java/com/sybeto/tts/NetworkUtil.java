/*
 * Runs HTTP GETs for WeChat's web API on a new thread each, and hands each body back to the
 * caller's Handler as a Message. When the ORIGIN_PROPERTY system property is set, each request
 * goes to that origin instead, so tests can reach a local server. isNullOrEmpty is a separate
 * string check.
 */
package com.sybeto.tts;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class NetworkUtil {

    private static final String TAG = "NetworkUtil";
    private static final String WX_ORIGIN = "https://api.weixin.qq.com";
    /** When set, replaces WX_ORIGIN, to reach a WeChat web API on this machine. */
    public static final String ORIGIN_PROPERTY = "wx.api.origin";

    /** GETs url off the main thread; handler gets a message with this what and the body as "result". */
    public static void sendWxAPI(final Handler handler, final String url, final int what) {
        String origin = System.getProperty(ORIGIN_PROPERTY);
        final String target = origin == null ? url : url.replace(WX_ORIGIN, origin);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
                    try (InputStream in = connection.getInputStream(); Scanner body = new Scanner(in, "UTF-8")) {
                        Bundle data = new Bundle();
                        // The "\A" delimiter matches only at the start of input, so the single
                        // token is the whole body; an empty body has no token and gives "".
                        data.putString("result", body.useDelimiter("\\A").hasNext() ? body.next() : "");
                        // The message is delivered on the handler's own looper thread, not this
                        // worker thread, so the caller reads "result" there.
                        Message msg = handler.obtainMessage(what);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    // On failure only a log line is written and no message is sent, so the handler
                    // hears nothing for this request.
                    Log.e(TAG, "GET " + target + " failed", e);
                }
            }
        }).start();
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
