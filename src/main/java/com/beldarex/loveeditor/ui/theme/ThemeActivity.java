/*
 * Shows the theme list in a two-column grid. A tapped theme goes to the media SDK, or to the VIP
 * purchase screen when the user is not VIP. ThemePresenter loads the themes once in initData and
 * refreshes the VIP flag on every onResume; both results arrive through ThemeView callbacks that
 * fill themeInfos and set isVip. The click handlers read isVip at tap time, so a purchase made on
 * Pro2Activity takes effect once this screen resumes.
 */
package com.beldarex.loveeditor.ui.theme;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.beldarex.loveeditor.R;
import com.beldarex.loveeditor.adapter.BaseAdapter;
import com.beldarex.loveeditor.adapter.BaseViewHolder;
import com.beldarex.loveeditor.data.ThemeInfo;
import com.beldarex.loveeditor.mvp.BaseActivity;
import com.beldarex.loveeditor.ui.pro2.Pro2Activity;
import com.beldarex.loveeditor.utils.GlideUtils;
import com.beldarex.loveeditor.utils.SizeUtils;
import com.beldarex.loveeditor.view.MediaToolBar;
import com.rd.veuisdk.SdkEntry;

import java.util.ArrayList;
import java.util.List;

public class ThemeActivity extends BaseActivity<ThemePresenter> implements ThemeView, View.OnClickListener {

    private RecyclerView rvList;
    private MediaToolBar toolBar;
    private FrameLayout flContainer;
    private TextView tvUnlockAll;
    private ImageView ivClose;
    /**
     * Starts false and is updated by isVip(boolean) after each resume, so taps made before the
     * first result are treated as non-VIP.
     */
    private boolean isVip;

    /**
     * The backing list shared with the adapter; onThemeLoad replaces its contents in place, so the
     * adapter keeps the same reference.
     */
    private List<ThemeInfo> themeInfos= new ArrayList<>();
    private BaseAdapter<ThemeInfo> adapter;

    @Override
    protected ThemePresenter getPresenter() {
        return new ThemePresenter(this, rxSwitcher);
    }

    @Override
    protected void initView() {
        toolBar = findViewById(R.id.mtb_toolbar);
        flContainer = findViewById(R.id.fl_container);
        tvUnlockAll = findViewById(R.id.tv_unlock_all);
        ivClose = findViewById(R.id.iv_close);
        rvList = findViewById(R.id.rv_list);
        rvList.setLayoutManager(new GridLayoutManager(this, 2));
        rvList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                // Spacing for the two-column grid. Even positions form the left column and get
                // 10dp on the right; odd positions get 10dp on the left, which leaves 20dp between
                // the columns. Positions 0 and 1 form the first row and get 20dp on top, and every
                // item gets 16dp at the bottom.
                if (position % 2 == 0) {
                    outRect.right = SizeUtils.dp2px(parent.getContext(), 10);
                } else {
                    outRect.left = SizeUtils.dp2px(parent.getContext(), 10);
                }
                if (position < 2) {
                    outRect.top = SizeUtils.dp2px(parent.getContext(), 20);
                }
                outRect.bottom = SizeUtils.dp2px(parent.getContext(), 16);
            }
        });

        adapter = new BaseAdapter<ThemeInfo>(themeInfos, R.layout.item_theme_detail) {
            @Override
            public void onBindViewHolder(BaseViewHolder holder, int position) {
                final ThemeInfo info = mData.get(position);
                ImageView ivCover = (ImageView) holder.getView(R.id.iv_cover);
                TextView tvTitle = (TextView) holder.getView(R.id.tv_title);
                TextView tvDes = (TextView) holder.getView(R.id.tv_des);
                tvTitle.setText(info.getK_title());
                tvDes.setText(info.getK_name());
                Glide.with(holder.itemView.getContext()).load(info.getK_imgPath()).apply(GlideUtils.getOption(R.drawable.bg_theme_test)).into(ivCover);
                holder.getItemView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // For a non-VIP user every tap opens the purchase screen, before any
                        // theme-specific action.
                        if (!isVip) {
                            startActivity(new Intent(ThemeActivity.this, Pro2Activity.class));
                            return;
                        }

                        // A theme with exactly this title opens the album picker with the
                        // arguments 1 and 1016; every other theme opens the general media
                        // selector.
                        if ("变声效果".equals(info.getK_title())) {
                            SdkEntry.openAlbum(ThemeActivity.this, 1, 1016);
                            return;
                        }

                        SdkEntry.selectMedia(ThemeActivity.this);
                    }
                });
            }
        };

        rvList.setAdapter(adapter);
    }

    @Override
    protected void setListener() {
        ivClose.setOnClickListener(this);
        toolBar.setOnToolbarClickListener(new MediaToolBar.OnToolbarClickListener() {
            @Override
            public void onToolbarClick(int index, int extra) {
                // Only toolbar index 0 is handled, and it closes the screen; other indices and the
                // extra value are ignored.
                if (index == 0) finish();
            }
        });

        tvUnlockAll.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        presenter.getTheme();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.isVip();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
                // Slides the container and the list up by the container's current height over
                // 100ms. translationYBy is relative, so each tap shifts both views by another full
                // height.
                int height = flContainer.getHeight();
                flContainer.animate().translationYBy(-height).setDuration(100).start();
                rvList.animate().translationYBy(-height).setDuration(100).start();

                break;
            case R.id.tv_unlock_all:
                // 跳转到pro2页面，购买VIP
                if (!isVip) {
                    startActivity(new Intent(this, Pro2Activity.class));
                }
                break;
        }
    }

    @Override
    public void onThemeLoad(List<ThemeInfo> data) {
        // An empty list from the presenter clears the grid.
        themeInfos.clear();
        themeInfos.addAll(data);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void isVip(boolean b) {
        this.isVip = b;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_theme;
    }
}
