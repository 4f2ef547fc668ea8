/*
 * Supplies ThemeActivity with the theme list and the stored VIP flag, each through one RxJava
 * chain that ends in a ThemeView callback. isVip reads "is_vip" from Preference, the key that the
 * splash screen's user-info check writes. getTheme posts a paging request to ApiV2 and hands the
 * returned items to onThemeLoad. Both chains are passed through BaseTransformer.io2ui and the
 * RxSwitcher held by BasePresenter.
 */
package com.beldarex.loveeditor.ui.theme;

import android.annotation.SuppressLint;

import com.beldarex.loveeditor.data.BaseResponse;
import com.beldarex.loveeditor.data.ThemeInfo;
import com.beldarex.loveeditor.data.ThemeWrapper;
import com.beldarex.loveeditor.http.ApiException;
import com.beldarex.loveeditor.http.ApiV2;
import com.beldarex.loveeditor.http.RetrofitHelper;
import com.beldarex.loveeditor.mvp.BasePresenter;
import com.beldarex.loveeditor.rx.BaseTransformer;
import com.beldarex.loveeditor.rx.RxSwitcher;
import com.beldarex.loveeditor.utils.Preference;
import com.socks.library.KLog;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class ThemePresenter extends BasePresenter<ThemeView> {

    public ThemePresenter(ThemeView view, RxSwitcher rxSwitcher) {
        super(view, rxSwitcher);
    }

    @SuppressLint("CheckResult")
    public void isVip() {
        // The preference is read inside map rather than while the chain is built, so each call
        // sees the value current at subscription.
        Observable.just(0)
                .map(new Function<Integer, Boolean>() {
                    @Override
                    public Boolean apply(Integer integer) throws Exception {
                        return Preference.getBoolean("is_vip", false);
                    }
                })
                .compose(BaseTransformer.<Boolean>io2ui())
                .compose(rxSwitcher.<Boolean>injectSwitcher())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        view.isVip(aBoolean);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });
    }

    @SuppressLint("CheckResult")
    public void getTheme() {
        Observable.just(0)
                .map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        // Requests page 1 with a page size of Integer.MAX_VALUE, so a single
                        // request asks for every theme at once.
                        JSONObject object = new JSONObject();
                        object.put("pageNumber", 1);
                        object.put("pageSize", Integer.MAX_VALUE);
                        return object.toString();
                    }
                })
                .flatMap(new Function<String, ObservableSource<List<ThemeInfo>>>() {
                    @Override
                    public ObservableSource<List<ThemeInfo>> apply(String s) throws Exception {
                        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), s);
                        return RetrofitHelper.getHeaderRetrofit().create(ApiV2.class).getThemeWithPage(requestBody).map(new Function<BaseResponse<ThemeWrapper>, List<ThemeInfo>>() {
                            @Override
                            public List<ThemeInfo> apply(BaseResponse<ThemeWrapper> response) throws Exception {
                                // A non-200 state yields an empty list instead of an error, so the
                                // activity clears its grid rather than keeping the old items.
                                if (response.getState() == 200) {
                                    return response.getData().getItems();
                                }

                                return new ArrayList<>();
                            }
                        });
                    }
                })
                .compose(BaseTransformer.<List<ThemeInfo>>io2ui())
                .compose(rxSwitcher.<List<ThemeInfo>>injectSwitcher())
                .subscribe(new Consumer<List<ThemeInfo>>() {
                    @Override
                    public void accept(List<ThemeInfo> themeInfos) throws Exception {
                        view.onThemeLoad(themeInfos);
                    }
                }, new Consumer<Throwable>() {
                    // Errors are only logged, and the view is not notified, so the grid keeps
                    // whatever it showed before. For an ApiException the state and message are
                    // logged as well.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        KLog.e("request error : " + throwable.getMessage());
                        if (throwable instanceof ApiException) {
                            KLog.d("state : " + ((ApiException) throwable).getState() + "   msg : " + ((ApiException) throwable).getMsg());
                        }
                    }
                });
    }
}
