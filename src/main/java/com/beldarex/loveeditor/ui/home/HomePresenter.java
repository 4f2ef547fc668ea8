/*
 * Both loads go through the header Retrofit, unwrap the reply envelope with dataOrThrow, run on an
 * io thread and report on the main thread, and are cut off by the screen's switcher. A failed
 * state or network error reaches SimpleObserver, which logs and toasts it, and the view is not
 * called.
 */
package com.beldarex.loveeditor.ui.home;

import com.beldarex.loveeditor.data.BaseListResponse;
import com.beldarex.loveeditor.data.BaseResponse;
import com.beldarex.loveeditor.data.ThemeInfo;
import com.beldarex.loveeditor.data.ThemeWrapper;
import com.beldarex.loveeditor.db.DbManager;
import com.beldarex.loveeditor.db.entity.BannerInfo;
import com.beldarex.loveeditor.http.ApiV2;
import com.beldarex.loveeditor.http.RetrofitHelper;
import com.beldarex.loveeditor.mvp.BasePresenter;
import com.beldarex.loveeditor.rx.BaseTransformer;
import com.beldarex.loveeditor.rx.RxSwitcher;
import com.beldarex.loveeditor.rx.SimpleObserver;

import java.util.List;

import io.reactivex.functions.Function;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Loads home's banners (kept in the database for the next start) and its first page of themes.
 */
public class HomePresenter extends BasePresenter<HomeView> {
    /**
     * Sent as the banner request's argument; the stored set is whatever the last successful reply
     * held.
     */
    private static final int BANNER_ROWS = 5;
    /**
     * Nine themes fill three rows of home's three-column grid.
     */
    private static final int THEME_PAGE_SIZE = 9;

    public HomePresenter(HomeView view, RxSwitcher rxSwitcher) {
        super(view, rxSwitcher);
    }

    /**
     * Shows the stored banners at once, then the server's, which replace them.
     */
    public void getBanner() {
        // Read on the calling thread, before any request, so home can show banners with no
        // network.
        List<BannerInfo> cached = DbManager.getInstance().getBanners();
        if (!cached.isEmpty()) {
            view.onBannerLoad(cached);
        }
        RetrofitHelper.getHeaderRetrofit().create(ApiV2.class)
                .getBanner(BANNER_ROWS)
                .map(new Function<BaseListResponse<BannerInfo>, List<BannerInfo>>() {
                    @Override
                    public List<BannerInfo> apply(BaseListResponse<BannerInfo> response) throws Exception {
                        // Runs on the io thread, since subscribeOn covers the whole chain; a
                        // non-200 state throws before saving, so the stored banners survive a
                        // failed reply.
                        DbManager.getInstance().saveBanners(response.dataOrThrow());
                        return response.getData();
                    }
                })
                .compose(BaseTransformer.<List<BannerInfo>>io2ui())
                .compose(rxSwitcher.<List<BannerInfo>>injectSwitcher())
                .subscribe(new SimpleObserver<List<BannerInfo>>() {
                    @Override
                    public void onNext(List<BannerInfo> banners) {
                        view.onBannerLoad(banners);
                    }
                });
    }

    public void getTheme() {
        // With a page size of nine this builds {"pageNumber":1,"pageSize":9}.
        String json = "{\"pageNumber\":1,\"pageSize\":" + THEME_PAGE_SIZE + "}";
        RetrofitHelper.getHeaderRetrofit().create(ApiV2.class)
                .getThemeWithPage(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
                .map(new Function<BaseResponse<ThemeWrapper>, List<ThemeInfo>>() {
                    @Override
                    public List<ThemeInfo> apply(BaseResponse<ThemeWrapper> response) throws Exception {
                        // A null items list makes map return null, which RxJava reports to onError
                        // as a NullPointerException.
                        return response.dataOrThrow().getItems();
                    }
                })
                .compose(BaseTransformer.<List<ThemeInfo>>io2ui())
                .compose(rxSwitcher.<List<ThemeInfo>>injectSwitcher())
                .subscribe(new SimpleObserver<List<ThemeInfo>>() {
                    @Override
                    public void onNext(List<ThemeInfo> themes) {
                        view.onThemeLoad(themes);
                    }
                });
    }
}
