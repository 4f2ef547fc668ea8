package com.beldarex.loveeditor.ui.pro2;

import com.beldarex.loveeditor.mvp.BaseView;

/**
 * Callbacks from Pro2Presenter with the outcome of a purchase.
 */
public interface Pro2View extends BaseView {
    /**
     * The success callback; buyFailed below is its counterpart for a purchase that did not go
     * through.
     */
    void buySucc(String type);

    void buyFailed(String err);
}
