/*
 * Fragment base that runs the layout, presenter and binding steps inside onCreateView, so they
 * repeat each time the view is recreated, with a new presenter each time. The switcher is turned
 * off when the view goes; since it is not sticky, streams started by a recreated view run
 * normally.
 */
package com.beldarex.loveeditor.mvp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldarex.loveeditor.rx.RxSwitcher;

/**
 * Inflates the layout, makes the presenter, then binds the views and loads the data.
 */
public abstract class BaseFragment<P extends BasePresenter> extends Fragment {
    protected P presenter;
    protected RxSwitcher rxSwitcher = new RxSwitcher();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes(), container, false);
        // Made after inflation and before initView and initData, so both can already use it.
        presenter = getPresenter();
        initView(view);
        initData();
        return view;
    }

    protected abstract int getLayoutRes();

    protected abstract void initView(View view);

    protected abstract P getPresenter();

    protected void initData() {
    }

    @Override
    public void onDestroyView() {
        rxSwitcher.turnOff();
        super.onDestroyView();
    }
}
