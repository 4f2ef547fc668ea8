/*
 * Home screen that shows banners over a three-column theme grid and routes each tap. HomePresenter
 * fills both through onBannerLoad and onThemeLoad; the two lists are final fields refilled in
 * place, and the grid's adapter is built over themes itself, so a refill plus notify is enough to
 * redraw. A banner tap opens its link, the two text entries open the profile and the theme list,
 * and a theme tap is gated on the stored is_vip flag that a purchase sets.
 */
package com.beldarex.loveeditor.ui.home;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.beldarex.loveeditor.R;
import com.beldarex.loveeditor.adapter.HomeFragmentAdapter;
import com.beldarex.loveeditor.adapter.HomeItemDecoration;
import com.beldarex.loveeditor.adapter.OnItemClickListener;
import com.beldarex.loveeditor.banner.BannerItemClickListener;
import com.beldarex.loveeditor.data.ThemeInfo;
import com.beldarex.loveeditor.db.entity.BannerInfo;
import com.beldarex.loveeditor.mvp.BaseActivity;
import com.beldarex.loveeditor.ui.my.MyActivity;
import com.beldarex.loveeditor.ui.pro2.Pro2Activity;
import com.beldarex.loveeditor.ui.theme.ThemeActivity;
import com.beldarex.loveeditor.utils.Preference;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.rd.veuisdk.SdkEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: the banners over a three-column grid of themes.
 */
public class HomeContainerActivity extends BaseActivity<HomePresenter> implements HomeView {
    private ConvenientBanner cbBanner;
    private RecyclerView rvThemes;
    private final List<BannerInfo> banners = new ArrayList<>();
    private final List<ThemeInfo> themes = new ArrayList<>();
    private HomeFragmentAdapter adapter;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_home_container;
    }

    @Override
    protected HomePresenter getPresenter() {
        return new HomePresenter(this, rxSwitcher);
    }

    @Override
    protected void initView() {
        cbBanner = findViewById(R.id.cb_banner);
        rvThemes = findViewById(R.id.rv_themes);
        // Three columns; HomePresenter asks for nine themes, which fill three rows.
        rvThemes.setLayoutManager(new GridLayoutManager(this, 3));
        rvThemes.addItemDecoration(new HomeItemDecoration(this));
        adapter = new HomeFragmentAdapter(themes);
        rvThemes.setAdapter(adapter);
    }

    @Override
    protected void setListener() {
        // The listener is handed the banners field, which onBannerLoad refills without replacing
        // it.
        cbBanner.setOnItemClickListener(new BannerItemClickListener(banners) {
            @Override
            public void onItemClick(int position) {
                // The banner's k_url goes out as a view intent, so whichever app handles that link
                // opens it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mBanners.get(position).getK_url())));
            }
        });
        // The profile entry
        findViewById(R.id.tv_my).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeContainerActivity.this, MyActivity.class));
            }
        });
        findViewById(R.id.tv_more_themes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeContainerActivity.this, ThemeActivity.class));
            }
        });
        // Position and list are unused; the tapped item alone decides the flow.
        adapter.setOnItemClickListener(new OnItemClickListener<ThemeInfo>() {
            @Override
            public void onItemClick(ThemeInfo item, List<ThemeInfo> data, int position) {
                // The same gate as ThemeActivity: members pick media (变声效果 one video from the
                // album), others get the purchase
                if (!Preference.getBoolean("is_vip", false))
                    startActivity(new Intent(HomeContainerActivity.this, Pro2Activity.class));
                else if ("变声效果".equals(item.getK_title()))
                    SdkEntry.openAlbum(HomeContainerActivity.this, 1, 1016);
                else
                    SdkEntry.selectMedia(HomeContainerActivity.this);
            }
        });
    }

    @Override
    protected void initData() {
        // Banners first: getBanner hands any stored banners to onBannerLoad before it returns,
        // then both requests run.
        presenter.getBanner();
        presenter.getTheme();
    }

    @Override
    public void onBannerLoad(List<BannerInfo> list) {
        // Cleared and refilled rather than reassigned, as the listener above holds this list; the
        // second call, with the server's banners, fully replaces the stored ones.
        banners.clear();
        banners.addAll(list);
        List<String> images = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (BannerInfo info : banners) {
            images.add(info.getK_imgPath());
            titles.add(info.getK_title());
        }
        // Images and titles are built in the banners' order, so page i matches banners.get(i) when
        // clicked.
        cbBanner.setPages(images, titles, R.drawable.bg_banner_test);
    }

    @Override
    public void onThemeLoad(List<ThemeInfo> list) {
        // The adapter was given this same list in initView, so it sees the new items once
        // notified.
        themes.clear();
        themes.addAll(list);
        adapter.notifyDataSetChanged();
    }
}
