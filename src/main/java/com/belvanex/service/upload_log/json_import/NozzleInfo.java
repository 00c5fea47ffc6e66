package com.belvanex.service.upload_log.json_import;

/**
 * One extruder of the "t" and "X" entries; Index counts from 1. All values stay strings.
 */
public class NozzleInfo {

    public String Index;

    public String SerialNumber;

    public String NozzleType;

    public String NozzleLifeTime;

    public String Temperature;

}
