/*
 * Stand-in for the WeChat SDK's factory (the sign-in service cannot be had). Where the WeChat app is
 * installed, a sign-in request is answered at once with a fresh code, the way that app would answer:
 * through the caller's <package>.wxapi.WXEntryActivity.
 */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

public final class WXAPIFactory {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String EXTRA_CODE = "wx_auth_code";
    private static final String EXTRA_STATE = "wx_auth_state";
    private static final String EXTRA_ERR = "wx_auth_err";

    private WXAPIFactory() {
    }

    /**
     * The stub never uses appId or checkSignature.
     */
    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                // The stub ignores the id, always answers true and registers nothing with the
                // WeChat app.
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendReq(SendAuth.Req req) {
                if (!isWXAppInstalled()) {
                    return false;
                }
                // The code is a random UUID without dashes, made here instead of by the WeChat
                // app.
                Intent answer = new Intent()
                        .setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity")
                        .putExtra(EXTRA_CODE, UUID.randomUUID().toString().replace("-", ""))
                        .putExtra(EXTRA_STATE, req.state)
                        .putExtra(EXTRA_ERR, SendAuth.Resp.ERR_OK);
                if (!(context instanceof Activity)) {
                    answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_CODE)) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.code = intent.getStringExtra(EXTRA_CODE);
                resp.state = intent.getStringExtra(EXTRA_STATE);
                resp.errCode = intent.getIntExtra(EXTRA_ERR, SendAuth.Resp.ERR_OK);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
