/*
 * Both pay paths build the same order JSON from buyType and price, so setPrice must be called
 * before payViaAlipay or payViaWeChat, which set buyType themselves. Alipay runs as one stream
 * (order, pay app, then confirm), ending in buySucc or buyFailed. WeChat's stream stops once the
 * pay app is launched; its outcome reaches the receiver only between regReceiver and
 * unregReceiver, which then runs the same confirm stream for the stored order id.
 */
package com.beldarex.loveeditor.ui.pro2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.beldarex.loveeditor.App;
import com.beldarex.loveeditor.data.AlipayOrderInfo;
import com.beldarex.loveeditor.data.BaseResponse;
import com.beldarex.loveeditor.data.WxOrderInfo;
import com.beldarex.loveeditor.http.ApiException;
import com.beldarex.loveeditor.http.ApiV2;
import com.beldarex.loveeditor.http.JsonRequestBody;
import com.beldarex.loveeditor.http.RetrofitHelper;
import com.beldarex.loveeditor.mvp.BasePresenter;
import com.beldarex.loveeditor.rx.BaseTransformer;
import com.beldarex.loveeditor.rx.RxSwitcher;
import com.beldarex.loveeditor.rx.SimpleObserver;
import com.beldarex.loveeditor.utils.Preference;
import com.beldarex.loveeditor.widget.dialog.BottomPurchaseDialog;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import pay.PayApps;

/**
 * Buys a VIP plan: creates the order on the server and hands it to the pay app. A paid answer is
 * confirmed (PaySuccssSyncCallback) and recorded (AddBuyRecord) before the VIP flag is set. The
 * WeChat app answers through WXPayEntryActivity's broadcast, with the order id kept in App.
 */
public class Pro2Presenter extends BasePresenter<Pro2View> {
    /**
     * The broadcast action the receiver listens for; a sender must use this exact string.
     */
    public static final String ACTION_PAY_RESULT = "com.beldarex.loveeditor.we_chat_pay.RESULT";

