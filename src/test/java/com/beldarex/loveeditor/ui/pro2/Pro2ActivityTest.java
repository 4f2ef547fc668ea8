/*
 * Robolectric tests of Pro2Activity's purchase flow against the test server that ServerTestBase
 * provides. Each test launches the activity, picks a plan, taps a payment button on the purchase
 * sheet, then checks the toast, the plan views, the stored "is_vip" flag and how many requests
 * reached given server paths. The device id is stored as "app_id" before every test, and PayApps
 * is set back to unpaid after it, so one test's paid state does not carry into the next. The sheet
 * helper works only once the activity has added the sheet fragment.
 */
package com.beldarex.loveeditor.ui.pro2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.beldarex.loveeditor.R;
import com.beldarex.loveeditor.ServerTestBase;
import com.beldarex.loveeditor.ui.notice.NoticeActivity;
import com.beldarex.loveeditor.utils.Preference;
import com.beldarex.loveeditor.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import pay.PayApps;

public class Pro2ActivityTest extends ServerTestBase {
    /**
     * The same id is handed to server.markPaid, so the server's record and the stored app_id name
     * one device.
     */
    private static final String APP_ID = "device-1";

    @Before
    public void storeAppId() {
        Preference.putString("app_id", APP_ID);
    }

    @After
    public void unpaid() {
        PayApps.setPaid(false);
    }

    /**
     * A null intent is a plain launch; idling the main looper after setup runs posted work before
     * the test reads any view.
     */
    private static Pro2Activity launch(Intent intent) {
        Pro2Activity activity = Robolectric.buildActivity(Pro2Activity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The purchase sheet that Pro2Activity shows. */
    private static View sheet(Pro2Activity activity) {
        // The sheet fragment is tagged with Pro2Activity's class name; if no sheet has been added
        // yet, findFragmentByTag returns null and getView throws NullPointerException.
        return activity.getSupportFragmentManager().findFragmentByTag(Pro2Activity.class.getName()).getView();
    }

    /** Taps a plan, pays with the given button of the sheet, and waits for the result's toast. */
    private static void buy(Pro2Activity activity, int plan, int payment) throws Exception {
        activity.findViewById(plan).performClick();
        // Idling lets the plan click's posted work add the sheet before it is searched for the
        // payment button.
        shadowOf(Looper.getMainLooper()).idle();
        sheet(activity).findViewById(payment).performClick();
        // The result arrives asynchronously, so any toast at all marks the end of the flow;
        // callers then read that latest toast.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void paidPurchaseShowsMemberLook() throws Exception {
        // Both the local pay helper and the server record are marked paid;
        // paymentTheServerDidNotReceiveFails sets only the local one and expects a failure.
        PayApps.setPaid(true);
        server.markPaid(APP_ID);
        Pro2Activity activity = launch(null);

        buy(activity, R.id.ll_vip_year, R.id.tv_alipay);

        assertEquals("支付成功~年费会员", ShadowToast.getTextOfLatestToast());
        // On success the year plan's text changes, the monthly plan is hidden, the year plan is
        // disabled, is_vip is stored, and exactly one buy record reaches the server.
        assertEquals("示例用户", text(activity, R.id.tv_vip_year));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_vip_mon).getVisibility());
        assertFalse(activity.findViewById(R.id.ll_vip_year).isEnabled());
        assertTrue(Preference.getBoolean("is_vip", false));
        assertEquals(1, server.requests("UserBuy/AddBuyRecord"));
    }

    @Test
    public void unpaidWeChatPurchaseShowsFailedLook() throws Exception {
        // PayApps stays unpaid here, as the previous teardown left it.
        Pro2Activity activity = launch(null);
        activity.findViewById(R.id.tv_vip_mon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sheet(activity).findViewById(R.id.tv_wechat).performClick();
        // The WeChat app answers through WXPayEntryActivity's broadcast
        final Intent[] answer = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so the first non-null one
                // is kept in the array rather than read again later.
                answer[0] = shadowOf(activity).getNextStartedActivity();
                return answer[0] != null;
            }
        });
        assertEquals(WXPayEntryActivity.class.getName(), answer[0].getComponent().getClassName());
        // Creating WXPayEntryActivity from the captured intent replays the WeChat answer; idling
        // then delivers its result to Pro2Activity.
        Robolectric.buildActivity(WXPayEntryActivity.class, answer[0]).create();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("支付失败~支付已取消", ShadowToast.getTextOfLatestToast());
        // The unchanged year text and the still visible monthly plan show the views kept their
        // unpurchased look.
        assertEquals("年费会员", text(activity, R.id.tv_vip_year));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_vip_mon).getVisibility());
        assertFalse(Preference.getBoolean("is_vip", false));
        assertEquals(0, server.requests("Payment/PaySuccssSyncCallback"));
    }

    @Test
    public void paymentTheServerDidNotReceiveFails() throws Exception {
        // Only the local pay helper says paid; server.markPaid is not called for this device, so
        // the server has no payment to confirm.
        PayApps.setPaid(true);
        Pro2Activity activity = launch(null);

        buy(activity, R.id.tv_vip_season, R.id.tv_alipay);

        assertEquals("支付失败~未收到付款", ShadowToast.getTextOfLatestToast());
        assertFalse(Preference.getBoolean("is_vip", false));
        assertEquals(0, server.requests("UserBuy/AddBuyRecord"));
    }

    @Test
    public void isPayExtraOpensSeasonSheet() {
        // The "isPay" extra alone opens the sheet without a plan tap, and the assertions expect
        // the season plan with its price on the Alipay button.
        Pro2Activity activity = launch(new Intent().putExtra("isPay", true));

        View sheet = sheet(activity);
        assertEquals("季度会员", ((TextView) sheet.findViewById(R.id.tv_plan)).getText().toString());
        assertEquals("支付宝支付 42元", ((TextView) sheet.findViewById(R.id.tv_alipay)).getText().toString());
    }

    @Test
    public void helpIconOpensNotice() {
        Pro2Activity activity = launch(null);

        activity.findViewById(R.id.iv_help).performClick();

        // The help click starts NoticeActivity directly, so no looper idle is needed before the
        // started intent is read.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoticeActivity.class.getName(), next.getComponent().getClassName());
        // Launching the notice from that intent checks the text it actually displays.
        NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class, next).setup().get();
        assertTrue(text(notice, R.id.tv_notice).contains("付费凭证"));
    }
}
