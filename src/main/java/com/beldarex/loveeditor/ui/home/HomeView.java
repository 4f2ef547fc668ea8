package com.beldarex.loveeditor.ui.home;

import com.beldarex.loveeditor.data.ThemeInfo;
import com.beldarex.loveeditor.db.entity.BannerInfo;
import com.beldarex.loveeditor.mvp.BaseView;

import java.util.List;

/**
 * Callbacks from HomePresenter with the banners and themes to show.
 */
public interface HomeView extends BaseView {
    /**
     * Called first with the stored banners, if any, then again with the server's.
     */
    void onBannerLoad(List<BannerInfo> banners);

    void onThemeLoad(List<ThemeInfo> themes);
}
