/*
 * Exercises the profile screen and the bind-phone screen against the test server. Helpers seed
 * users and call the server directly over OkHttp, outside the app's client, both to set up state
 * and to read back what the screen saved. Tests sign in either through the WeChat answer path or
 * by writing the login preferences. They then drive rows, dialogs and buttons and check titles,
 * images, toasts and the server's request counts. Rx scheduler hooks that some tests set are
 * cleared after each test.
 */
package com.beldarex.loveeditor.ui.my;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldarex.loveeditor.R;
import com.beldarex.loveeditor.ServerTestBase;
import com.beldarex.loveeditor.ui.home.HomeContainerActivity;
import com.beldarex.loveeditor.ui.my.bindphone.BindPhoneActivity;
import com.beldarex.loveeditor.utils.Preference;
import com.beldarex.loveeditor.view.MyItemView;
import com.beldarex.loveeditor.wxapi.WXEntryActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.Scheduler;
import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyActivityTest extends ServerTestBase {

    /**
     * This is the app id stored before each test and sent with each seeded user; server.markPaid
     * also takes it.
     */
    private static final String APP_ID = "app-1";
    private static final String PHONE = "13812345678";

    private MyActivity activity;

    @Before
    public void setUp() {
        Preference.putString("app_id", APP_ID);
    }

    @After
    public void tearDown() {
        // Undoes the handlers set by useSchedulers, so later tests get the normal computation and
        // io schedulers.
        RxJavaPlugins.reset();
    }

    /** A request to the stand-in made as another client would; answers the reply's data. */
    private JsonObject post(String path, String json, String token) throws Exception {
        // The URL is base_url plus the path; the Token header is added only when a token is given,
        // since seedUser posts before any token exists.
        Request.Builder request = new Request.Builder()
                .url(RuntimeEnvironment.getApplication().getString(R.string.base_url) + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json));
        if (token != null)
            request.header("Token", token);
        // Runs synchronously on the test thread and parses the whole reply body as one JSON
        // object; callers read its data member.
        String reply = new OkHttpClient().newCall(request.build()).execute().body().string();
        return new JsonParser().parse(reply).getAsJsonObject();
    }

    /** A user on the server for APP_ID; answers its token. */
    private String seedUser() throws Exception {
        // The server answers AddUser with the new user's token in data, and the name and address
        // fields here are what the profile later shows.
        return post("User/AddUser", "{\"k_appId\":\"" + APP_ID + "\",\"k_name\":\"小明\",\"k_province\":\"四川\","
                + "\"k_city\":\"成都\",\"k_area\":\"武侯区\"}", null).get("data").getAsString();
    }

    /** Signed in as the seeded user, the way MyPresenter.loginServer leaves the preferences. */
    private void launchSignedIn() throws Exception {
        // No WeChat answer is involved here: the seeded token and the login flag are written
        // directly, and then the test waits for the name to load.
        Preference.putString("wc_token", seedUser());
        Preference.putBoolean("wc_is_login", true);
        launch();
        waitForTitle(R.id.tv_title, "小明");
    }

    private void launch() {
        activity = Robolectric.buildActivity(MyActivity.class).setup().get();
    }

    private String title(int id) {
        View view = activity.findViewById(id);
        // A MyItemView row keeps its label in its second child; any other id is read as a plain
        // TextView.
        return view instanceof MyItemView
                ? ((TextView) ((MyItemView) view).getChildAt(1)).getText().toString()
                : ((TextView) view).getText().toString();
    }

    private void waitForTitle(final int id, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(title(id));
            }
        });
    }

    private void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private int imageOf(int id) {
        // Compares drawables by the resource id they were created from, as recorded by
        // Robolectric's shadow.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper lets posted work and finished replies run before the caller
        // asserts.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void homeOpensTheLoggedOutProfileAndNoWeChatAppStopsTheSignIn() {
        HomeContainerActivity home = Robolectric.setupActivity(HomeContainerActivity.class);
        home.findViewById(R.id.tv_my).performClick();
        // The profile is opened from the intent that home started, so the test covers the home
        // entry as well as the logged-out labels.
        activity = Robolectric.buildActivity(MyActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("点击登陆", title(R.id.tv_title));
        assertEquals("加入会员享专属功能", title(R.id.tv_login_state));
        assertEquals("地区", title(R.id.item_area));
        assertEquals("手机", title(R.id.item_phone));
        assertEquals("性别", title(R.id.item_gender));
        assertEquals(R.drawable.btn_my_wc_login, imageOf(R.id.iv_wc_login));
        assertEquals(R.drawable.ic_login_ph, imageOf(R.id.civ_avatar));
        assertFalse(activity.findViewById(R.id.item_area).isEnabled());
        // The title starts the sign-in, which stops at a toast without the WeChat app
        click(R.id.tv_title);
        assertEquals("用户未安装微信", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No WeChat package is installed, so no sign-in request may reach the server.
        assertEquals(0, server.requests("Account/WeChatLogin"));
    }

    @Test
    public void signInShowsTheServersUser() throws Exception {
        String token = seedUser();
        // Before the screen opens, the seeded user gets a phone bound with the SMS code the server
        // recorded, a sex of true and a paid mark.
        post("SMS/SendSms", "{\"PhoneNumber\":\"" + PHONE + "\",\"SendType\":3}", token);
        post("User/BindPhone", "{\"PhoneNumber\":\"" + PHONE + "\",\"SmsCode\":\"" + server.smsCode(PHONE) + "\"}", token);
        post("User/ChangeSex", "{\"k_sex\":true}", token);
        server.markPaid(APP_ID);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Installing a package under this name makes the app see WeChat as installed, unlike in
        // the logged-out test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        // Another screen was opened from the profile and closed, so it started twice
        activity = Robolectric.buildActivity(MyActivity.class).setup().pause().stop().restart().start().resume().get();

        click(R.id.iv_wc_login);
        // The stand-in plays the WeChat app, which answers through WXEntryActivity
        Intent answer = shadowOf(activity).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Creating WXEntryActivity with that intent delivers the answer, and the profile then
        // loads the user from the server.
        Robolectric.buildActivity(WXEntryActivity.class, answer).create();
        waitForTitle(R.id.tv_title, "小明");

        assertTrue(Preference.getBoolean("wc_is_login", false));
        // The member look: the yellow badge, not the gray one of "加入会员享专属功能"
        assertEquals(R.drawable.ic_my_login_yellow, shadowOf(((TextView) activity.findViewById(R.id.tv_login_state)).getCompoundDrawables()[0]).getCreatedFromResId());
        // The phone keeps its first three and last four of its eleven digits, with the middle four
        // masked.
        assertEquals("138****5678", title(R.id.item_phone));
        // The area is province, city and district joined by hyphens, taken from the seeded user.
        assertEquals("四川-成都-武侯区", title(R.id.item_area));
        assertEquals("男", title(R.id.item_gender));
        assertEquals(R.drawable.btn_my_wc_logout, imageOf(R.id.iv_wc_login));
        assertTrue(activity.findViewById(R.id.item_area).isEnabled());
        assertEquals(1, server.requests("Account/WeChatLogin"));
    }

    @Test
    public void logoutClearsTheProfileAndKeepsTheToken() throws Exception {
        launchSignedIn();
        // Logout must clear the login flag and the stored city but leave this token in place.
        String token = Preference.getString("wc_token");
        click(R.id.iv_wc_login);
        assertFalse(Preference.getBoolean("wc_is_login", true));
        assertEquals(token, Preference.getString("wc_token"));
        assertEquals("", Preference.getString("user_city"));
        assertEquals("点击登陆", title(R.id.tv_title));
        assertEquals("地区", title(R.id.item_area));
        assertEquals(R.drawable.btn_my_wc_login, imageOf(R.id.iv_wc_login));
    }

    @Test
    public void editsNeedTheLogin() {
        launch();
        for (int id : new int[]{R.id.item_gender, R.id.item_area, R.id.item_phone}) {
            // The toast is cleared for each row, so each assertion sees the toast of this click
            // and not the one before.
            ShadowToast.reset();
            click(id);
            assertEquals("登录之后才能修改", ShadowToast.getTextOfLatestToast());
        }
        // Besides the toast, no dialog opens and no screen starts for any of the three rows.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void genderSavedOrRevertedWhenRefused() throws Exception {
        launchSignedIn();
        // The seeded user never set a sex, and the row shows the female label for that user.
        assertEquals("女", title(R.id.item_gender));
        click(R.id.item_gender);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The row updates as soon as the choice is made, before the server's toast arrives.
        assertEquals("男", title(R.id.item_gender));
        waitForToast("修改成功");
        assertTrue(post("User/GetClientUserDetail", "", Preference.getString("wc_token"))
                .getAsJsonObject("data").get("k_sex").getAsBoolean());

        server.refuse("User/ChangeSex");
        click(R.id.item_gender);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // On a refused change the row falls back to its plain label, and the server counts both
        // attempts.
        waitForTitle(R.id.item_gender, "性别");
        assertEquals(2, server.requests("User/ChangeSex"));
    }

    private void confirmCity() {
        // The positive button accepts the picker's initial choice, which the test expects to be
        // the first Beijing district.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void areaSavedOrRevertedWhenRefused() throws Exception {
        launchSignedIn();
        click(R.id.item_area);
        confirmCity();
        assertEquals("北京市-市辖区-东城区", title(R.id.item_area));
        waitForToast("地区修改成功");
        // Only the city part goes into the user_city preference.
        assertEquals("市辖区", Preference.getString("user_city"));
        JsonObject user = post("User/GetClientUserDetail", "", Preference.getString("wc_token")).getAsJsonObject("data");
        assertEquals("北京市", user.get("k_province").getAsString());
        assertEquals("东城区", user.get("k_area").getAsString());

        server.refuse("User/ChangeAddress");
        click(R.id.item_area);
        confirmCity();
        // A refused address change returns the row to its plain label.
        waitForTitle(R.id.item_area, "地区");
    }

    // Bind phone: the profile's phone row opens it for result 123

    private Intent bindIntent;
    private BindPhoneActivity bind;

    private void openBindPhone() throws Exception {
        launchSignedIn();
        click(R.id.item_phone);
        // The phone row opens bind-phone for a result, and the started intent builds the second
        // screen.
        bindIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        bind = Robolectric.buildActivity(BindPhoneActivity.class, bindIntent).setup().get();
    }

    private void bindClick(String phone, String code, int button) {
        ((TextView) bind.findViewById(R.id.et_phone)).setText(phone);
        ((TextView) bind.findViewById(R.id.et_code)).setText(code);
        // Both fields are set before each press, so each click sees exactly this phone and code.
        bind.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void bindRejectsABadNumberOrCode() throws Exception {
        openBindPhone();
        // This number is refused on the device, and so is a three-digit code; neither press
        // reaches the SMS endpoints.
        bindClick("12345678901", "", R.id.tv_verify_code);
        assertEquals("输入的电话号码有误", ShadowToast.getTextOfLatestToast());
        bindClick(PHONE, "123", R.id.tv_bind);
        assertEquals("验证码输入有误", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.requests("SMS/SendSms") + server.requests("SMS/CheckSmsCode"));
    }

    @Test
    public void sentCodeStartsTheCountdown() throws Exception {
        openBindPhone();
        TestScheduler clock = new TestScheduler();
        // The hooks are set after the screen opens but before the send, so the countdown
        // subscribes on this clock.
        useSchedulers(clock);
        TextView button = bind.findViewById(R.id.tv_verify_code);
        bindClick(PHONE, "", R.id.tv_verify_code);
        assertEquals(4, server.smsCode(PHONE).length());
        // Worked timeline: one second after sending, the label reads 60; at 61 s it reads 0; at 62
        // s the normal label returns and the button is enabled again.
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        assertEquals("60", button.getText().toString());
        assertFalse(button.isEnabled());
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        assertEquals("0", button.getText().toString());
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        assertEquals("获取验证码", button.getText().toString());
        assertTrue(button.isEnabled());
    }

    /** The countdown on the given clock; io work done at once on the calling thread. */
    private static void useSchedulers(final TestScheduler clock) {
        // Each request for the computation scheduler gets the TestScheduler, so timed emissions
        // fire only on advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler(new Function<Scheduler, Scheduler>() {
            @Override
            public Scheduler apply(Scheduler scheduler) {
                return clock;
            }
        });
        // Trampoline runs io work on the calling thread, so the send request finishes inside the
        // click.
        RxJavaPlugins.setIoSchedulerHandler(new Function<Scheduler, Scheduler>() {
            @Override
            public Scheduler apply(Scheduler scheduler) {
                return Schedulers.trampoline();
            }
        });
    }

    @Test
    public void wrongCodeFailsAndTheRightOneIsBoundAndShownMasked() throws Exception {
        openBindPhone();
        // A clock that never advances keeps the countdown still, while io work stays synchronous.
        useSchedulers(new TestScheduler());
        bindClick(PHONE, "", R.id.tv_verify_code);
        String code = server.smsCode(PHONE);
        // Adds one modulo 10000 and pads to four digits, so the result always differs from a
        // four-digit code: 0427 gives 0428 and 9999 gives 0000.
        String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
        bindClick(PHONE, wrong, R.id.tv_bind);
        assertEquals("验证失败或验证码超时", ShadowToast.getTextOfLatestToast());
        assertFalse(bind.isFinishing());
        // A failed check must neither finish the screen nor call BindPhone.
        assertEquals(0, server.requests("User/BindPhone"));

        bindClick(PHONE, code, R.id.tv_bind);
        assertEquals("验证成功", ShadowToast.getTextOfLatestToast());
        assertTrue(bind.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        // The two screens are built separately, so the test hands the result to the profile the
        // way the system would.
        shadowOf(activity).receiveResult(bindIntent, Activity.RESULT_OK, shadowOf(bind).getResultIntent());
        assertEquals("138****5678", title(R.id.item_phone));
        assertEquals(PHONE, post("User/GetClientUserDetail", "", Preference.getString("wc_token"))
                .getAsJsonObject("data").get("k_tel").getAsString());
    }
}
