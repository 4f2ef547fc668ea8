package com.beldarex.loveeditor.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Receives the WeChat sign-in answer and hands its code to MyActivity through the login broadcast,
 * sent to this app only.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true).handleIntent(getIntent(), this);
        // handleIntent delivers the answer to onResp before it returns, so the activity can close
        // at once.
        finish();
    }

    @Override
    public void onResp(SendAuth.Resp resp) {
        // Cancelled or denied sign-ins send nothing, so the receiver hears only successes.
        if (resp.errCode != SendAuth.Resp.ERR_OK)
            return;
        Intent intent = new Intent("com.aijianji.clip.we_chat_login.SUCCESS");
        intent.putExtra("wc_code", resp.code);
        // setPackage keeps the broadcast, and the code in it, inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
