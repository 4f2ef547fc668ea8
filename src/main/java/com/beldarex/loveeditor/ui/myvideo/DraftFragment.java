/*
 * Draft tab that lists this app's draft videos from the device's video store. On initData the
 * presenter loads and sorts the entries and hands them to onLoadDraftVideo, which refills the list
 * the adapter was built with. Each row offers play, share and delete. Play and share first check
 * that the file still exists; delete removes the media record, the file and the row.
 */
package com.beldarex.loveeditor.ui.myvideo;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.beldarex.loveeditor.R;
import com.beldarex.loveeditor.adapter.BaseAdapter;
import com.beldarex.loveeditor.adapter.BaseViewHolder;
import com.beldarex.loveeditor.db.entity.VideoInfo;
import com.beldarex.loveeditor.mvp.BaseFragment;
import com.beldarex.loveeditor.utils.GlideUtils;
import com.beldarex.loveeditor.utils.ShareUtils;
import com.beldarex.loveeditor.video.SDKUtils;
import com.rd.veuisdk.utils.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 草稿箱
 */
public class DraftFragment extends BaseFragment<DraftPresenter> implements DraftView {

    private RecyclerView rvList;
    /**
     * Handed to the adapter once, then changed only in place (clear, addAll, remove) followed by
     * notifyDataSetChanged; it is never replaced by a new list.
     */
    private List<VideoInfo> list = new ArrayList<>();
    private BaseAdapter<VideoInfo> adapter;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_my_video;
    }

    @Override
    protected void initView(View view) {
        rvList = view.findViewById(R.id.rv_list);

        rvList.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new BaseAdapter<VideoInfo>(list, R.layout.item_draft_video) {
            @Override
            public void onBindViewHolder(BaseViewHolder holder, int position) {
                ImageView image = (ImageView) holder.getView(R.id.iv_cover);
                TextView title = (TextView) holder.getView(R.id.tv_title);
                TextView length = (TextView) holder.getView(R.id.tv_video_length);

                // Listeners are recreated on every bind and capture this row's item, so a recycled
                // holder acts on the item it currently shows.
                final VideoInfo videoInfo = mData.get(position);
                title.setText(videoInfo.getTitle());
                length.setText(videoInfo.getLength());

                // The cover is the thumbnail path set by the presenter and is absent when no
                // thumbnail file was found. The GlideUtils option is built from bg_banner_test.
                Glide.with(DraftFragment.this).load(videoInfo.getCover())
                        .apply(GlideUtils.getOption(R.drawable.bg_banner_test))
                        .into(image);

                holder.getItemView().setOnClickListener(new OnClick(videoInfo) {
                    @Override
                    public void onClick(View v) {
                        File file = new File(videoInfo.getPath());
                        // A record can outlive its file, so the path is checked before playing; a
                        // missing or non-regular file only shows a toast.
                        if (file.exists() && file.isFile()) {
                            SDKUtils.onPlayVideo(getActivity(), videoInfo.getPath());
                        }else {
                            Toast.makeText(getActivity(), "文件已删除", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                holder.getView(R.id.iv_share).setOnClickListener(new OnClick(videoInfo) {
                    @Override
                    public void onClick(View v) {
                        File file = new File(videoInfo.getPath());
                        if (file.exists() && file.isFile()) {
                            ShareUtils.share(getActivity(), videoInfo.getPath());
                        }else {
                            Toast.makeText(getActivity(), "文件已删除", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                holder.getView(R.id.iv_scrap).setOnClickListener(new OnClick(videoInfo) {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The media record is deleted first. If that throws, the file and the
                            // row are left as they are and a toast reports the failure.
                            MediaUtils.deleteVideoRecord(getActivity(), videoInfo.getId());

                            File file = new File(videoInfo.getPath());
                            if (file.exists() && file.isFile()) {
                                file.delete();
                            }
                            // The row is removed only after the record and file steps ran without
                            // an exception.
                            list.remove(videoInfo);
                            adapter.notifyDataSetChanged();
                        }catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        };
        rvList.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        presenter.loadDraftVideo(getActivity());
    }

    @Override
    protected DraftPresenter getPresenter() {
        return new DraftPresenter(this, rxSwitcher);
    }

    @Override
    public void onLoadDraftVideo(List<VideoInfo> list) {
        // Replaces the contents rather than the list object, so the adapter keeps the reference it
        // was given.
        this.list.clear();
        this.list.addAll(list);
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds the item for its listener; the overrides above read the captured final local, which is
     * the same object.
     */
    public abstract class OnClick implements View.OnClickListener {
        VideoInfo videoInfo;

        public OnClick(VideoInfo videoInfo) {
            this.videoInfo = videoInfo;
        }
    }
}
