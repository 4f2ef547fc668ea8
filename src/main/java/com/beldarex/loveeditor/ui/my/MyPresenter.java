/*
 * Turns MyActivity's requests into WeChat SDK calls and JSON requests to the server, and reports
 * the results back through MyView. Login state lives in Preference. loginServer sets wc_is_login
 * along with the token, name, avatar and city, clearLogin empties them, and checkLogin reads the
 * flag to choose onLogin or onLogout. Each server call is an RxJava chain that builds a JSON body
 * or request, checks the response state against 200, and sends failures to the matching view
 * callback. getClientUserDetail also starts checkIsVip as a separate, independent request.
 */
package com.beldarex.loveeditor.ui.my;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

import com.beldarex.loveeditor.App;
import com.beldarex.loveeditor.data.BaseResponse;
import com.beldarex.loveeditor.data.DetailUserInfo;
import com.beldarex.loveeditor.data.WechatUserInfo;
import com.beldarex.loveeditor.http.ApiException;
import com.beldarex.loveeditor.http.ApiV2;
import com.beldarex.loveeditor.http.JsonRequestBody;
import com.beldarex.loveeditor.http.RetrofitHelper;
import com.beldarex.loveeditor.mvp.BasePresenter;
import com.beldarex.loveeditor.rx.BaseTransformer;
import com.beldarex.loveeditor.rx.RxSwitcher;
import com.beldarex.loveeditor.rx.SimpleObserver;
import com.beldarex.loveeditor.utils.Preference;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import org.json.JSONObject;

public class MyPresenter extends BasePresenter<MyView> {

    public MyPresenter(MyView view, RxSwitcher switcher) {
        super(view, switcher);
    }

    /**
     * Reads only the stored flag and makes no request.
     */
    public void checkLogin() {
        if(Preference.getBoolean("wc_is_login",false))
            view.onLogin();
        else
            view.onLogout();
    }

    public void clearLogin() {
        // The values are overwritten with empty strings or false rather than removed, and the view
        // is reset afterwards.
        Preference.putString("wc_nickname","");
        Preference.putString("wc_head_img","");
        Preference.putBoolean("wc_is_login",false);
        Preference.putString("user_city","");
        view.onLogout();
    }

