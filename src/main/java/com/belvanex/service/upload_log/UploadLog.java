/*
 * Builds usage logs and uploads them to the web API through BaseWebApi.postJson. WriteMachineLog
 * parses a printer status reply with XyzPrinterQueryV3Result, copies printer, host and filament
 * data into a new RootLog and appends it to the shared logBase. SendMachineLog then posts that
 * whole list, so the WriteMachineLog calls made before it decide what goes out. UploadLocationLog
 * posts a separate small map and only logs the answer. The GMT time helpers are package-visible
 * and are also used by SliceUploadLog.
 */
package com.belvanex.service.upload_log;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.belvanex.service.upload_log.json_export.FilamentLog;
import com.belvanex.service.upload_log.json_export.LogBase;
import com.belvanex.service.upload_log.json_export.RootLog;
import com.belvanex.service.upload_log.json_import.FilamentInfo;
import com.belvanex.service.upload_log.json_import.NozzleInfo;
import com.belvanex.service.upload_log.json_import.XyzPrinterInfo;
import com.belvanex.service.upload_log.json_import.XyzPrinterQueryV3Result;
import com.belvanex.service.webapi.BaseJsonResponse;
import com.belvanex.service.webapi.BaseWebApi;
import com.belvanex.service.webapi.json.GoogleLResult;
import com.belvanex.xyzapp.app.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Machine log: each WriteMachineLog turns a raw printer status reply into one RootLog of the
 * LogBase that SendMachineLog uploads. The location log is uploaded on its own.
 */
public class UploadLog extends BaseWebApi {
    private static final String TAG = "UploadLog";

    /**
     * Holds every RootLog written so far. Nothing in this class empties it, so each SendMachineLog
     * posts all records written since construction.
     */
    private LogBase logBase = new LogBase();

    public UploadLog(Context context) {
        super(context);
    }

    /**
     * Makes a new SimpleDateFormat on each call, since that class keeps mutable state. The English
     * locale fixes the digits, and the zone is forced to GMT so that the output matches the
     * literal +00:00 that now() appends.
     */
    static String formatTime(Date date, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }

