/*
 * Runs the startup network work: it reads the stored app id, registers the device once, fetches an
 * auth token, and refreshes the price and the VIP status. Each step is an RxJava chain that builds
 * a JSON body, calls an ApiV2 endpoint through RetrofitHelper, writes the result into Preference
 * or App, and reports back through SplashView callbacks, which the activity turns into the next
 * call. The steps share state only through preference keys such as "app_id", "is_added", "token"
 * and "is_vip". For that reason addUser and updateToken rely on "app_id" having been stored
 * through checkPreferenceAppId's branches first.
 */
package com.beldarex.loveeditor.ui.splash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.beldarex.loveeditor.App;
import com.beldarex.loveeditor.data.BaseResponse;
import com.beldarex.loveeditor.data.PriceInfo;
import com.beldarex.loveeditor.http.ApiV2;
import com.beldarex.loveeditor.http.RetrofitHelper;
import com.beldarex.loveeditor.mvp.BasePresenter;
import com.beldarex.loveeditor.rx.BaseTransformer;
import com.beldarex.loveeditor.rx.RxSwitcher;
import com.beldarex.loveeditor.rx.SimpleObserver;
import com.beldarex.loveeditor.utils.Preference;
import com.beldarex.loveeditor.utils.TempTokenHelper;
import com.socks.library.KLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class SplashPresenter extends BasePresenter<SplashView> {

    /**
     * Holds the application context, so the toast in updateUserInfo does not keep a reference to
     * the activity.
     */
    private Context context;

    public SplashPresenter(SplashView view, RxSwitcher rxSwitcher, Context context) {
        super(view, rxSwitcher);
        this.context = context.getApplicationContext();
    }

    /**
     * Chooses the next step from whether "app_id" is stored; a missing or empty value sends the
     * view off to create one.
     */
    void checkPreferenceAppId() {
        final String appId = Preference.getString("app_id");
        if (TextUtils.isEmpty(appId)) view.onAppIdNotStored();
        else view.onAppIdStored();
    }

    /**
     * 获取价格
     */
    @SuppressLint("CheckResult")
    public void updatePrice() {
        // Sets fallback price values first, so App has prices even if the request below fails; a
        // successful response overwrites both.
        App.setPrice("20");
        App.setPriceOrg("60");
        RetrofitHelper
                .getHeaderRetrofit()
                .create(ApiV2.class)
                .getPrice(0)
                .map(new Function<BaseResponse<PriceInfo>, PriceInfo>() {
                    @Override
                    public PriceInfo apply(BaseResponse<PriceInfo> response) throws Exception {
                        // If the response carries no data, the getters below throw inside map. The
                        // error then reaches the error consumer and the fallback prices stay in
                        // place.
                        PriceInfo priceInfo = response.getData();
                        KLog.d("price info : original : " + priceInfo.getK_priceOrg() + "   price : " + priceInfo.getK_price());
                        App.setPriceOrg(priceInfo.getK_priceOrg());
                        App.setPrice(priceInfo.getK_price());
                        return priceInfo;
                    }
                })
                .compose(BaseTransformer.<PriceInfo>io2ui())
                .compose(rxSwitcher.<PriceInfo>injectSwitcher())
                .subscribe(new Consumer<PriceInfo>() {
                    @Override
                    public void accept(PriceInfo priceInfo) throws Exception {
                        KLog.d("价格更新完成");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        KLog.d("价格更新失败 : " + throwable.getMessage());
                    }
                });
    }

    /**
     * 获取用户信息
     */
    @SuppressLint("CheckResult")
    public void updateUserInfo() {
        Observable.just(Preference.getBoolean("wc_is_login", false))
                .flatMap(new Function<Boolean, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(Boolean aBoolean) throws Exception {
                        // Reading "app_id" inside flatMap means the value current at subscription
                        // is sent with the free-user check.
                        String appId = Preference.getString("app_id");
                        return RetrofitHelper.getHeaderRetrofit()
                                .create(ApiV2.class)
                                .isFreeUser(appId)
                                .map(new Function<BaseResponse<Boolean>, Boolean>() {
                                    @Override
                                    public Boolean apply(BaseResponse<Boolean> response) throws Exception {
                                        // Only state 200 is accepted. Any other state becomes an
                                        // IllegalStateException carrying the server message, or an
                                        // empty string when there is none, and that exception
                                        // reaches the error consumer below.
                                        if (response.getState() == 200) {
                                            Preference.putBoolean("is_vip", response.getData());
                                        } else {
                                            throw new IllegalStateException(response.getMsg() == null ? "" : response.getMsg());
                                        }
                                        return response.getData();
                                    }
                                });
                    }
                })
                .compose(BaseTransformer.<Boolean>io2ui())
                .compose(rxSwitcher.<Boolean>injectSwitcher())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean response) throws Exception {
                        Preference.putBoolean("is_vip", response);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        // Any failure, whether a network error or a non-200 state, resets "is_vip"
                        // to false and shows a toast. VIP features then stay off until a later
                        // check succeeds.
                        Preference.putBoolean("is_vip", false);
                        Toast.makeText(context, "需要连接网络才能使用VIP服务", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * 添加用户
     */
    @SuppressLint("CheckResult")
    public void addUser() {
        // Registers the device with the server once; the "is_added" flag decides between
        // registering and going straight on to the token step.
        Observable.just(1)
                .map(new Function<Integer, Boolean>() {
                    @Override
                    public Boolean apply(Integer integer) throws Exception {
                        return Preference.getBoolean("is_added", false);
                    }
                }).filter(new Predicate<Boolean>() {
                    @Override
                    public boolean test(Boolean isAdded) throws Exception {
                        // A device that is already registered is handled here and then dropped by
                        // the filter, so the registration request below does not run for it. An
                        // empty token sends the view off to fetch one, and a non-empty token goes
                        // straight to onTokenUpdated.
                        if (isAdded) {
                            String token = Preference.getString("token");
                            if (token.equals("")) {
                                view.toUpdateToken();
                            } else {
                                view.onTokenUpdated();
                            }
                        }
                        // Only unregistered devices pass, so the subscriber's callbacks below run
                        // only on the registration path.
                        return !isAdded;
                    }
                })
                .map(new Function<Boolean, String>() {
                    @Override
                    public String apply(Boolean isAdded) throws Exception {
                        return Preference.getString("app_id");
                    }
                })
                .flatMap(new Function<String, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(String appId) throws Exception {
                        // The body sends the stored app id and a fresh temp token, together with
                        // fixed values for the name, province, city, area and description fields.
                        JSONObject object = new JSONObject();
                        object.put("k_name", "name");
                        object.put("k_appId", appId);
                        object.put("k_province", "四川");
                        object.put("k_city", "成都");
                        object.put("k_area", "area");
                        object.put("k_describe", "测试");
                        object.put("TempToken", TempTokenHelper.createTempToken());
                        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());
                        return RetrofitHelper.getHeaderRetrofit().create(ApiV2.class)
                                .addUser(requestBody)
                                .map(new Function<BaseResponse<String>, Boolean>() {
                                    @Override
                                    public Boolean apply(BaseResponse<String> response) throws Exception {
                                        // On state 200 the returned data is kept as "token"; the
                                        // boolean result is what the subscriber writes into
                                        // "is_added".
                                        if (response.getState() == 200) {
                                            Preference.putString("token", response.getData());
                                        }
                                        return response.getState() == 200;
                                    }
                                });
                    }
                })
                .compose(BaseTransformer.<Boolean>io2ui())
                .compose(rxSwitcher.<Boolean>injectSwitcher())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean added) throws Exception {
                        // The token step follows either way: on success the registration token is
                        // replaced by a freshly requested one. is_added stays false on failure, so
                        // registration is retried on the next launch.
                        view.toUpdateToken();
                        Preference.putBoolean("is_added", added);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        // A failed request is retried on the next launch too; the token step goes on.
                        view.toUpdateToken();
                    }
                });
    }

    /**
     * Requests a new token for the stored app id and client type. State 200 stores the token and
     * calls onTokenUpdated; any other state calls onTokenUpdatedFailed, and the activity answers
     * that by calling this method again.
     */
    public void updateToken() {
        // Builds the JSON body on subscription, so each call reads the current "app_id" and
        // creates its own temp token.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> observableEmitter) throws Exception {
                String appId = Preference.getString("app_id");
                String tempToken = TempTokenHelper.createTempToken();
                JSONObject object = new JSONObject();
                object.put("AppId", appId);
                object.put("ClientType", (App.getClientType()));
                object.put("TempToken", tempToken);
                observableEmitter.onNext(object.toString());
            }
        })
                .flatMap(new Function<String, ObservableSource<BaseResponse<String>>>() {
                    @Override
                    public ObservableSource<BaseResponse<String>> apply(String s) throws Exception {
                        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), s);
                        return RetrofitHelper.getHeaderRetrofit()
                                .create(ApiV2.class)
                                .getToken(requestBody)
                                .map(new Function<BaseResponse<String>, BaseResponse<String>>() {
                                    @Override
                                    public BaseResponse<String> apply(BaseResponse<String> stringBaseResponse) throws Exception {
                                        // The token is saved inside the network map, before the
                                        // result is handed to the UI thread. onTokenUpdated and
                                        // the price and user-info requests it starts therefore
                                        // already see the new value.
                                        if (stringBaseResponse.getState() == 200) {
                                            Preference.putString("token", stringBaseResponse.getData());
                                        }
                                        return stringBaseResponse;
                                    }
                                });
                    }
                })
                .map(new Function<BaseResponse<String>, Boolean>() {
                    @Override
                    public Boolean apply(BaseResponse<String> response) throws Exception {
                        return response.getState() == 200;
                    }
                })
                .compose(BaseTransformer.<Boolean>io2ui())
                .subscribe(new SimpleObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean isSuccess) {
                        KLog.d("update token " + isSuccess);
                        if (isSuccess) {
                            view.onTokenUpdated();
                        } else {
                            view.onTokenUpdatedFailed();
                        }
                    }
                });
    }
}
