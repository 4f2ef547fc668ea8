package com.beldarex.loveeditor.widget.pickerview.bean;

/**
 * A district or county of a city, as the city picker gives it.
 */
public class DistrictBean {
    private final String name;

    /**
     * Carries only the label shown on the district wheel.
     */
    public DistrictBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
