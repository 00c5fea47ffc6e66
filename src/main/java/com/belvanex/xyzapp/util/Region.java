package com.belvanex.xyzapp.util;

/**
 * The region whose gallery content is requested; its code is sent as the "region" parameter.
 */
public class Region {
    private final String code;

    public Region(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
