/*
 * Shows details of one printer, namely the extruder, up to two filament cartridges, firmware,
 * network and a 3x3 grid of calibration values, from each QueryResult delivered to onReceive.
 * bindViews caches every text view once the layout is inflated, showQueryResult copies result
 * fields into them, and clearValues puts "--" in all of them when another printer is chosen. Both
 * of the latter use the cached views, so they only work after onCreateView has run.
 */
package com.belvanex.dashboard.fragment.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvanex.dashboard.AppResources;
import com.belvanex.dashboard.fragment.QueryFragment;
import com.belvanex.dashboard.messages.StatusMessages;
import com.belvanex.service.exector.result.QueryResult;
import com.belvanex.service.exector.state.ExtruderInfo;
import com.belvanex.service.exector.state.FilamentInfo;

public class PrinterInfoFragment extends QueryFragment {

    /**
     * Inflated layout that every cached view below is looked up in.
     */
    private View rootView;
    private TextView nozzleDiameter;
    private TextView extruderLifeTime;
    private TextView extruderSerial;
    private View filament2Block;
    private TextView filament1Material;
    private TextView filament1Color;
    private TextView filament1Serial;
    private TextView filament2Material;
    private TextView filament2Color;
    private TextView filament2Serial;
    private TextView firmwareVersion;
    private TextView printerSerial;
    private TextView printerLifeTime;
    private TextView printerIp;
    private TextView signalStrength;
    private TextView printerMac;
    private TextView printerSsid;
    private TextView calibrateValue1;
    private TextView calibrateValue2;
    private TextView calibrateValue3;
    private TextView calibrateValue4;
    private TextView calibrateValue5;
    private TextView calibrateValue6;
    private TextView calibrateValue7;
    private TextView calibrateValue8;
    private TextView calibrateValue9;


    // Each value is filled separately so that a missing field does not hide the others
    private void showQueryResult(QueryResult result) {

        // A field whose read throws keeps the text it showed before, which is "--" after
        // clearValues or the previous result's value otherwise.
        try{
            nozzleDiameter.setText(ExtruderInfo.getNozzleDiameter(result.getDistributedLocation(), result.getProductType()));
        }catch(Exception e){
        }

        try{
            extruderLifeTime.setText(StatusMessages.formatDuration(result.getExtruderTotalUsedTime()));
        }catch(Exception e){
        }

        try{
            extruderSerial.setText(result.getExtruderSerialNumber());
        }catch(Exception e){
        }


            // These run whatever the cartridge count; with a null or empty cartridge array the
            // index lookup throws, is caught, and the three filament 1 fields keep their old text.
            try {
                String filament1MaterialText=FilamentInfo.getFilamentType(result.getCartridges()[0])=="OtherMaterial"?"--":FilamentInfo.getFilamentType(result.getCartridges()[0]);
                filament1Material.setText(filament1MaterialText);
            } catch (Exception e) {
            }
            try {
                FilamentInfo.Color filamentColor = FilamentInfo.getFilamentColorID(result.getCartridges()[0]);
                filament1Color.setText(StatusMessages.getColorName(getContext(), filamentColor));
            } catch (Exception e) {
            }
            try {
                filament1Serial.setText(result.getCartridges()[0]);
            } catch (Exception e) {
            }

        // The second filament block is shown only for exactly two cartridges; a null array, one
        // cartridge, or three or more all hide it.
        if (result.getCartridges()!=null&&result.getCartridges().length == 2) {
            filament2Block.setVisibility(View.VISIBLE);
            try {
                filament2Material.setText(FilamentInfo.getFilamentType(result.getCartridges()[1]));
            } catch (Exception e) {
            }
            try {
                FilamentInfo.Color filamentColor = FilamentInfo.getFilamentColorID(result.getCartridges()[1]);
                filament2Color.setText(StatusMessages.getColorName(getContext(), filamentColor));
            } catch (Exception e) {
            }
            try {
                filament2Serial.setText(result.getCartridges()[1]);
            } catch (Exception e) {
            }
        } else {
            filament2Block.setVisibility(View.GONE);
        }

        try{
            firmwareVersion.setText(result.getFirmwareVersion());
        }catch(Exception e){
        }
        try{
            printerSerial.setText(result.getSerialNumber());
        }catch(Exception e){
        }

        try{
            printerLifeTime.setText(StatusMessages.formatDuration(result.getLifeTimeMachine()));
        }catch(Exception e){
        }


        try{
            // If the wireless state or its wlan part is null the dereference throws and the field
            // is left as it was; the same holds for the signal, MAC and SSID fields below.
            printerIp.setText(result.getWirelessState().wlan.ip);
        }catch(Exception e){
        }

        try{
            // The raw value is shown as one of four text labels rather than as a number.
            int rssi = result.getWirelessState().wlan.rssiValue;
            String rssiValue;
            // Each band is a strict lower bound: 45 gives excellent, 40 and 35 give good, 25 gives
            // normal, and 20 or anything lower, negatives included, gives poor.
            if(rssi > 40) {
                rssiValue = getString(AppResources.Strings.wifi_excellent);
            } else if(rssi > 30) {
                rssiValue = getString(AppResources.Strings.wifi_good);
            } else if(rssi > 20) {
                rssiValue = getString(AppResources.Strings.wifi_normal);
            } else {
                rssiValue = getString(AppResources.Strings.wifi_poor);
            }

            signalStrength.setText(rssiValue);
        }catch(Exception e){ }

        try{
            printerMac.setText(result.getWirelessState().wlan.MAC);
        }catch(Exception e){ }

        try{
            printerSsid.setText(result.getWirelessState().wlan.ssid);
        }catch(Exception e){ }

        try{
            // The array is read in rows of three shown in reverse: the first three views get
            // indices 2, 1, 0, the next three 5, 4, 3, the last three 8, 7, 6. All nine share one
            // try, so with a six-element array views 1 to 6 are set and the read of index 8
            // throws, leaving views 7 to 9 unchanged.
            calibrateValue1.setText(result.getCalibration()[2]+"");
            calibrateValue2.setText(result.getCalibration()[1]+"");
            calibrateValue3.setText(result.getCalibration()[0]+"");
            calibrateValue4.setText(result.getCalibration()[5]+"");
            calibrateValue5.setText(result.getCalibration()[4]+"");
            calibrateValue6.setText(result.getCalibration()[3]+"");
            calibrateValue7.setText(result.getCalibration()[8]+"");
            calibrateValue8.setText(result.getCalibration()[7]+"");
            calibrateValue9.setText(result.getCalibration()[6]+"");
        }catch(Exception e){ }


    }