    public void loginToWeiXin(Context context) {
        // 微信第三方登录
        IWXAPI mWebchat = WXAPIFactory.createWXAPI(context,
                "YOUR_WECHAT_APP_ID",
                true);
        mWebchat.registerApp("YOUR_WECHAT_APP_ID");
        // When WeChat is not installed, no request is sent and only a toast is shown, so
        // loginServer is not reached from this path.
        if(mWebchat.isWXAppInstalled()){
            SendAuth.Req req = new SendAuth.Req();
            // snsapi_userinfo is the WeChat scope that asks for access to the user's profile.
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test_neng";
            // Only sends the request. The code later reaches loginServer through the broadcast
            // that MyActivity's receiver handles.
            mWebchat.sendReq(req);
        }else {
            Toast.makeText(context, "用户未安装微信", Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("CheckResult")
    public void loginServer(String code) {
        // The code is wrapped into a JSON body with the keys Code, AppId (taken from the stored
        // app_id) and ClientType before it is posted.
        Observable.just(code)
                .map(new Function<String, String>() {
                    @Override
                    public String apply(@NonNull String s) throws Exception {
                        JSONObject param = new JSONObject();
                        param.put("Code",s);
                        param.put("AppId", Preference.getString("app_id"));
                        param.put("ClientType", App.getClientType());
                        return param.toString();
                    }
                })
                .flatMap(new Function<String, ObservableSource<WechatUserInfo>>() {
                    @Override
                    public ObservableSource<WechatUserInfo> apply(@NonNull String s) throws Exception {
                        // This call uses getRetrofit, while every other request here uses
                        // getHeaderRetrofit.
                        return RetrofitHelper.getRetrofit()
                                .create(ApiV2.class)
                                .wechatLoginServer(
                                        new JsonRequestBody(s))
                                .map(new Function<BaseResponse<WechatUserInfo>, WechatUserInfo>() {
                                    @Override
                                    public WechatUserInfo apply(@NonNull BaseResponse<WechatUserInfo> wechatUserInfoBaseResponse) throws Exception {
                                        // A non-200 state clears the login flag and throws an
                                        // ApiException, which ends the chain in onError and so in
                                        // onLoginFailed.
                                        if(wechatUserInfoBaseResponse.getState()!=200){
                                            Preference.putBoolean("wc_is_login",false);
                                            throw new ApiException(wechatUserInfoBaseResponse.getState(),
                                                    wechatUserInfoBaseResponse.getMsg());
                                        }
                                        WechatUserInfo info =wechatUserInfoBaseResponse.getData();
                                        // Every value is stored before the item is emitted, so the
                                        // flag is already true when onLoginSucc leads to onLogin
                                        // and getClientUserDetail.
                                        Preference.putString("wc_token",info.getK_token());
                                        Preference.putString("wc_nickname",info.getK_nickname());
                                        Preference.putString("wc_head_img",info.getK_headimg());
                                        Preference.putString("user_city",info.getK_city());
                                        Preference.putBoolean("wc_is_login",true);
                                        return info;
                                    }
                                });
                    }
                })
                .compose(BaseTransformer.<WechatUserInfo>io2ui())
                .compose(rxSwitcher.<WechatUserInfo>injectSwitcher())
                .subscribe(new SimpleObserver<WechatUserInfo>() {
                    @Override
                    public void onNext(WechatUserInfo wechatUserInfo) {
                        view.onLoginSucc(wechatUserInfo);
                    }
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        view.onLoginFailed(e);
                    }
                });
    }

    @SuppressLint("CheckResult")
    public void changeArea(final String province, final String city, final String area) {
        // Emits one value and completes.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<String> e) throws Exception {
                JSONObject param = new JSONObject();
                // With org.json, putting a null value removes the key, so a null part is simply
                // missing from the body.
                param.put("k_province",province);
                param.put("k_city",city);
                param.put("k_area",area);
                e.onNext(param.toString());
                e.onComplete();
            }
        })
                .flatMap(new Function<String, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(@NonNull String s) throws Exception {
                        return RetrofitHelper.getHeaderRetrofit()
                                .create(ApiV2.class)
                                .changeArea(new JsonRequestBody(s))
                                .map(new Function<BaseResponse<Boolean>, Boolean>() {
                                    @Override
                                    public Boolean apply(@NonNull BaseResponse<Boolean> booleanBaseResponse) throws Exception {
                                        // Success needs both a state of 200 and data that is true.
                                        // Any other state maps to false rather than to an error,
                                        // and so reaches onModifyAreaFailed.
                                        return booleanBaseResponse.getState()==200?
                                                booleanBaseResponse.getData():false;
                                    }
                                });
                    }
                })
                .compose(BaseTransformer.<Boolean>io2ui())
                .compose(rxSwitcher.<Boolean>injectSwitcher())
                .subscribe(new SimpleObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean success) {
                        if(success) {
                            // Of the three parts, only the city is kept in Preference.
                            Preference.putString("user_city",city);
                            view.onModifyAreaSucc();
                        }else {
                            view.onModifyAreaFailed();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        view.onModifyAreaFailed();
                    }
                });
    }

    @SuppressLint("CheckResult")
    public void changeGender(String gender) {
        // The flag is true only for the exact string of the picker's first case. Any other value,
        // including the neutral default, is sent as false.
        Observable.just(gender.equals("男"))
                .map(new Function<Boolean, String>() {
                    @Override
                    public String apply(@NonNull Boolean isMale) throws Exception {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("k_sex",isMale);
                        return jsonObject.toString();
                    }
                })
                .flatMap(new Function<String, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(@NonNull String json) throws Exception {


                        return RetrofitHelper.getHeaderRetrofit()
                                .create(ApiV2.class)
                                .changeGender(new JsonRequestBody(json))
                                .map(new Function<BaseResponse<Boolean>, Boolean>() {
                                    @Override
                                    public Boolean apply(@NonNull BaseResponse<Boolean> booleanBaseResponse) throws Exception {
                                        return booleanBaseResponse.getState()==200?
                                                booleanBaseResponse.getData():false;
                                    }
                                })
                                .compose(BaseTransformer.<Boolean>io2ui());
                    }
                })
                .compose(BaseTransformer.<Boolean>io2ui())
                .compose(rxSwitcher.<Boolean>injectSwitcher())
                .subscribe(new SimpleObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean success) {
                        // As in changeArea, both a false result and an error end in the same
                        // failure callback.
                        if(success) view.onModifyGenderSucc(); else view.onModifyGenderFailed();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        view.onModifyGenderFailed();
                    }
                });
    }

    public void getClientUserDetail() {
        // The VIP check only writes to Preference, and the detail request below does not wait for
        // it.
        checkIsVip();
        RetrofitHelper.getHeaderRetrofit()
                .create(ApiV2.class)
                .getClientUserDetail()
                .map(new Function<BaseResponse<DetailUserInfo>, DetailUserInfo>() {
                    @Override
                    public DetailUserInfo apply(@NonNull BaseResponse<DetailUserInfo> clientUserResponse) throws Exception {
                        // A non-200 state becomes an IllegalStateException that carries the server
                        // message, or an empty message when there is none, and ends in
                        // onUserDetailUpdateFailed.
                        if(clientUserResponse.getState()!=200)
                            throw new IllegalStateException(
                                    clientUserResponse.getMsg()==null?"":clientUserResponse.getMsg());
                        DetailUserInfo info = clientUserResponse.getData();
                        // City, phone, gender and user id are cached in Preference before the view
                        // receives the info.
                        Preference.putString("user_city",info.getK_city());
                        Preference.putString("user_phone",info.getK_tel());
                        Preference.putBoolean("user_gender",info.isK_sex());
                        Preference.putString("WX_USER_ID",info.getK_id());
                        return info;
                    }
                })
                .compose(BaseTransformer.<DetailUserInfo>io2ui())
                .compose(rxSwitcher.<DetailUserInfo>injectSwitcher())
                .subscribe(new SimpleObserver<DetailUserInfo>() {
                    @Override
                    public void onNext(DetailUserInfo clientUserInfo) {
                        view.onUserDetailUpdate(clientUserInfo);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        view.onUserDetailUpdateFailed();
                    }
                });
    }

    /**
     * Stores the isFreeUser result for the stored app_id under is_vip, and any error sets is_vip
     * to false. MyActivity's VIP label reads the detail response instead of this value.
     */
    private  void checkIsVip() {
        RetrofitHelper.getHeaderRetrofit().create(ApiV2.class)
                .isFreeUser(Preference.getString("app_id"))
                .map(new Function<BaseResponse<Boolean>, Boolean>() {
                    @Override
                    public Boolean apply(@NonNull BaseResponse<Boolean> booleanBaseResponse) throws Exception {
                        if(booleanBaseResponse.getState()!=200)
                            throw new IllegalStateException(
                                    booleanBaseResponse.getMsg()==null?"":booleanBaseResponse.getMsg());
                        Preference.putBoolean("is_vip",booleanBaseResponse.getData());
                        return booleanBaseResponse.getData();
                    }
                })
                .compose(BaseTransformer.<Boolean>io2ui())
                .compose(rxSwitcher.<Boolean>injectSwitcher())
                .subscribe(new SimpleObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean isVip) {
                        Preference.putBoolean("is_vip",isVip);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        Preference.putBoolean("is_vip",false);
                    }
                });
    }
}
