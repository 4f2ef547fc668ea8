package com.beldarex.loveeditor.widget.pickerview.bean;

/**
 * A city of a province, as the city picker gives it.
 */
public class CityBean {
    private final String name;

    /**
     * Carries only the label shown on the city wheel.
     */
    public CityBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
