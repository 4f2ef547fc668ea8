package com.beldarex.loveeditor.mvp;

import com.beldarex.loveeditor.rx.RxSwitcher;

/**
 * Holds the view it reports to and the switcher that cuts its streams when the screen goes.
 */
public class BasePresenter<V extends BaseView> {
    protected V view;
    protected RxSwitcher rxSwitcher;

    /**
     * The switcher is the screen's own, so the screen's turnOff ends this presenter's streams.
     */
    public BasePresenter(V view, RxSwitcher rxSwitcher) {
        this.view = view;
        this.rxSwitcher = rxSwitcher;
    }
}
