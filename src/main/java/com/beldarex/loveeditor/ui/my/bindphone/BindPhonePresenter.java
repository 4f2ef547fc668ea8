/*
 * Checks phone number and SMS code input and drives the two server calls for binding a phone.
 * getVerifyCode checks the number, posts it as JSON to sendSms and tells the view whether the code
 * went out. bind checks number and code, then chains checkSms and, only when that passes,
 * bindPhone. Each response counts as success only when its state is 200 and its data is true; any
 * other outcome, including a thrown error, reaches the view as the matching failure callback. Both
 * chains pass through BaseTransformer.io2ui and the shared rxSwitcher before subscribing.
 */
package com.beldarex.loveeditor.ui.my.bindphone;

import android.annotation.SuppressLint;

import com.beldarex.loveeditor.data.BaseResponse;
import com.beldarex.loveeditor.http.ApiV2;
import com.beldarex.loveeditor.http.JsonRequestBody;
import com.beldarex.loveeditor.http.RetrofitHelper;
import com.beldarex.loveeditor.mvp.BasePresenter;
import com.beldarex.loveeditor.rx.BaseTransformer;
import com.beldarex.loveeditor.rx.RxSwitcher;
import com.beldarex.loveeditor.rx.SimpleObserver;
import com.socks.library.KLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.regex.Pattern;

import org.json.JSONObject;

class BindPhonePresenter extends BasePresenter<BindPhoneView> {

    BindPhonePresenter(BindPhoneView view, RxSwitcher rxSwitcher) {
        super(view, rxSwitcher);
    }

    @SuppressLint("CheckResult")
    void getVerifyCode(final String cellPhone) {
        // Bad input stops here, so no request is sent and only onPhoneInputFailed fires.
        if (cellPhone == null || !checkCellphone(cellPhone)) {
            view.onPhoneInputFailed();
            return;
        }

        Observable.just(cellPhone)
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String cellPhone) throws Exception {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("PhoneNumber", cellPhone);
                        // SendType 3 is sent as-is with both sendSms and checkSms; the bindPhone
                        // body leaves it out.
                        jsonObject.put("SendType", 3);
                        return jsonObject.toString();
                    }
                })
                .flatMap(new Function<String, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(String params) throws Exception {
                        return RetrofitHelper.getHeaderRetrofit().create(ApiV2.class)
                                .sendSms(new JsonRequestBody(params))
                                .map(new Function<BaseResponse<Boolean>, Boolean>() {
                                    @Override
                                    public Boolean apply(BaseResponse<Boolean> booleanBaseResponse) throws Exception {
                                        // A state other than 200 maps to false rather than an
                                        // error, so it reaches onNext and becomes
                                        // onVerifyCodeSendFailed. A 200 with null data makes
                                        // RxJava 2 signal a NullPointerException instead, which
                                        // ends in onError.
                                        if (booleanBaseResponse.getState() == 200) {
                                            return booleanBaseResponse.getData();
                                        }
                                        return false;
                                    }
                                });
                    }
                })
                .compose(rxSwitcher.<Boolean>injectSwitcher())
                .compose(BaseTransformer.<Boolean>io2ui())
                .subscribe(new SimpleObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean result) {
                        KLog.d("thread : " + Thread.currentThread());
                        // true starts the countdown in the view; false reports a failed send.
                        if (result) {
                            view.onVerifyCodeSend();
                        }else {
                            view.onVerifyCodeSendFailed();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network or parsing errors end here and are shown as a failed send after
                        // the base observer's handling.
                        super.onError(e);
                        view.onVerifyCodeSendFailed();
                    }
                });
    }

    @SuppressLint("CheckResult")
    void bind(final String cellPhone, final String smsCode) {
        // cellPhone must be non-null here, because checkCellphone runs the matcher on it directly.
        if (!checkCellphone(cellPhone)) {
            view.onPhoneInputFailed();
            return;
        }
        // The code must be exactly 4 characters after the activity's trim: 1234 passes, while 123
        // or 12345 go to onCodeInputFailed. The content is not checked, so letters also pass.
        if (smsCode == null || smsCode.length() != 4) {
            view.onCodeInputFailed();
            return;
        }

        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("PhoneNumber", cellPhone);
                jsonObject.put("SmsCode", smsCode);
                jsonObject.put("SendType", 3);
                // Emits the JSON body for checkSms, carrying the number, the code and SendType.
                emitter.onNext(jsonObject.toString());
            }
        })
                .flatMap(new Function<String, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(String params) throws Exception {
                        return RetrofitHelper.getHeaderRetrofit().create(ApiV2.class)
                                .checkSms(new JsonRequestBody(params))
                                .map(new Function<BaseResponse<Boolean>, Boolean>() {
                                    @Override
                                    public Boolean apply(BaseResponse<Boolean> booleanBaseResponse) throws Exception {
                                        if (booleanBaseResponse.getState() == 200) {
                                            return booleanBaseResponse.getData();
                                        }
                                        return false;
                                    }
                                });
                    }
                })
                .flatMap(new Function<Boolean, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(Boolean checkSuccess) throws Exception {
                        // A failed SMS check becomes an error, so bindPhone is never called and
                        // the subscriber's onError reports onBindFailed.
                        if (!checkSuccess) {
                            return Observable.error(new IllegalStateException("短信验证不成功"));
                        }
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("PhoneNumber", cellPhone);
                        jsonObject.put("SmsCode", smsCode);
                        // Binding runs only after checkSms returned true, and it uses the same
                        // number and code.
                        return RetrofitHelper.getHeaderRetrofit().create(ApiV2.class)
                                .bindPhone(new JsonRequestBody(jsonObject.toString()))
                                .map(new Function<BaseResponse<Boolean>, Boolean>() {
                                    @Override
                                    public Boolean apply(BaseResponse<Boolean> booleanBaseResponse) throws Exception {
                                        if (booleanBaseResponse.getState() == 200) {
                                            return booleanBaseResponse.getData();
                                        }
                                        return false;
                                    }
                                });
                    }
                })
                .compose(BaseTransformer.<Boolean>io2ui())
                .compose(rxSwitcher.<Boolean>injectSwitcher())
                .subscribe(new SimpleObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean success) {
                        // false here means checkSms passed but bindPhone answered with a non-200
                        // state or false data.
                        if (success) {
                            view.onBindSucc();
                        }else {
                            view.onBindFailed();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        view.onBindFailed();
                    }
                });
    }

    /**
     * Compiles the pattern on every call. It accepts 11 characters: a three-character prefix from
     * the listed 13, 14, 15 and 18 groups, then exactly eight digits. For example, 13812345678
     * matches (138, then 12345678), while 12812345678 and the 10-character 1381234567 do not.
     */
    private boolean checkCellphone(String cellPhone) {
        String regex = "^((13[0-9])|(14[5|7])|(15([0-3]|[5-9]))|(18[0,5-9]))\\d{8}$";
        Pattern pattern = Pattern.compile(regex);
        return pattern.matcher(cellPhone).matches();
    }

}
