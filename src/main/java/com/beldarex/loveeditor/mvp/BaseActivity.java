package com.beldarex.loveeditor.mvp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.beldarex.loveeditor.rx.RxSwitcher;

/**
 * Sets the layout, makes the presenter, then binds views, listeners and data in that order.
 */
public abstract class BaseActivity<P extends BasePresenter> extends AppCompatActivity {
    protected P presenter;
    // Made before getPresenter, which hands it on.
    protected RxSwitcher rxSwitcher = new RxSwitcher();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes());
        // The presenter is made before initView, setListener and initData, so all three may use
        // it.
        presenter = getPresenter();
        initView();
        setListener();
        initData();
    }

    protected abstract int getLayoutRes();

    protected abstract P getPresenter();

    protected abstract void initView();

    protected void setListener() {
    }

    protected void initData() {
    }

    @Override
    protected void onDestroy() {
        // Streams stop before the activity is torn down, so no result reaches a destroyed screen.
        rxSwitcher.turnOff();
        super.onDestroy();
    }
}
