/*
 * Receives the loaded, sorted draft list from the presenter.
 */
package com.beldarex.loveeditor.ui.myvideo;

import com.beldarex.loveeditor.db.entity.VideoInfo;
import com.beldarex.loveeditor.mvp.BaseView;

import java.util.List;

public interface DraftView extends BaseView {
    void onLoadDraftVideo(List<VideoInfo> list);
}
