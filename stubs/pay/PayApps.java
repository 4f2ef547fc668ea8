/*
 * Stand-in for the pay apps (Alipay and WeChat pay): billing, which cannot be had here. No
 * payment can be made, so every order answers unpaid (the user cancelled), unless a test's own
 * call to setPaid(true) makes the payments answer paid.
 */
package pay;

import android.content.Context;
import android.content.Intent;

public final class PayApps {
    /** The result extra that the WeChat pay step hands to the app's WXPayEntryActivity. */
    public static final String EXTRA_PAID = "pay_paid";

    private static volatile boolean paid;

    private PayApps() {
    }

    /** For tests only: whether the pay step answers paid. */
    public static void setPaid(boolean paid) {
        PayApps.paid = paid;
    }

    /** The Alipay app's part: pays the signed order string and answers whether it was paid. */
    public static boolean alipay(String orderInfo) {
        // A boolean here, where Alipay's SDK answers a result map with a status.
        return paid && orderInfo != null && !orderInfo.isEmpty();
    }

    /**
     * The WeChat app's part: pays the prepay id and hands the result to the app's
     * wxapi.WXPayEntryActivity, as that app does.
     */
    public static void wechatPay(Context context, String prepayId) {
        Intent result = new Intent()
                .setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity")
                .putExtra(EXTRA_PAID, paid && prepayId != null && !prepayId.isEmpty())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(result);
    }
}
