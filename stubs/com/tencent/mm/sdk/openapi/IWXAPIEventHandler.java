/*
 * Stand-in for the WeChat SDK's callback: the app's wxapi.WXEntryActivity gets the sign-in answer.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendAuth;

public interface IWXAPIEventHandler {
    /**
     * Takes SendAuth.Resp and has no onReq, where the SDK's handler has onReq and onResp taking
     * BaseResp.
     */
    void onResp(SendAuth.Resp resp);
}
