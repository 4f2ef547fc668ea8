/*
 * Callbacks by which SplashPresenter steps SplashActivity through app-id, registration and token
 * stages.
 */
package com.beldarex.loveeditor.ui.splash;

import com.beldarex.loveeditor.mvp.BaseView;

public interface SplashView extends BaseView {
    void onAppIdStored();

    void onAppIdNotStored();

    void onTokenUpdated();

    void onTokenUpdatedFailed();

    void toUpdateToken();
}
