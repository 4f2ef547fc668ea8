package com.beldarex.loveeditor.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.beldarex.loveeditor.ui.pro2.Pro2Presenter;

/**
 * Receives the WeChat app's pay result and passes it on to the purchase screen's receiver
 * (Pro2Presenter.regReceiver), inside this app only.
 */
public class WXPayEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forwards every extra of the incoming intent unchanged; setPackage limits delivery to
        // this app.
        sendBroadcast(new Intent(Pro2Presenter.ACTION_PAY_RESULT).setPackage(getPackageName()).putExtras(getIntent()));
        finish();
    }
}
