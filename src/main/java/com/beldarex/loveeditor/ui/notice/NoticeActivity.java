/*
 * Static help screen: it sets the title and one text view in initView and loads nothing, so it
 * needs no presenter and getPresenter returns null. The notes are joined with line breaks into one
 * string, one numbered point per line.
 */
package com.beldarex.loveeditor.ui.notice;

import android.widget.TextView;

import com.beldarex.loveeditor.R;
import com.beldarex.loveeditor.mvp.BaseActivity;
import com.beldarex.loveeditor.mvp.BasePresenter;

/**
 * The purchase screen's help: what the VIP plans give and how paying works.
 */
public class NoticeActivity extends BaseActivity<BasePresenter> {

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_notice;
    }

    @Override
    protected BasePresenter getPresenter() {
        return null;
    }

    @Override
    protected void initView() {
        setTitle("购买须知");
        ((TextView) findViewById(R.id.tv_notice)).setText("1. 开通会员后即可使用全部主题和特效，有效期自付款成功起计算：月费会员一个月，季度会员三个月，年费会员一年。\n"
                + "2. 支持支付宝和微信支付，请在支付完成后再返回本应用。\n"
                + "3. 支付成功后会员即时生效；若未生效，请保留付费凭证并联系客服。\n"
                + "4. 会员为虚拟商品，开通后不支持退款。");
    }
}
