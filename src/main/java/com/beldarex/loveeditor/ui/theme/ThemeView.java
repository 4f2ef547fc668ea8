/*
 * Callbacks delivering the loaded theme list and the stored VIP flag to ThemeActivity.
 */
package com.beldarex.loveeditor.ui.theme;

import com.beldarex.loveeditor.data.ThemeInfo;
import com.beldarex.loveeditor.mvp.BaseView;

import java.util.List;

public interface ThemeView extends BaseView {
    void onThemeLoad(List<ThemeInfo> themeInfos);

    void isVip(boolean b);
}
