package com.belvanex.service.upload_log.json_export;

import com.google.a.a.c;

import java.util.ArrayList;
import java.util.List;

/**
 * The list starts empty, so callers can add RootLog entries without a null check.
 */
public class LogBase {
    @c(a = "r")
    public List<RootLog> rootLogList = new ArrayList<>();

}
