package com.beldarex.loveeditor.ui.myvideo;

/**
 * 我的视频: the finished AJJ_VIDEO exports, listed, played, shared and deleted like the drafts.
 */
public class MyVideoFragment extends DraftFragment {

    @Override
    protected DraftPresenter getPresenter() {
        return new DraftPresenter(this, rxSwitcher) {
            @Override
            protected boolean isListed(int tag) {
                // Only the listing differs from the drafts: every tag but 1 shows here.
                return tag != 1;
            }
        };
    }
}
