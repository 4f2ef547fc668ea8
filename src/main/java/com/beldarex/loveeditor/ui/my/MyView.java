/*
 * Declares the callbacks that MyPresenter calls on MyActivity: the switch to logged in or out, the
 * login result, area and gender save results, and the user detail fetch.
 */
package com.beldarex.loveeditor.ui.my;

import com.beldarex.loveeditor.data.DetailUserInfo;
import com.beldarex.loveeditor.data.WechatUserInfo;
import com.beldarex.loveeditor.mvp.BaseView;

public interface MyView extends BaseView {

    void onLogin();

    void onLogout();

    void onLoginSucc(WechatUserInfo data);

    void onLoginFailed(Throwable e);

    void onModifyAreaSucc();

    void onModifyAreaFailed();

    void onModifyGenderSucc();

    void onModifyGenderFailed();

    void onUserDetailUpdate(DetailUserInfo clientUserInfo);

    void onUserDetailUpdateFailed();
}
