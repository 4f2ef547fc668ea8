package com.beldarex.loveeditor.widget.pickerview.bean;

/**
 * A province (or a city at province level), as the city picker gives it.
 */
public class ProvinceBean {
    private final String name;

    /**
     * Carries only the label shown on the province wheel.
     */
    public ProvinceBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
