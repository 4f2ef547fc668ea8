/*
 * Plan names and prices live in parallel arrays indexed through index(type). initView fills the
 * plan label and both payment buttons from the current type. A click on either button reports the
 * payment, its price and the type. onStart stretches the window to full width and pins it to the
 * bottom.
 */
package com.beldarex.loveeditor.widget.dialog;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldarex.loveeditor.R;
import com.beldarex.loveeditor.data.Payment;

/**
 * Purchase sheet at the bottom of the screen: shows the plan (1 month, 2 season, 4 year) and
 * lets the user pay it with Alipay or WeChat, reporting the plan's price in yuan.
 */
public class BottomPurchaseDialog extends BaseDialog implements View.OnClickListener {

    public interface OnConfirmClick {
        void onConfirmClick(BaseDialog dialog, Payment payment, int price, int type);
    }

    private static final String[] PLANS = {"月费会员", "季度会员", "年费会员"};
    /**
     * Each payment has its own prices; position 0 is the 1-month plan, 1 the season plan and 2 the
     * year plan.
     */
    private static final int[] ALIPAY_PRICES = {16, 42, 99};
    private static final int[] WECHAT_PRICES = {22, 48, 105};

    /**
     * Defaults to the 1-month plan. initView reads it once, so setType after the view is built
     * leaves the labels as they were, while clicks use the new type.
     */
    private int type = 1;
    private OnConfirmClick onConfirmClick;

    /** The plan's name for the type 1, 2 or 4. */
    public static String planName(int type) {
        return PLANS[index(type)];
    }

    public static int price(Payment payment, int type) {
        return (payment == Payment.WECHAT ? WECHAT_PRICES : ALIPAY_PRICES)[index(type)];
    }

    private static int index(int type) {
        // Maps type 1 to 0, 2 to 1 and 4 to 2; for example, price(WECHAT, 2) reads
        // WECHAT_PRICES[1] = 48.
        return type == 4 ? 2 : type - 1;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setOnConfirmClick(OnConfirmClick onConfirmClick) {
        this.onConfirmClick = onConfirmClick;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dialog_bottom_purchase;
    }

    @Override
    protected void initView(View view) {
        ((TextView) view.findViewById(R.id.tv_plan)).setText(planName(type));
        TextView tvAlipay = (TextView) view.findViewById(R.id.tv_alipay);
        TextView tvWechat = (TextView) view.findViewById(R.id.tv_wechat);
        tvAlipay.setText("支付宝支付 " + price(Payment.ALIPAY, type) + "元");
        tvWechat.setText("微信支付 " + price(Payment.WECHAT, type) + "元");
        tvAlipay.setOnClickListener(this);
        tvWechat.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog, and then the window setup
        // is skipped.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onClick(View v) {
        // Any clicked view other than tv_wechat counts as Alipay.
        Payment payment = v.getId() == R.id.tv_wechat ? Payment.WECHAT : Payment.ALIPAY;
        if (onConfirmClick != null)
            onConfirmClick.onConfirmClick(this, payment, price(payment, type), type);
    }
}
