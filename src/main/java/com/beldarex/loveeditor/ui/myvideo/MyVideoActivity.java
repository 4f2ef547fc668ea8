/*
 * Screen with two tabs, my videos and drafts, each a fragment in a ViewPager bound to a TabLayout.
 * initView builds the fragments once, and the pager adapter returns them by position, with titles
 * taken from the same positions. The toolbar either closes the screen or opens the SDK's media
 * picker. The screen creates no presenter of its own.
 */
package com.beldarex.loveeditor.ui.myvideo;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.beldarex.loveeditor.R;
import com.beldarex.loveeditor.mvp.BaseActivity;
import com.beldarex.loveeditor.mvp.BaseFragment;
import com.beldarex.loveeditor.mvp.BasePresenter;
import com.beldarex.loveeditor.view.MediaToolBar;
import com.rd.veuisdk.SdkEntry;

import java.util.ArrayList;
import java.util.List;

public class MyVideoActivity extends BaseActivity<BasePresenter> {

    private MediaToolBar mtbToolbar;
    private TabLayout tlTabs;
    private ViewPager vpPager;

    private List<BaseFragment> fragments = new ArrayList<>();

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_my_video;
    }

    @Override
    protected void initView() {
        mtbToolbar = findViewById(R.id.mtb_toolbar);
        tlTabs = findViewById(R.id.tl_tabs);
        vpPager = findViewById(R.id.vp_pager);

        // Clearing first keeps the list at two entries if initView runs again.
        fragments.clear();
        fragments.add(new MyVideoFragment());
        fragments.add(new DraftFragment());

        vpPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Returns the prebuilt instances, so position 0 is MyVideoFragment and position 1
                // is DraftFragment, matching the titles below.
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (position) {
                    case 0:
                        return "我的视频";
                    case 1:
                        return "草稿";
                    default:
                        return "";
                }
            }
        });
        tlTabs.setupWithViewPager(vpPager);
    }

    @Override
    protected void setListener() {
        mtbToolbar.setOnToolbarClickListener(new MediaToolBar.OnToolbarClickListener() {
            @Override
            public void onToolbarClick(int index, int extra) {
                switch (index) {
                    case 0:
                        finish();
                        break;
                    // Index 2 opens media selection through SdkEntry; other indices do nothing.
                    case 2:
                        SdkEntry.selectMedia(MyVideoActivity.this);
                        break;
                }
            }
        });
    }

    @Override
    protected BasePresenter getPresenter() {
        // No presenter is used; this screen holds no logic beyond its tabs and toolbar.
        return null;
    }
}
