package com.belvanex.service.upload_log.json_import;

/**
 * One cartridge of the "w" and "f" entries; Index counts from 1. Lengths stay strings.
 */
public class FilamentInfo {

    public String Index;

    public String RemainingLength;

    public String SerialNumber;

    public String TotalFilamentLength;

}