    /**
     * Read at each orderJson call, including the buy record built after payment, and for the plan
     * name, so it must not change while a purchase is in flight.
     */
    private int buyType;
    /**
     * Sent as Price; stays 0 if setPrice was never called.
     */
    private int price;
    /**
     * Keeps register and unregister paired, since unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread; a paid result confirms the order id that payViaWeChat
            // stored in App, and anything else counts as cancelled.
            if (intent.getBooleanExtra(PayApps.EXTRA_PAID, false))
                subscribe(confirm(App.getWxOrderId()));
            else
                view.buyFailed("支付已取消");
        }
    };

    public Pro2Presenter(Pro2View view, RxSwitcher rxSwitcher) {
        super(view, rxSwitcher);
    }

    public void setBuyType(int buyType) {
        this.buyType = buyType;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void regReceiver(Context context) {
        // onStart calls this after every stop too; the receiver is registered once
        if (registered)
            return;
        registered = true;
        IntentFilter filter = new IntentFilter(ACTION_PAY_RESULT);
        // From API 33 an export flag is passed; RECEIVER_NOT_EXPORTED lets only broadcasts from
        // within the app reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregReceiver(Context context) {
        if (!registered)
            return;
        registered = false;
        context.unregisterReceiver(receiver);
    }

    @SuppressLint("CheckResult")
    public void payViaAlipay(Activity activity, int type) {
        buyType = type;
        // Starting from just(0) defers order creation to subscription, so orderJson and the
        // request run on the io thread and a JSONException becomes onError.
        subscribe(Observable.just(0)
                .flatMap(new Function<Integer, ObservableSource<BaseResponse<AlipayOrderInfo>>>() {
                    @Override
                    public ObservableSource<BaseResponse<AlipayOrderInfo>> apply(Integer integer) throws Exception {
                        return api().createAliPayOrder(new JsonRequestBody(orderJson(null)));
                    }
                })
                .flatMap(new Function<BaseResponse<AlipayOrderInfo>, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(BaseResponse<AlipayOrderInfo> response) throws Exception {
                        // A non-200 state throws ApiException with the server's message, which
                        // buyFailed then shows.
                        AlipayOrderInfo order = response.dataOrThrow();
                        // The pay app answers once the user has paid or cancelled
                        if (!PayApps.alipay(order.getK_orderInfo()))
                            throw new ApiException(-1, "支付已取消");
                        return confirm(order.getK_orderId());
                    }
                }));
    }

    @SuppressLint("CheckResult")
    public void payViaWeChat(final Activity activity, int type, final String note) {
        buyType = type;
        // Not routed through subscribe: this stream ends at launching the WeChat app, and its own
        // onNext checks the state so the server's message reaches buyFailed directly.
        Observable.just(0)
                .flatMap(new Function<Integer, ObservableSource<BaseResponse<WxOrderInfo>>>() {
                    @Override
                    public ObservableSource<BaseResponse<WxOrderInfo>> apply(Integer integer) throws Exception {
                        return api().createWeChatPayOrder(new JsonRequestBody(orderJson(note)));
                    }
                })
                .compose(BaseTransformer.<BaseResponse<WxOrderInfo>>io2ui())
                .compose(rxSwitcher.<BaseResponse<WxOrderInfo>>injectSwitcher())
                .subscribe(new SimpleObserver<BaseResponse<WxOrderInfo>>() {
                    @Override
                    public void onNext(BaseResponse<WxOrderInfo> response) {
                        // The state is checked by hand here, so a failed order never launches the
                        // pay app.
                        if (response.getState() != 200) {
                            view.buyFailed(response.getMsg());
                            return;
                        }
                        // The result comes back to the receiver, which confirms this order
                        App.setWxOrderId(response.getData().getK_orderId());
                        PayApps.wechatPay(activity, response.getData().getK_prepayId());
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Replaces the base toast with buyFailed, so an error is shown once.
                        view.buyFailed(e.getMessage());
                    }
                });
    }

    /** Confirms the paid order with the server, records the purchase and sets the VIP flag. */
    private Observable<String> confirm(final String orderId) {
        // Three steps in order: PaySuccssSyncCallback with the id, AddBuyRecord only after the
        // server answers true, then the VIP flag; a failure at any step skips the rest and reaches
        // onError.
        return Observable.just(orderId)
                .flatMap(new Function<String, ObservableSource<BaseResponse<Boolean>>>() {
                    @Override
                    public ObservableSource<BaseResponse<Boolean>> apply(String id) throws Exception {
                        // For an order id X the body is {"OrderId":"X"}.
                        return api().paySuccssSyncCallback(new JsonRequestBody(new JSONObject().put("OrderId", id).toString()));
                    }
                })
                .flatMap(new Function<BaseResponse<Boolean>, ObservableSource<BaseResponse<Object>>>() {
                    @Override
                    public ObservableSource<BaseResponse<Object>> apply(BaseResponse<Boolean> response) throws Exception {
                        // Data false or null counts as unpaid; the error keeps the reply's state,
                        // so a 200 reply with false still fails here.
                        if (!Boolean.TRUE.equals(response.dataOrThrow()))
                            throw new ApiException(response.getState(), "未收到付款");
                        // The order JSON is rebuilt with the current buyType and price and no
                        // note, then OrderId is added: with BuyType 1 and Price 30 the record
                        // carries AppId, ClientType, BuyType 1, Price 30 and OrderId.
                        JSONObject record = new JSONObject(orderJson(null)).put("OrderId", orderId);
                        return api().addBuyRecord(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), record.toString()));
                    }
                })
                .map(new Function<BaseResponse<Object>, String>() {
                    @Override
                    public String apply(BaseResponse<Object> response) throws Exception {
                        // Only the state matters; the record reply's data is ignored.
                        response.dataOrThrow();
                        // The stored is_vip flag is what home's theme grid checks before opening
                        // media.
                        Preference.putBoolean("is_vip", true);
                        App.setIsVip(true);
                        return BottomPurchaseDialog.planName(buyType);
                    }
                });
    }

    @SuppressLint("CheckResult")
    private void subscribe(Observable<String> purchase) {
        // subscribeOn moves the whole chain, Alipay's pay call included, to an io thread; results
        // and errors come back on the main thread unless the switcher has cut the stream.
        purchase.compose(BaseTransformer.<String>io2ui())
                .compose(rxSwitcher.<String>injectSwitcher())
                .subscribe(new SimpleObserver<String>() {
                    @Override
                    public void onNext(String plan) {
                        view.buySucc(plan);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // buyFailed shows its own toast, so not the base observer's
                        view.buyFailed(e.getMessage());
                    }
                });
    }

    /**
     * With BuyType 2, Price 30 and a null note, the object holds AppId, ClientType, BuyType 2 and
     * Price 30 but no Note key.
     */
    private String orderJson(String note) throws JSONException {
        JSONObject param = new JSONObject();
        param.put("AppId", Preference.getString("app_id"));
        param.put("ClientType", App.getClientType());
        param.put("BuyType", buyType);
        param.put("Price", price);
        if (note != null)
            param.put("Note", note);
        return param.toString();
    }

    private static ApiV2 api() {
        // The header Retrofit sends the Token header; a new ApiV2 proxy is made on every call.
        return RetrofitHelper.getHeaderRetrofit().create(ApiV2.class);
    }
}
