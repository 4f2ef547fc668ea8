/*
 * Callbacks through which the presenter reports input errors, code-send results and bind results
 * to the screen.
 */
package com.beldarex.loveeditor.ui.my.bindphone;

import com.beldarex.loveeditor.mvp.BaseView;

public interface BindPhoneView extends BaseView {
    void onPhoneInputFailed();
    void onCodeInputFailed();
    void onVerifyCodeSend();
    void onVerifyCodeSendFailed();
    void onBindSucc();
    void onBindFailed();
}
