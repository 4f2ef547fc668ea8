package com.beldarex.loveeditor.widget.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's dialogs: inflates getLayoutRes() and hands the view to initView.
 */
public abstract class BaseDialog extends DialogFragment {

    protected abstract int getLayoutRes();

    protected abstract void initView(View view);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment adds the returned view itself.
        View view = inflater.inflate(getLayoutRes(), container, false);
        // initView runs before the view is attached, so it should only bind views found inside it.
        initView(view);
        return view;
    }
}
