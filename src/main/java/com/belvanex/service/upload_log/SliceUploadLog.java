package com.belvanex.service.upload_log;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.belvanex.service.upload_log.slice_log.SliceLogBase;
import com.belvanex.service.upload_log.slice_log.SliceRootLog;
import com.belvanex.service.webapi.BaseJsonResponse;
import com.belvanex.service.webapi.BaseWebApi;
import com.belvanex.xyzapp.app.R;

/**
 * Slice log of one model: the caller fills rootLog's model part, the WriteMachineLog calls add
 * the host and the times, and sendSliceLog uploads it.
 */
public class SliceUploadLog extends BaseWebApi {
    private static final String TAG = "SliceUploadLog";

    public SliceRootLog rootLog = new SliceRootLog();

    public SliceUploadLog(Context context) {
        super(context);
    }

    /**
     * Stamps the current time under timeKey: "t1" slicing start, "t2" slicing finish, "t3" send
     * job finish, "t4" slicing cancel. The slice log has no printer part, so printerStatus is not
     * recorded.
     */
    public void WriteMachineLog(String timeKey, String printerStatus) {
        String time = UploadLog.now();
        if ("t1".equals(timeKey)) {
            rootLog.sliceTime.slicing_start = time;
        } else if ("t2".equals(timeKey)) {
            rootLog.sliceTime.slicing_finish = time;
        } else if ("t3".equals(timeKey)) {
            rootLog.sliceTime.send_job_finish = time;
        } else if ("t4".equals(timeKey)) {
            rootLog.sliceTime.slicing_cancel = time;
        }
    }

    /**
     * Fills the host part and the slicing start time. The slice log has no printer part, so
     * printerStatus is not recorded.
     */
    public void WriteMachineLog(String printerStatus, String appVersion, String appName, String startTime) {
        rootLog.sliceHostLog.host = "Android";
        rootLog.sliceHostLog.hostModel = Build.MODEL;
        rootLog.sliceHostLog.hostVersion = Build.VERSION.RELEASE;
        rootLog.sliceHostLog.softwareVersion = appVersion;
        rootLog.sliceHostLog.sw_type = appName;
        rootLog.sliceTime.slicing_start = startTime;
    }

    public void sendSliceLog() {
        SliceLogBase sliceLogBase = new SliceLogBase();
        sliceLogBase.rootLogList.add(rootLog);
        postJson(R.string.api_upload_slice_log, sliceLogBase, BaseJsonResponse.class, new ResultListener() {
            @Override
            public void onResult(BaseJsonResponse response) {
                if (response.succeed()) {
                    Log.d(TAG, "Slice log sent: " + rootLog.slice_model.file_name);
                } else {
                    Log.e(TAG, "Slice log failed: " + response.responseMessage);
                }
            }
        });
    }
}
