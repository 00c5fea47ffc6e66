package com.belvanex.service.upload_log.json_export;

import com.google.a.a.c;

/**
 * All values are strings. "st" is the only two-letter key; "m" is reused in other classes.
 */
public class HostLog {
    @c(a = "h")
    public String host;

    @c(a = "m")
    public String hostModel;

    @c(a = "v")
    public String hostVersion;

    @c(a = "w")
    public String softwareVersion;

    @c(a = "st")
    public String sw_type;
}