    /**
     * GMT time in the form the slicing start time is written in, e.g. 2024-01-31T08:15:00.000+00:00.
     */
    static String now() {
        // The +00:00 in the pattern is literal text, not a zone field, so it is correct only
        // because formatTime formats in GMT.
        return formatTime(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS+00:00");
    }

    /**
     * The server answers with the location it places the request at.
     */
    public void UploadLocationLog(String email, String printerSerialNumber, String appVersion, String appName) {
        // LinkedHashMap keeps the keys in insertion order, email first and t last, when the map is
        // serialised.
        Map<String, String> locationLog = new LinkedHashMap<String, String>();
        locationLog.put("email", email);
        locationLog.put("n", printerSerialNumber);
        locationLog.put("w", appVersion);
        locationLog.put("st", appName);
        locationLog.put("t", now());

        postJson(R.string.api_upload_location_log, locationLog, GoogleLResult.class, new ResultListener() {
            @Override
            public void onResult(BaseJsonResponse response) {
                // The cast relies on GoogleLResult.class being the response type given to
                // postJson. A success whose location is null is reported as a failure.
                if (response.succeed() && ((GoogleLResult) response).location != null) {
                    GoogleLResult.Location location = ((GoogleLResult) response).location;
                    Log.d(TAG, "Location log sent: " + location.lat + "," + location.lng);
                } else {
                    Log.e(TAG, "Location log failed: " + response.responseMessage);
                }
            }
        });
    }

    /**
     * printerStatus is the raw reply to the status query; null gives a log without printer data.
     */
    public void WriteMachineLog(String printerStatus, String appVersion, String appName, String androidId, String startTime) {
        // Only the printer info of the parsed reply is used. Each list read below may be null or
        // empty, so each one is checked before its first item is taken.
        XyzPrinterInfo info = new XyzPrinterQueryV3Result().transformData(printerStatus).mPrinterInfo;
        RootLog rootLog = new RootLog();

        rootLog.printerLog.printerModeName = info.printerModelName;
        rootLog.printerLog.printerSerialNumber = info.printerSerialNumber;
        // Only the first nozzle, the first life-time entry and the first firmware entry are
        // logged; further entries are not copied.
        if (info.nozzleInfoList != null && !info.nozzleInfoList.isEmpty()) {
            NozzleInfo nozzle = info.nozzleInfoList.get(0);
            rootLog.printerLog.nozzleType = nozzle.NozzleType;
            rootLog.printerLog.nozzleSerialnumber = nozzle.SerialNumber;
            rootLog.printerLog.nozzleLifeTime = nozzle.NozzleLifeTime;
        }
        if (info.lifeTimeList != null && !info.lifeTimeList.isEmpty()) {
            rootLog.printerLog.printerLifeTime = info.lifeTimeList.get(0).printerLifeTime;
            rootLog.printerLog.extruderLifeTime = info.lifeTimeList.get(0).extruderLifeTime;
        }
        if (info.firmwareVersionInfoList != null && !info.firmwareVersionInfoList.isEmpty()) {
            rootLog.printerLog.firmwareEngineVersion = info.firmwareVersionInfoList.get(0).firmwareEngineVersion;
        }
        rootLog.printerLog.errorCode = info.errorCode;

        rootLog.hostLog.host = "Android";
        rootLog.hostLog.hostModel = Build.MODEL;
        rootLog.hostLog.hostVersion = Build.VERSION.RELEASE;
        rootLog.hostLog.softwareVersion = appVersion;
        rootLog.hostLog.sw_type = appName;

        // Unlike the nozzle, every filament cartridge in the reply gets its own FilamentLog.
        if (info.filamentInfoList != null) {
            for (FilamentInfo filament : info.filamentInfoList) {
                FilamentLog filamentLog = new FilamentLog();
                // The full class name is needed because the imported FilamentInfo is the
                // json_import one. The exector.state class derives the colour enum and the type
                // from the serial number.
                filamentLog.filamentColor = com.belvanex.service.exector.state.FilamentInfo
                        .getFilamentColorID(filament.SerialNumber).name();
                filamentLog.filamentModel = com.belvanex.service.exector.state.FilamentInfo
                        .getFilamentType(filament.SerialNumber);
                filamentLog.filamentSerialNumber = filament.SerialNumber;
                Date date = XyzPrinterQueryV3Result.getFilamentManufactureDate(filament.SerialNumber);
                // A null date is kept as a null manufactureDate, because formatting null would
                // throw.
                filamentLog.manufactureDate = date == null ? null : formatTime(date, "yyyy-MM-dd");
                filamentLog.remainingFilamentLength = filament.RemainingLength;
                filamentLog.totalFilamentLength = filament.TotalFilamentLength;
                rootLog.filamentLogList.add(filamentLog);
            }
        }

        rootLog.Universally_Unique_Identifier = androidId;
        // createTime is the moment of writing, while slicingStart is whatever string the caller
        // passes, for example a value it took from now() earlier.
        rootLog.createTime = now();
        rootLog.slicingStart = startTime;
        // Appends rather than replaces, so records accumulate until SendMachineLog posts them.
        logBase.rootLogList.add(rootLog);
    }

    public void SendMachineLog() {
        // Sends every collected RootLog in one request. The answer only reaches the log; nothing
        // is retried or cleared here.
        postJson(R.string.api_upload_machine_log, logBase, BaseJsonResponse.class, new ResultListener() {
            @Override
            public void onResult(BaseJsonResponse response) {
                if (response.succeed()) {
                    Log.d(TAG, "Machine log sent: " + logBase.rootLogList.size() + " record(s)");
                } else {
                    Log.e(TAG, "Machine log failed: " + response.responseMessage);
                }
            }
        });
    }
}
