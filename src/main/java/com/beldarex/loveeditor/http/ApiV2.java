/*
 * Declares the server endpoints as Retrofit methods, each returning an RxJava Observable that
 * wraps the reply in BaseResponse or BaseListResponse. Two request styles are used: JSON methods
 * send a RequestBody or JsonRequestBody with JSON Content-Type and Accept headers, while
 * FormUrlEncoded methods send one form field such as rows, device or appId. Paths are relative, so
 * they resolve against the base URL of the Retrofit instance that builds this interface. A request
 * is sent only once its Observable is subscribed.
 */
package com.beldarex.loveeditor.http;

import com.beldarex.loveeditor.data.AlipayOrderInfo;
import com.beldarex.loveeditor.data.BaseListResponse;
import com.beldarex.loveeditor.data.BaseResponse;
import com.beldarex.loveeditor.data.DetailUserInfo;
import com.beldarex.loveeditor.data.NewVersion;
import com.beldarex.loveeditor.data.PriceInfo;
import com.beldarex.loveeditor.data.ThemeInfo;
import com.beldarex.loveeditor.data.ThemeWrapper;
import com.beldarex.loveeditor.data.UserInfo;
import com.beldarex.loveeditor.data.WechatUserInfo;
import com.beldarex.loveeditor.data.WxOrderInfo;
import com.beldarex.loveeditor.db.entity.BannerInfo;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface ApiV2 {
    /**
     * The trailing comma and blank line inside the header array are legal Java; only the two
     * header strings are sent.
     */
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json",

    })
    @POST("SMS/SendSms")
    Observable<BaseResponse<Boolean>> sendSms(@Body JsonRequestBody body);

    @Headers({
            "Content-Type: application/json",
            "Accept: application/json",

    })
    @POST("SMS/CheckSmsCode")
    Observable<BaseResponse<Boolean>> checkSms(@Body JsonRequestBody body);

    @Headers({
            "Content-Type: application/json",
            "Accept: application/json",

    })
    @POST("User/ChangeSex")
    Observable<BaseResponse<Boolean>> changeGender(@Body JsonRequestBody body);

    /**
     * Takes a plain okhttp RequestBody rather than JsonRequestBody; DebugInterceptor prints only
     * JsonRequestBody content as JSON and reports other bodies, apart from form and multipart
     * ones, as unhandled.
     */
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json",

    })
    @POST("Update/GetNewest")
    Observable<BaseResponse<NewVersion>> checkNewVersion(@Body RequestBody body);

    @Headers({
            "Content-Type: application/json",
            "Accept: application/json",

    })
    @POST("User/ChangeAddress")
    Observable<BaseResponse<Boolean>> changeArea(@Body JsonRequestBody body);

    @Headers({
            "Content-Type: application/json",
            "Accept: application/json",

    })
    @POST("User/BindPhone")
    Observable<BaseResponse<Boolean>> bindPhone(@Body JsonRequestBody body);

    @Headers({
            "Content-Type: application/json",
            "Accept: application/json",

    })
    @POST("Theme/GetListPage")
    Observable<BaseResponse<ThemeWrapper>> getThemeWithPage(@Body RequestBody body);


    @Headers({
            "Content-Type: application/json",
            "Accept: application/json",

    })
    @POST("User/AddUser")
    Observable<BaseResponse<String>> addUser(@Body RequestBody body);

    /**
     * Has no parameters, so the request carries only headers, such as the Token that
     * HeaderInterceptor adds when it is installed on the client.
     */
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"

    })
    @POST("User/GetClientUserDetail")
    Observable<BaseResponse<DetailUserInfo>> getClientUserDetail();

    /**
     * The token comes back as a String inside BaseResponse; HeaderInterceptor reads tokens from
     * Preference, so a caller must store it there for later requests to carry it.
     */
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"

    })
    @POST("Account/GetTokenByAppId")
    Observable<BaseResponse<String>> getToken(@Body RequestBody body);

    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"

    })
    @POST("Payment/CreateWeChatAppPayOrder")
    Observable<BaseResponse<WxOrderInfo>> createWeChatPayOrder(@Body JsonRequestBody body);

    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"

    })
    @POST("Payment/CreateAlipayAppPayOrder")
    Observable<BaseResponse<AlipayOrderInfo>> createAliPayOrder(@Body JsonRequestBody body);

    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"

    })
    @POST("Payment/PaySuccssSyncCallback")
    Observable<BaseResponse<Boolean>> paySuccssSyncCallback(@Body JsonRequestBody body);

    /**
     * 获取微信登陆用户信息
     */
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    @POST("Account/WeChatLogin")
    Observable<BaseResponse<WechatUserInfo>> wechatLoginServer(@Body JsonRequestBody body);

    /**
     * Typed as Object, so the data part of the reply is not mapped to a specific class;
     * updateActivity does the same.
     */
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"

    })
    @POST("UserBuy/AddBuyRecord")
    Observable<BaseResponse<Object>> addBuyRecord(@Body RequestBody body);

    /**
     * 获取首页滚动图片
     */
    @FormUrlEncoded
    @POST("Banner/GetList")
    Observable<BaseListResponse<BannerInfo>> getBanner(@Field("rows") int rows);

    /**
     * 获取主题
     */
    @Deprecated
    @FormUrlEncoded
    @POST("Theme/GetList")
    Observable<BaseListResponse<ThemeInfo>> getTheme(@Field("rows") int rows);

    /**
     * 获取价格
     */
    @FormUrlEncoded
    @POST("UserBuy/GetPrice")
    Observable<BaseResponse<PriceInfo>> getPrice(@Field("device") int device);

    /**
     * Form-encoded calls send appId as a body field and declare no JSON headers.
     */
    @FormUrlEncoded
    @POST("UserBuy/IsFreeUser")
    Observable<BaseResponse<Boolean>> isFreeUser(@Field("appId") String appId);

    @FormUrlEncoded
    @POST("User/GetDetail")
    Observable<BaseResponse<UserInfo>> getUserInfo(@Field("appId") String appId);

    @FormUrlEncoded
    @POST("Statistics/UpdateActivity")
    Observable<BaseResponse<Object>> updateActivity(@Field("appId") String appId);
}
