/*
 * Runs the startup sequence as the view side of SplashPresenter. It makes sure an "app_id" is
 * stored, lets the presenter register the device and fetch a token, then waits three seconds and
 * opens either the guide or the home screen. Control passes back and forth through SplashView
 * callbacks: checkPreferenceAppId leads to onAppIdStored or onAppIdNotStored, addUser leads to
 * toUpdateToken or onTokenUpdated, and a successful token starts the price and user-info refresh
 * and the delayed jump.
 */
package com.beldarex.loveeditor.ui.splash;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.beldarex.loveeditor.R;
import com.beldarex.loveeditor.mvp.BaseActivity;
import com.beldarex.loveeditor.ui.GuideActivity;
import com.beldarex.loveeditor.ui.home.HomeContainerActivity;
import com.beldarex.loveeditor.utils.Preference;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends BaseActivity<SplashPresenter> implements SplashView {

    @Override
    protected SplashPresenter getPresenter() {
        // The activity is passed both as the view and as the Context; the presenter keeps only the
        // application context.
        return new SplashPresenter(this, rxSwitcher, this);
    }

    @Override
    protected void initView() {
        presenter.checkPreferenceAppId();
    }


    @Override
    public void onAppIdStored() {
        presenter.addUser();
    }

    @Override
    @SuppressLint("CheckResult")
    public void onAppIdNotStored() {
        // Whether the permission is granted or denied, an id is stored and the flow continues, so
        // startup does not stop at this prompt.
        new RxPermissions(this)
                .request(Manifest.permission.READ_PHONE_STATE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    @SuppressLint("MissingPermission")
                    public void accept(Boolean granted) throws Exception {
                        String deviceId = null;
                        if (granted) {
                            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            deviceId = telephonyManager.getDeviceId();
                        }
                        // Falls back to a random UUID when the permission is denied or the device
                        // reports a null or empty id. Either way "app_id" is non-empty afterwards,
                        // so on later launches checkPreferenceAppId takes the stored branch and
                        // this prompt is skipped.
                        if (!TextUtils.isEmpty(deviceId)) {
                            Preference.putString("app_id", deviceId);
                        } else {
                            deviceId = UUID.randomUUID().toString();
                            Preference.putString("app_id", deviceId);
                        }
                        onAppIdStored();
                    }
                });
    }


    @Override
    public void toUpdateToken() {
        presenter.updateToken();
    }

    @Override
    public void onTokenUpdated() {
        // Price and user-info requests run alongside the three-second countdown; navigation does
        // not wait for either of them to finish.
        presenter.updatePrice();
        presenter.updateUserInfo();
        delayJump();
    }

    @Override
    public void onTokenUpdatedFailed() {
        // Answers a failed token response by calling updateToken again at once, with no delay or
        // attempt count, so each non-200 reply starts another request.
        presenter.updateToken();
    }

    @SuppressLint("CheckResult")
    private void delayJump() {
        // After three seconds, decides whether this is a first run by comparing the built-in code
        // 7 with "ver_code" in the "ver_record" preferences, then stores 7. Example: with nothing
        // stored the read gives 0, 7 > 0 is true and GuideActivity opens; on the next launch the
        // read gives 7, 7 > 7 is false and HomeContainerActivity opens.
        Observable.timer(3000, TimeUnit.MILLISECONDS)
                .map(new Function<Long, Boolean>() {
                    @Override
                    public Boolean apply(Long i) throws Exception {
                        SharedPreferences preferences = getSharedPreferences("ver_record", Context.MODE_PRIVATE);
                        int currentCode = 7;
                        int preCode = preferences.getInt("ver_code", 0);
                        boolean isFirstTime = currentCode > preCode;
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("ver_code", currentCode);
                        editor.apply();
                        return isFirstTime;
                    }
                })
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isFirstTime) throws Exception {
                        rxSwitcher.turnOff();
                        if (isFirstTime) {
                            startActivity(new Intent(SplashActivity.this, GuideActivity.class));
                        } else {
                            startActivity(new Intent(SplashActivity.this, HomeContainerActivity.class));
                        }
                        finish();
                    }
                });
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_splash;
    }
}
