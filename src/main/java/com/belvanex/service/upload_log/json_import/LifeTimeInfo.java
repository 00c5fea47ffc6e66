package com.belvanex.service.upload_log.json_import;

/**
 * The "L" entry: printer and extruder life time, and the last printing time when sent.
 */
public class LifeTimeInfo {

    public String printerLifeTime;

    public String extruderLifeTime;

    public String lastPrintingTime;

}
