/*
 * An immutable settings object made through its Builder. A Builder with no title set gives a null
 * title.
 */
package com.beldarex.loveeditor.widget.pickerview;

/**
 * How the city picker looks: its title.
 */
public class CityConfig {
    private final String title;

    /**
     * The values are copied at build time, so later Builder calls do not reach a built config.
     */
    private CityConfig(Builder builder) {
        title = builder.title;
    }

    public String getTitle() {
        return title;
    }

    public static class Builder {
        private String title;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public CityConfig build() {
            return new CityConfig(this);
        }
    }
}
