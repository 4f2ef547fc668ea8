/*
 * Shows the user's profile screen and drives WeChat login, profile edits and logout through
 * MyPresenter. initData asks the presenter to check the stored login flag, which leads to onLogin
 * or onLogout. onLogin fetches the user detail, and onUserDetailUpdate then fills the avatar,
 * name, VIP label, phone, area and gender. Login happens in two steps: a tap sends the WeChat auth
 * request, and later a broadcast carrying the code starts the server login, whose success loops
 * back to onLogin. Area and gender edits change their row at once and reset it if the save fails,
 * while the phone row changes only after BindPhoneActivity returns a result.
 */
package com.beldarex.loveeditor.ui.my;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.beldarex.loveeditor.R;
import com.beldarex.loveeditor.data.DetailUserInfo;
import com.beldarex.loveeditor.data.WechatUserInfo;
import com.beldarex.loveeditor.mvp.BaseActivity;
import com.beldarex.loveeditor.ui.my.bindphone.BindPhoneActivity;
import com.beldarex.loveeditor.ui.myvideo.MyVideoActivity;
import com.beldarex.loveeditor.ui.pro2.Pro2Activity;
import com.beldarex.loveeditor.utils.Preference;
import com.beldarex.loveeditor.view.CircleImageView;
import com.beldarex.loveeditor.view.MyItemView;
import com.beldarex.loveeditor.widget.pickerview.CityConfig;
import com.beldarex.loveeditor.widget.pickerview.CityPickerView;
import com.beldarex.loveeditor.widget.pickerview.GenderPickerView;
import com.beldarex.loveeditor.widget.pickerview.OnCityItemClickListener;
import com.beldarex.loveeditor.widget.pickerview.bean.CityBean;
import com.beldarex.loveeditor.widget.pickerview.bean.DistrictBean;
import com.beldarex.loveeditor.widget.pickerview.bean.ProvinceBean;
import com.socks.library.KLog;

public class MyActivity extends BaseActivity<MyPresenter> implements MyView, View.OnClickListener {

    private ImageView ivClose;
    private CircleImageView civAvatar;
    private TextView tvTitle;
    private TextView tvLoginState;
    private MyItemView itemVideo;
    private MyItemView itemGender;
    private MyItemView itemPhone;
    private MyItemView itemArea;
    private ImageView ivWcLogin;

    /**
     * Only the picker title is configured here; initData hands this config to mCityPickerView.
     */
    CityConfig cityConfig = new CityConfig.Builder().title("选择城市").build();
    private CityPickerView mCityPickerView = new CityPickerView();

