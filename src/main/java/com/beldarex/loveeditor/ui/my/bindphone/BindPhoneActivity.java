/*
 * Lets the user bind a phone number: type a number, request an SMS code, type the code and
 * confirm. Clicks read and trim both fields and pass them to BindPhonePresenter, which checks the
 * input, calls the server and answers through the BindPhoneView callbacks below. A successful bind
 * finishes with RESULT_OK and the number under the bind_phone extra. The toolbar back button
 * finishes with RESULT_CANCELED.
 */
package com.beldarex.loveeditor.ui.my.bindphone;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.beldarex.loveeditor.R;
import com.beldarex.loveeditor.mvp.BaseActivity;
import com.beldarex.loveeditor.rx.BaseTransformer;
import com.beldarex.loveeditor.rx.SimpleObserver;
import com.beldarex.loveeditor.view.MediaToolBar;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

public class BindPhoneActivity extends BaseActivity<BindPhonePresenter> implements BindPhoneView, View.OnClickListener {

    private MediaToolBar mediaToolBar;
    private EditText etPhone;
    private EditText etCode;
    private TextView tvGetCode;
    private TextView tvBind;
    /**
     * Each click sets this before calling the presenter, and onBindSucc reads it back, so the
     * result carries the number the bind request was made with.
     */
    private String cellPhoneNum;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_bind_phone;
    }

    @Override
    protected void initView() {
        mediaToolBar = findViewById(R.id.mediaToolBar);
        etPhone = findViewById(R.id.et_phone);
        etCode = findViewById(R.id.et_code);
        tvGetCode = findViewById(R.id.tv_verify_code);
        tvBind = findViewById(R.id.tv_bind);
    }

    @Override
    protected void setListener() {
        tvGetCode.setOnClickListener(this);
        tvBind.setOnClickListener(this);
        mediaToolBar.setOnToolbarClickListener(new MediaToolBar.OnToolbarClickListener() {
            @Override
            public void onToolbarClick(int index, int extra) {
                // Only index 0 is handled; any other toolbar index is ignored.
                if (index == 0) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }
        });
    }

    @Override
    protected BindPhonePresenter getPresenter() {
        // The presenter gets this activity's rxSwitcher, so its requests and the countdown here
        // are composed with the same switcher.
        return new BindPhonePresenter(this, rxSwitcher);
    }

    @Override
    public void onClick(View view) {
        // Both branches overwrite cellPhoneNum from the current field text. Checking is left to
        // the presenter, which answers with onPhoneInputFailed or onCodeInputFailed.
        switch (view.getId()) {
            case R.id.tv_bind:
                cellPhoneNum = etPhone.getText().toString().trim();
                String smsCode = etCode.getText().toString().trim();
                presenter.bind(cellPhoneNum, smsCode);
                break;
            case R.id.tv_verify_code:
                cellPhoneNum = etPhone.getText().toString().trim();
                presenter.getVerifyCode(cellPhoneNum);
                break;
        }
    }

    @Override
    public void onPhoneInputFailed() {
        Toast.makeText(this, "输入的电话号码有误", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCodeInputFailed() {
        Toast.makeText(this, "验证码输入有误", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onVerifyCodeSend() {
        // Countdown for the resend button: interval emits 0, 1, 2... each second, so the text
        // shows 60 down to 0 over 61 ticks. The button is off from the start, before the first tick.
        tvGetCode.setEnabled(false);
        Observable.interval(1, TimeUnit.SECONDS)
                .compose(BaseTransformer.io2ui())
                .compose(rxSwitcher.injectSwitcher())
                .subscribe(new SimpleObserver<Long>() {
                    @Override
                    public void onNext(Long count) {
                        long seconds = 60 - count;
                        if (seconds >= 0) {
                            tvGetCode.setEnabled(false);
                            tvGetCode.setText(String.valueOf(seconds));
                        }else {
                            // At count 61 seconds is -1, so the button and its label are restored
                            // and rxSwitcher.turnOff() is called. That is the only call in this
                            // chain that asks the switcher to end it, since the interval itself
                            // never completes.
                            tvGetCode.setEnabled(true);
                            tvGetCode.setText("获取验证码");
                            rxSwitcher.turnOff();
                        }
                    }
                });
    }

    @Override
    public void onVerifyCodeSendFailed() {
        Toast.makeText(this, "验证码发送失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBindSucc() {
        Toast.makeText(this, "验证成功", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        // Returns the number stored at the last click under the bind_phone key.
        intent.putExtra("bind_phone", cellPhoneNum);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBindFailed() {
        // Covers both a rejected SMS check and a failed or errored bind request, because the
        // presenter routes both here.
        Toast.makeText(this, "验证失败或验证码超时", Toast.LENGTH_SHORT).show();
    }

}
