package com.rd.vecore.models.theme;

import com.rd.vecore.models.MVInfo;

/**
 * A registered MV with its parsed theme; the id is that of the theme.
 */
public class MvTheme extends MVInfo {

    private ThemeInfo2 themeInfo;

    @Override
    public int getId() {
        // 0 until a theme is set, the same as MVInfo.
        return themeInfo != null ? themeInfo.getId() : 0;
    }

    public ThemeInfo2 getThemeInfo() {
        return themeInfo;
    }

    public void setThemeInfo(ThemeInfo2 themeInfo) {
        this.themeInfo = themeInfo;
    }
}