    // Receives the WeChat auth code and forwards it to the server login
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields null, and then nothing is sent, so a broadcast without a code
            // is ignored.
            String code = intent.getStringExtra("wc_code");
            KLog.e("code received : code " + code);
            if (code != null)
                presenter.loginServer(code);
        }
    };

    // Registered on the first start and kept until destroy: the WeChat answer arrives while
    // another screen is in front of this one.
    private boolean receiverRegistered;

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs again each time the screen comes back to the front, so this flag stops a
        // second registration of the same receiver.
        if (receiverRegistered) return;
        receiverRegistered = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.aijianji.clip.we_chat_login.SUCCESS");
        // RECEIVER_NOT_EXPORTED, available from API 33, keeps the receiver from getting broadcasts
        // sent by other apps. Older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the one registration made in onStart.
        unregisterReceiver(receiver);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_my;
    }

    @Override
    protected MyPresenter getPresenter() {
        return new MyPresenter(this, rxSwitcher);
    }

    @Override
    protected void initView() {
        mCityPickerView.init(this);
        ivClose = findViewById(R.id.iv_close);
        civAvatar = findViewById(R.id.civ_avatar);
        tvTitle = findViewById(R.id.tv_title);
        tvLoginState = findViewById(R.id.tv_login_state);
        itemVideo = findViewById(R.id.item_video);
        itemGender = findViewById(R.id.item_gender);
        itemPhone = findViewById(R.id.item_phone);
        itemArea = findViewById(R.id.item_area);
        ivWcLogin = findViewById(R.id.iv_wc_login);
    }

    @Override
    protected void setListener() {
        ivClose.setOnClickListener(this);
        civAvatar.setOnClickListener(this);
        tvTitle.setOnClickListener(this);
        tvLoginState.setOnClickListener(this);
        itemVideo.setOnClickListener(this);
        itemGender.setOnClickListener(this);
        itemPhone.setOnClickListener(this);
        itemArea.setOnClickListener(this);
        ivWcLogin.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        mCityPickerView.setConfig(cityConfig);
        // The choice between onLogin and onLogout rests on the stored flag alone, before any
        // network call is made.
        presenter.checkLogin();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:finish();break;
            // The avatar and the title both start WeChat login. onUserDetailUpdate disables them
            // once a user is shown, and onLogout enables them again.
            case R.id.civ_avatar:
            case R.id.tv_title:
                presenter.loginToWeiXin(this);
                break;
            case R.id.tv_login_state:
                Intent mIntent = new Intent(this, Pro2Activity.class);
                mIntent.putExtra("isPay",true);
                startActivity(mIntent);
                break;
            case R.id.item_area:
                 // The saved login flag, not the row's enabled state, decides whether editing is
                 // allowed. The gender and phone rows repeat the same check.
                 if(!Preference.getBoolean("wc_is_login",false)){
                     Toast.makeText(this, "登录之后才能修改", Toast.LENGTH_LONG).show();
                     return;
                 }
                mCityPickerView.showCityPicker();
                // Each tap installs a new anonymous listener, which replaces the one from the tap
                // before.
                mCityPickerView.setOnCityItemClickListener(
                        new OnCityItemClickListener() {
                            @Override
                            public void onSelected(ProvinceBean province, CityBean city, DistrictBean district) {
                                // The row shows the choice before the server answers, and
                                // onModifyAreaFailed puts the default title back. Example: picking
                                // P, C and D gives the title P-C-D and sends the three names to
                                // changeArea.
                                itemArea.setTitle(String.format("%s-%s-%s",province.getName(),city.getName(),district.getName()));
                                presenter.changeArea(province.getName(),city.getName(),district.getName());
                            }

                            @Override
                            public void onCancel() {
                                mCityPickerView.hide();

                            }
                        });

                break;
            case R.id.item_gender:
                if(!Preference.getBoolean("wc_is_login",false)){
                    Toast.makeText(this, "登录之后才能修改", Toast.LENGTH_LONG).show();
                    return;
                }
                GenderPickerView genderPickerView = new GenderPickerView();
                genderPickerView.setOnGenderConfirm(new GenderPickerView.OnGenderConfirm() {
                    @Override
                    public void onGenderConfirm(String gender) {
                        itemGender.setTitle(gender);
                        // Any value other than the two matched cases falls back to the neutral
                        // icon. The same string then goes to changeGender, which turns it into a
                        // boolean.
                        switch (gender){
                            case "男":
                                itemGender.setIcon(R.drawable.ic_my_boy_item);
                                break;
                            case "女":
                                itemGender.setIcon(R.drawable.ic_my_girl_item);
                                break;
                            default:
                                itemGender.setIcon(R.drawable.ic_my_gender_item);
                        }
                        presenter.changeGender(gender);
                    }
                });
                genderPickerView.showGenderPicker(this);
                break;
            case R.id.item_phone:
                if(!Preference.getBoolean("wc_is_login",false)){
                    Toast.makeText(this, "登录之后才能修改", Toast.LENGTH_LONG).show();
                    return;
                }
                // Request code 123 must match the case in onActivityResult, or the bound number
                // never reaches the phone row.
                startActivityForResult(new Intent(this, BindPhoneActivity.class),123);
                break;
            case R.id.item_video:
                startActivity(new Intent(this, MyVideoActivity.class));
                break;
            case R.id.iv_wc_login:
                // One button toggles the session: when logged in it logs out, otherwise it starts
                // WeChat login. onLogout and onUserDetailUpdate swap its image to match.
                if(Preference.getBoolean("wc_is_login",false))
                    presenter.clearLogin();
                else
                    presenter.loginToWeiXin(this);
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onLogin() {
        // Only starts the detail fetch. The screen changes when onUserDetailUpdate arrives, and a
        // failed fetch leaves the screen as it was.
        presenter.getClientUserDetail();
    }

    @Override
    public void onLogout() {
        // Reverses the enabled states set in onUserDetailUpdate: the login entry points are turned
        // on and the profile rows are turned off.
        civAvatar.setEnabled(true);
        tvTitle.setEnabled(true);
        tvLoginState.setEnabled(true);
        itemArea.setEnabled(false);
        itemPhone.setEnabled(false);
        itemGender.setEnabled(false);

        civAvatar.setImageResource(R.drawable.ic_login_ph);
        tvTitle.setText("点击登陆");
        tvLoginState.setText("加入会员享专属功能");
        // setCompoundDrawables draws nothing useful without bounds, unlike the WithIntrinsicBounds
        // variant, so the drawable is first sized to its minimum width and height.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_my_login_gray);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tvLoginState.setCompoundDrawables(drawable, null, null, null);
        ivWcLogin.setImageResource(R.drawable.btn_my_wc_login);

        itemArea.setTitle("地区");
        itemPhone.setTitle("手机");
        itemGender.setTitle("性别");
        itemGender.setIcon(R.drawable.ic_my_gender_item);
    }

    @Override
    public void onLoginSucc(WechatUserInfo info) {
        // The login response is not shown directly; the screen is filled from the detail request
        // that onLogin starts.
        onLogin();
    }

    @Override
    public void onLoginFailed(Throwable e) {
        Toast.makeText(this,"登陆失败，请稍后再试",Toast.LENGTH_SHORT).show();
        // For a non-200 login state, loginServer has already cleared the stored flag, so this
        // reset matches what is stored.
        onLogout();
    }

    @Override
    public void onModifyAreaSucc() {
        Toast.makeText(this,"地区修改成功",Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onModifyAreaFailed() {
        // Undoes the title that onClick set before the server answered.
        itemArea.setTitle("地区");
    }

    @Override
    public void onModifyGenderSucc() {
        Toast.makeText(this,"修改成功",Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onModifyGenderFailed() {
        // Restores the same neutral icon and default title that onLogout writes.
        itemGender.setIcon(R.drawable.ic_my_gender_item);
        itemGender.setTitle("性别");
    }

    @Override
    public void onUserDetailUpdate(DetailUserInfo info) {
        // These enabled states mirror onLogout in reverse: the login entry points are locked and
        // the profile rows become editable.
        civAvatar.setEnabled(false);
        tvTitle.setEnabled(false);
        tvLoginState.setEnabled(false);
        itemArea.setEnabled(true);
        itemGender.setEnabled(true);
        itemPhone.setEnabled(true);
        // Glide loads the avatar address into civAvatar without blocking this method.
        Glide.with(this)
                .load(info.getK_headimg())
                .into(civAvatar);
        tvTitle.setText(info.getK_nickname());
        Drawable drawable = null;
        // The label follows the VIP flag in the detail response, not the is_vip value that
        // checkIsVip stores.
        if(info.isK_isVip()){
            tvLoginState.setText("爱剪辑VIP会员");
            drawable =getResources().getDrawable(R.drawable.ic_my_login_yellow);
        }else{
            tvLoginState.setText("加入会员享专属功能");
            drawable =getResources().getDrawable(R.drawable.ic_my_login_gray);
        }
        drawable.setBounds(0,0,drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        tvLoginState.setCompoundDrawables(drawable,null,null,null);

        ivWcLogin.setImageResource(R.drawable.btn_my_wc_logout);

        // Mask digits 4-7 of the phone number with '*'
        if(info.getK_tel()==null||info.getK_tel().length()==0){
            itemPhone.setTitle("绑定电话");
        }else {
            byte[] bytes = info.getK_tel().getBytes();
            for (int i = 3; i <= 6; i++) {
                // 42 is the ASCII code of '*'. Example: 13812345678 becomes 138****5678.
                bytes[i] = 42;
            }
            itemPhone.setTitle(new String(bytes));
        }

        // Each null part is left out. Example: "A", null, "C" gives "A-C", and "A", "B", null
        // gives "A-B".
        String area = (info.getK_province() == null ?
                "" : (info.getK_province() + "-")) +
                (info.getK_city() == null ?
                        "" : (info.getK_city() + "-")) +
                (info.getK_area() == null ? "" : info.getK_area());
        // A single trailing dash can only appear when the area is null but an earlier part is not,
        // so removing one character is enough. Example: "A", null, null gives "A-", which becomes
        // "A".
        if (area.endsWith("-"))
            area = area.substring(0, area.length() - 1);

        if(area.length()==0)
            itemArea.setTitle("地区");
        else
            itemArea.setTitle(area);

        // true selects the same icon and title as the first picker case, which matches how
        // changeGender encodes that choice.
        if(info.isK_sex()){
            itemGender.setIcon(R.drawable.ic_my_boy_item);
            itemGender.setTitle("男");
        }else {
            itemGender.setIcon(R.drawable.ic_my_girl_item);
            itemGender.setTitle("女");
        }
    }

    @Override
    public void onUserDetailUpdateFailed() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 123:
                // Only a successful bind updates the row, and the number is masked the same way as
                // in onUserDetailUpdate. A cancelled bind keeps the old title.
                if (RESULT_OK ==  resultCode) {
                    byte[] bytes = data.getStringExtra("bind_phone").getBytes();
                    for (int i = 3; i <= 6; i++) {
                        bytes[i] = 42;
                    }
                    itemPhone.setTitle(new String(bytes));
                }
                break;
        }
    }
}
