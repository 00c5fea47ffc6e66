package com.belvanex.service.upload_log.json_import;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class XyzPrinterInfo {

    public String errorCode;// e:<error_code>,<error_code>.. as service codes
    @SerializedName("Filaments")
    public List<FilamentInfo> filamentInfoList;
    @SerializedName("Nozzles")
    public List<NozzleInfo> nozzleInfoList;
    @SerializedName("FirmwareVersion")
    public List<FirmwareVersionInfo> firmwareVersionInfoList;
    @SerializedName("lifeTime")
    public List<LifeTimeInfo> lifeTimeList;

    /**
     * Second character of the first "o" item times 1024, as a decimal string.
     */
    public String PackageSize; // o: first value

    public String printerSerialNumber; // i
    public String printerModelName; // p
    public String PrinterCustomerName; // n
    public String printerIP; // 4: wlan ip
    public String wirelessAPssid; // 4: wlan ssid

    public boolean isAutoLeveling; // o: fourth value is "a+"
    public boolean isSDCardExisting; // s: sd yes/no
    public boolean isSupportsEngraving; // s: eh 1/0
    public boolean isOpenFilament; // s: of 1/0
    public boolean isBuzzOn; // s: buzzer on/off
    public boolean isTopDoorOpening; // s: dr top
    public boolean isFrontDoorOpening; // s: dr front
    public String printerBedTemperature; // b

    public int transmitPercentage;
    public String printingPercentage; // d: first value
    public String printingElapsed; // d: second value
    public String printingEstimated; // d: third value

    public String printerStatus; // j
    public String printerCalibrated; // c, then k

    public boolean isConnected;

}
