package com.belvanex.service.upload_log.json_import;

/**
 * The "v" entry: one item fills only the engine version, three items fill OS, app and engine.
 */
public class FirmwareVersionInfo {

    public String firmwareEngineVersion;

    public String firmwareOSVersion;

    public String firmwareAPPVersion;

}
