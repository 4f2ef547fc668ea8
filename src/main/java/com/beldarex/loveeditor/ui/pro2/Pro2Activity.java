/*
 * Shows the paid membership screen. The stored is_vip flag picks between a member layout and a
 * purchase layout, and buySucc and buyFailed apply the same two layouts when a purchase result
 * arrives. Tapping a plan stores its buy type in the presenter and opens a bottom purchase dialog.
 * On confirm, the activity may lower the price before handing off to the presenter's Alipay or
 * WeChat pay call. The presenter's receiver is registered in onStart and released in onDestroy.
 */
package com.beldarex.loveeditor.ui.pro2;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beldarex.loveeditor.R;
import com.beldarex.loveeditor.data.Payment;
import com.beldarex.loveeditor.mvp.BaseActivity;
import com.beldarex.loveeditor.ui.notice.NoticeActivity;
import com.beldarex.loveeditor.utils.Preference;
import com.beldarex.loveeditor.widget.dialog.BaseDialog;
import com.beldarex.loveeditor.widget.dialog.BottomPurchaseDialog;

import java.util.Random;

public class Pro2Activity extends BaseActivity<Pro2Presenter> implements Pro2View, View.OnClickListener {
    private ImageView ivClose;
    private TextView tvVipMon, tvVipSeason, tvVipYear;
    private TextView tvYearHint;
    private ImageView ivHelp;
    private LinearLayout llVipYear;

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregReceiver call in onDestroy, and each call passes this activity to
        // the presenter.
        presenter.regReceiver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.unregReceiver(this);
    }

    @Override
    protected Pro2Presenter getPresenter() {
        // Called by BaseActivity to build the presenter, passing this activity, which implements
        // Pro2View, together with the base class's rxSwitcher.
        return new Pro2Presenter(this, rxSwitcher);
    }

    @Override
    protected void initView() {
        ivClose = (ImageView) findViewById(R.id.iv_close);
        ivHelp = (ImageView) findViewById(R.id.iv_help);
        tvVipMon = (TextView) findViewById(R.id.tv_vip_mon);
        tvVipSeason = (TextView) findViewById(R.id.tv_vip_season);
        tvVipYear = findViewById(R.id.tv_vip_year);
        llVipYear = findViewById(R.id.ll_vip_year);
        tvYearHint = findViewById(R.id.tv_year_hint);

        // Members get every plan button disabled and the year row turned into a member badge. The
        // month button is made invisible, so it still takes up space, while the season button and
        // the year hint are removed from the layout.
        if (Preference.getBoolean("is_vip", false)) {
            tvVipSeason.setEnabled(false);
            tvVipMon.setEnabled(false);
            llVipYear.setEnabled(false);

            tvVipMon.setVisibility(View.INVISIBLE);
            tvVipSeason.setVisibility(View.GONE);
            tvYearHint.setVisibility(View.GONE);
            tvVipYear.setText("示例用户");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_my_login_yellow);
            // setCompoundDrawables draws the icon at the drawable's own bounds, so without
            // setBounds the icon would have zero size and not appear.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvVipYear.setCompoundDrawables(drawable, null, null, null);
            tvVipYear.setCompoundDrawablePadding(24);
        } else {
            // Non-members see every plan enabled and visible, with the year row's icon cleared and
            // all labels set to the purchase texts.
            tvVipSeason.setEnabled(true);
            tvVipMon.setEnabled(true);
            llVipYear.setEnabled(true);

            tvVipMon.setVisibility(View.VISIBLE);
            tvYearHint.setVisibility(View.VISIBLE);
            tvVipSeason.setVisibility(View.VISIBLE);
            tvVipMon.setText("月费会员 16");
            tvVipYear.setCompoundDrawables(null, null, null, null);
            tvVipYear.setText("年费会员");
            tvYearHint.setText("99元");
        }
        // An isPay extra opens the purchase dialog straight away with type 2, the type the season
        // button also uses.
        if (getIntent().getBooleanExtra("isPay", false))
            actionSheetDialog(2);
    }

    @Override
    protected void setListener() {
        ivClose.setOnClickListener(this);
        ivHelp.setOnClickListener(this);
        tvVipMon.setOnClickListener(this);
        tvVipSeason.setOnClickListener(this);
        llVipYear.setOnClickListener(this);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_pro2;
    }

    @Override
    public void onClick(View v) {
        // Each plan button records its buy type in the presenter before opening the dialog with
        // the same type: month 1, season 2, year row 4.
        switch (v.getId()) {
            case R.id.iv_close:
                finish();
                break;
            case R.id.iv_help:
                startActivity(new Intent(this, NoticeActivity.class));
                break;
            case R.id.tv_vip_mon:
                presenter.setBuyType(1);
                actionSheetDialog(1);
                break;
            case R.id.tv_vip_season:
                presenter.setBuyType(2);
                actionSheetDialog(2);
                break;
            case R.id.ll_vip_year:
                presenter.setBuyType(4);
                actionSheetDialog(4);
                break;
        }
    }

    /**
     * Builds a new dialog on each call. All payment work happens in the confirm callback, which
     * receives the chosen payment method, the price and the type from the dialog.
     */
    private void actionSheetDialog(final int type) {
        BottomPurchaseDialog dialog = new BottomPurchaseDialog();
        dialog.setType(type);
        dialog.setOnConfirmClick(new BottomPurchaseDialog.OnConfirmClick() {
            @Override
            public void onConfirmClick(BaseDialog dialog, Payment payment, int price, int type) {
                dialog.dismiss();

                // In about 15% of cases a slightly lower price is charged
                Random random = new Random();
                // Each listed price is kept when nextInt(100) returns 0 to 84, which is 85 of its
                // 100 values, and is otherwise replaced by the lower value beside it. For example,
                // a price of 16 becomes 15 on draws of 85 to 99. For a price outside these six,
                // setPrice is not called, so the presenter keeps whatever price it held before.
                if (16 == price) {
                    if (random.nextInt(100) < 85)
                        presenter.setPrice(price);
                    else
                        presenter.setPrice(15);
                } else if (22 == price) {
                    if (random.nextInt(100) < 85)
                        presenter.setPrice(price);
                    else
                        presenter.setPrice(21);
                } else if (42 == price) {
                    if (random.nextInt(100) < 85)
                        presenter.setPrice(price);
                    else
                        presenter.setPrice(41);
                } else if (99 == price) {
                    if (random.nextInt(100) < 85)
                        presenter.setPrice(price);
                    else
                        presenter.setPrice(97);
                } else if (48 == price) {
                    if (random.nextInt(100) < 85)
                        presenter.setPrice(price);
                    else
                        presenter.setPrice(46);
                } else if (105 == price) {
                    if (random.nextInt(100) < 85)
                        presenter.setPrice(price);
                    else
                        presenter.setPrice(103);
                }

                // The type passed on comes from the callback parameter, which shadows the outer
                // type. A payment value other than ALIPAY or WECHAT starts no payment, even though
                // the dialog has already been dismissed.
                switch (payment) {
                    case ALIPAY:
                        presenter.payViaAlipay(Pro2Activity.this, type);
                        break;
                    case WECHAT:
                        presenter.payViaWeChat(Pro2Activity.this, type, "您的付费凭证【" + Preference.getString("app_id") + "】15");
                        break;
                }
            }
        });
        // The activity's class name serves as the fragment tag.
        dialog.show(getSupportFragmentManager(), Pro2Activity.class.getName());

    }

    /**
     * Shows a success toast with the given type and applies the same member layout as the is_vip
     * branch of initView. The stored flag is not changed here.
     */
    @Override
    public void buySucc(String type) {
        Toast.makeText(this, "支付成功~" + type, Toast.LENGTH_SHORT).show();
        tvVipSeason.setEnabled(false);
        tvVipMon.setEnabled(false);
        llVipYear.setEnabled(false);

        tvVipMon.setVisibility(View.INVISIBLE);
        tvVipSeason.setVisibility(View.GONE);
        tvYearHint.setVisibility(View.GONE);
        tvVipYear.setText("示例用户");
        Drawable drawable = getResources().getDrawable(R.drawable.ic_my_login_yellow);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tvVipYear.setCompoundDrawables(drawable, null, null, null);
        tvVipYear.setCompoundDrawablePadding(24);
    }

    /**
     * Shows the error in a toast and restores the non-member layout from initView, except that the
     * month button's label is not set again.
     */
    @Override
    public void buyFailed(String err) {
        Toast.makeText(this, "支付失败~" + err, Toast.LENGTH_SHORT).show();
        tvVipSeason.setEnabled(true);
        tvVipMon.setEnabled(true);
        llVipYear.setEnabled(true);

        tvVipMon.setVisibility(View.VISIBLE);
        tvYearHint.setVisibility(View.VISIBLE);
        tvVipSeason.setVisibility(View.VISIBLE);
        tvVipYear.setCompoundDrawables(null, null, null, null);
        tvVipYear.setText("年费会员");
        tvYearHint.setText("99元");
    }
}
