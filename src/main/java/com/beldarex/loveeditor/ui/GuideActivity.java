/*
 * Intro screen that fills its text and button in code and, on a tap, opens home and closes itself.
 */
package com.beldarex.loveeditor.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldarex.loveeditor.R;
import com.beldarex.loveeditor.mvp.BaseActivity;
import com.beldarex.loveeditor.mvp.BasePresenter;
import com.beldarex.loveeditor.ui.home.HomeContainerActivity;

/**
 * Shown on a first launch: the intro, then home.
 */
public class GuideActivity extends BaseActivity<BasePresenter> {
    private Button btnEnter;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_guide;
    }

    @Override
    protected BasePresenter getPresenter() {
        // The guide loads nothing, so the presenter field stays null; nothing here reads it.
        return null;
    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.tv_guide)).setText("欢迎使用\n选择主题，一键剪出你的视频");
        btnEnter = findViewById(R.id.btn_enter);
        btnEnter.setText("立即体验");
    }

    @Override
    protected void setListener() {
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GuideActivity.this, HomeContainerActivity.class));
                // Finishing removes the guide from the back stack, so back from home leaves home
                // rather than returning here.
                finish();
            }
        });
    }
}