    /**
     * Must run after rootView is inflated and before any result or clear arrives, because every
     * field stays null until then. filament2Block is kept as a plain View because only its
     * visibility is changed.
     */
    private void bindViews() {
        nozzleDiameter=(TextView) rootView.findViewById(AppResources.Ids.text_nozzle_diameter);
        extruderLifeTime=(TextView) rootView.findViewById(AppResources.Ids.text_extruder_life_time);
        extruderSerial=(TextView) rootView.findViewById(AppResources.Ids.text_extruder_serial_number);
        filament2Block=rootView.findViewById(AppResources.Ids.filament2_block);
        filament1Material=(TextView) rootView.findViewById(AppResources.Ids.text_filament1_material);
        filament1Color=(TextView) rootView.findViewById(AppResources.Ids.text_filament1_color);
        filament1Serial=(TextView) rootView.findViewById(AppResources.Ids.text_filament1_serial_number);
        filament2Material=(TextView) rootView.findViewById(AppResources.Ids.text_filament2_material);
        filament2Color=(TextView) rootView.findViewById(AppResources.Ids.text_filament2_color);
        filament2Serial=(TextView) rootView.findViewById(AppResources.Ids.text_filament2_serial_number);
        firmwareVersion=(TextView) rootView.findViewById(AppResources.Ids.text_printer_firmware_version);
        printerSerial=(TextView) rootView.findViewById(AppResources.Ids.text_printer_serial_number);
        printerLifeTime=(TextView) rootView.findViewById(AppResources.Ids.text_printer_life_time);
        printerIp=(TextView) rootView.findViewById(AppResources.Ids.text_printer_ip_address);
        signalStrength=(TextView) rootView.findViewById(AppResources.Ids.text_printer_signal_strength);
        printerMac=(TextView) rootView.findViewById(AppResources.Ids.text_printer_mac);
        printerSsid=(TextView) rootView.findViewById(AppResources.Ids.text_printer_ssid);
        calibrateValue1=(TextView) rootView.findViewById(AppResources.Ids.text_calibrate_value1);
        calibrateValue2=(TextView) rootView.findViewById(AppResources.Ids.text_calibrate_value2);
        calibrateValue3=(TextView) rootView.findViewById(AppResources.Ids.text_calibrate_value3);
        calibrateValue4=(TextView) rootView.findViewById(AppResources.Ids.text_calibrate_value4);
        calibrateValue5=(TextView) rootView.findViewById(AppResources.Ids.text_calibrate_value5);
        calibrateValue6=(TextView) rootView.findViewById(AppResources.Ids.text_calibrate_value6);
        calibrateValue7=(TextView) rootView.findViewById(AppResources.Ids.text_calibrate_value7);
        calibrateValue8=(TextView) rootView.findViewById(AppResources.Ids.text_calibrate_value8);
        calibrateValue9=(TextView) rootView.findViewById(AppResources.Ids.text_calibrate_value9);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.Layouts.fragment_printer_info, container, false);
        bindViews();
        return rootView;
    }


    /**
     * Nothing changes when a query starts, so the previous values stay visible until a result
     * arrives.
     */
    @Override
    public void onBegin() {

    }

    @Override
    public void onReceive(QueryResult result) {
        // A null result leaves the screen as it is.
        if (result == null) {
            return;
        }
        showQueryResult(result);
    }

    @Override
    public void onFinish() {

    }

    /**
     * Query errors leave the displayed values as they are.
     */
    @Override
    public void onError(Exception exception) {

    }

    /**
     * Resets every text view to "--", the second filament's included even when its block is
     * hidden, but leaves that block's visibility as the last result set it. Called on printer
     * selection so the old printer's values are not shown against the new one.
     */
    public void clearValues(){
        nozzleDiameter.setText("--");
        extruderLifeTime.setText("--");
        extruderSerial.setText("--");
        filament1Material.setText("--");
        filament1Color.setText("--");
        filament1Serial.setText("--");
        filament2Material.setText("--");
        filament2Color.setText("--");
        filament2Serial.setText("--");
        firmwareVersion.setText("--");
        printerSerial.setText("--");
        printerLifeTime.setText("--");
        printerIp.setText("--");
        signalStrength.setText("--");
        printerMac.setText("--");
        printerSsid.setText("--");
        calibrateValue1.setText("--");
        calibrateValue2.setText("--");
        calibrateValue3.setText("--");
        calibrateValue4.setText("--");
        calibrateValue5.setText("--");
        calibrateValue6.setText("--");
        calibrateValue7.setText("--");
        calibrateValue8.setText("--");
        calibrateValue9.setText("--");
    }
}
