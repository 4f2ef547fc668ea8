/*
 * Stand-in for the WeChat SDK's entry point (the sign-in service cannot be had).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelmsg.SendAuth;

public interface IWXAPI {
    boolean registerApp(String appId);

    /** Whether the WeChat app (com.tencent.mm) is on the device. */
    boolean isWXAppInstalled();

    /** Plays the WeChat app's part: hands an answer to the caller's wxapi.WXEntryActivity. */
    boolean sendReq(SendAuth.Req req);

    /** Reads an answer that sendReq handed on and gives it to the handler; false if there is none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
