/*
 * Only items is read: HomePresenter hands it to home's grid.
 */
package com.beldarex.loveeditor.data;

import java.util.List;

/**
 * One page of themes.
 */
public class ThemeWrapper {
    private List<ThemeInfo> items;

    public List<ThemeInfo> getItems() {
        return items;
    }
}
