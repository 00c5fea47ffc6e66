/*
 * Shows live printer status in a fragment that is fed query results through onReceive: extruder
 * and bed temperature against their targets, filament left on one or two spools, and ink levels.
 * onCreateView inflates the layout and bindViews stores each widget in a field. updateStatus
 * writes each QueryResult into those widgets, using calculatePercent to turn pairs of numeric
 * strings into bar percentages. resetViews puts the temperature and filament widgets back to "--"
 * placeholders with empty bars. Each section of updateStatus is wrapped on its own, so a bad or
 * missing value leaves only that section's views unchanged.
 */
package com.belvanex.dashboard.fragment.dashboard;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvanex.dashboard.AppResources;
import com.belvanex.dashboard.fragment.QueryFragment;
import com.belvanex.service.exector.result.QueryResult;
import com.belvanex.service.exector.state.ExtruderInfo;
import com.belvanex.service.exector.state.FilamentInfo;
import com.belvanex.service.exector.state.PrintBedInfo;
import com.belvanex.service.exector.state.PrinterType;

/**
 * Keeps a reference to each status widget so updateStatus can write values without repeated
 * lookups; all of them are null until onCreateView has run.
 */
public class PrinterStatusBarFragment extends QueryFragment {

    /**
     * The inflated layout from onCreateView; bindViews searches it for every widget below, so it
     * must be set first.
     */
    private View rootView;

    private ProgressBar extruderProgress;
    private TextView extruderTemperatures;
    private TextView extruderTemperatureUnit;

    /**
     * Container shown or hidden as a whole by printer type; the bed bar and text inside it are
     * still updated either way.
     */
    private View printBedBlock;
    private ProgressBar printBedProgress;
    private TextView printBedTemperature;
    private TextView printBedTemperatureUnit;

    private ProgressBar filament1Progress;
    private TextView filament1Length;
    private TextView filament1TotalLength;

    /**
     * Visible only when the result reports exactly two filament entries.
     */
    private View filament2Block;
    private ProgressBar filament2Progress;
    private TextView filament2Length;
    private TextView filament2TotalLength;

    /**
     * Shown only for two listed printer type strings; the ink text and bars are written whatever
     * its visibility.
     */
    private View inkColorBlock;
    private TextView inkBlackRemain;
    private TextView inkRedRemain;
    private TextView inkBlueRemain;
    private TextView inkYellowRemain;
    private ProgressBar inkBlackProgress;
    private ProgressBar inkRedProgress;
    private ProgressBar inkBlueProgress;
    private ProgressBar inkYellowProgress;

    /**
     * Returns target as a whole-number percentage of base, or 0 when either string is empty, is
     * the "--" placeholder or is not an integer, or when base is 0. Integer division truncates:
     * target "150" with base "200" gives 15000 / 200 = 75, and "1" with "3" gives 33. Values above
     * 100 pass through, so the temperature callers cap them and the filament callers do not.
     */
    private int calculatePercent(String target, String base) {
        try {
            if (TextUtils.isEmpty(target) || TextUtils.isEmpty(base)
                    || target.equals("--") || base.equals("--")) {
                return 0;
            }
            int baseValue = Integer.valueOf(base);
            if (baseValue == 0) {
                return 0;
            }
            return Integer.valueOf(target) * 100 / baseValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Four separate try blocks for extruder, bed, filament and ink mean a bad value in one leaves
     * only that section unchanged; the catches are empty, so a failure just leaves the earlier
     * values on screen.
     */
    private void updateStatus(QueryResult result) {
        try {
            // Only the first extruder temperature and the first cartridge feed this block.
            String temperature = result.getExtruderTemperatures()[0];
            String target = ExtruderInfo.getExtruderTargetTemperature(result.getCartridges()[0]);
            int progress = calculatePercent(temperature, target);
            // Keeps the bar full rather than past its end when the current temperature is above
            // target.
            progress = (progress > 100) ? 100 : progress;
            extruderTemperatures.setText(temperature);
            extruderProgress.setProgress(progress);
            // Turns red once the temperature is at least 10 above target: target 200 gives red at
            // 210 and blue-grey at 209. If either string is not an integer this throws after the
            // text and bar are already set, so the previous colour stays.
            if (Integer.valueOf(temperature) >= (Integer.valueOf(target) + 10)) {
                extruderTemperatures.setTextColor(Color.RED);
                extruderTemperatureUnit.setTextColor(Color.RED);
            } else {
                extruderTemperatures.setTextColor(getResources().getColor(AppResources.Colors.blueGrey));
                extruderTemperatureUnit.setTextColor(getResources().getColor(AppResources.Colors.blueGrey));
            }
        } catch (Exception e) {
        }

        try {
            // A failure in the type lookup skips both visibility changes and all bed values.
            String type = PrinterType.getPrinterTypeFromSerialNumber(result.getSerialNumber());
            if(type.equals("da Vinci  1.1 Plus")
                    || type.equals("da Vinci 1.0 Pro")
                    || type.equals("da Vinci 1.0 Pro 3in1")){
                printBedBlock.setVisibility(View.VISIBLE);
            }else{
                printBedBlock.setVisibility(View.GONE);
            }
            if(type.equals("da Vinci Color")
                    || type.equals("PartPro 200xTCS")){
                inkColorBlock.setVisibility(View.VISIBLE);
            }else{
                inkColorBlock.setVisibility(View.GONE);
            }
            // Bed values are written whether or not the block was just hidden.
            String temperature = result.getBedTemperature();
            String target = PrintBedInfo.getBedTargetTemperature(result.getCartridges()[0]);
            int progress = calculatePercent(temperature, target);
            progress = (progress > 100) ? 100 : progress;
            printBedTemperature.setText(temperature);
            printBedProgress.setProgress(progress);
            // Same rule as the extruder: red at 10 or more above the bed target.
            if (Integer.valueOf(temperature) >= (Integer.valueOf(target) + 10)) {
                printBedTemperature.setTextColor(Color.RED);
                printBedTemperatureUnit.setTextColor(Color.RED);
            } else {
                printBedTemperature.setTextColor(getResources().getColor(AppResources.Colors.blueGrey));
                printBedTemperatureUnit.setTextColor(getResources().getColor(AppResources.Colors.blueGrey));
            }
        } catch (Exception e) {
        }

        try {
            String leftLength, totalLength;

            // The left length divided by 1000 becomes text, which calculatePercent then compares
            // with the cartridge total.
            leftLength = (result.getFilamentLeft()[0] / 1000) + "";
            totalLength = FilamentInfo.getTotalLength(result.getCartridges()[0]);
            filament1Length.setText(leftLength);
            filament1TotalLength.setText("/" + totalLength + getString(AppResources.Strings.meter));
            filament1Progress.setProgress(calculatePercent(leftLength, totalLength));

            // With exactly two entries the second block shows; otherwise it is hidden. With a
            // single entry, the index-1 reads below throw into the empty catch, so the second
            // spool's text is left as it was.
            if (result.getFilamentLeft().length == 2) {
                filament2Block.setVisibility(View.VISIBLE);
            } else {
                filament2Block.setVisibility(View.GONE);
            }
            leftLength = (result.getFilamentLeft()[1] / 1000) + "";
            totalLength = FilamentInfo.getTotalLength(result.getCartridges()[1]);
            filament2Length.setText(leftLength);
            filament2TotalLength.setText("/" + totalLength + getString(AppResources.Strings.meter));
            filament2Progress.setProgress(calculatePercent(leftLength, totalLength));
        } catch (Exception e) {
        }

        try {
            // Ink levels go straight to the bars as raw values, with no calculatePercent scaling.
            inkBlackRemain.setText(String.valueOf(result.getBlackInk()));
            inkBlueRemain.setText(String.valueOf(result.getBlueInk()));
            inkRedRemain.setText(String.valueOf(result.getRedInk()));
            inkYellowRemain.setText(String.valueOf(result.getYellowInk()));
            inkBlackProgress.setProgress(result.getBlackInk());
            inkRedProgress.setProgress(result.getRedInk());
            inkBlueProgress.setProgress(result.getBlueInk());
            inkYellowProgress.setProgress(result.getYellowInk());
        } catch (Exception e) {
        }
    }

    /**
     * Must run after rootView has been inflated; every later method reads these fields.
     */
    private void bindViews() {
        extruderProgress = (ProgressBar) rootView.findViewById(AppResources.Ids.extruder_progressBar);
        extruderTemperatures = (TextView) rootView.findViewById(AppResources.Ids.extruder_temperatures);
        extruderTemperatureUnit = (TextView) rootView.findViewById(AppResources.Ids.extruder_temperature_unit);

        printBedBlock = rootView.findViewById(AppResources.Ids.printBed_block);
        printBedProgress = (ProgressBar) rootView.findViewById(AppResources.Ids.printBed_progressBar);
        printBedTemperature = (TextView) rootView.findViewById(AppResources.Ids.printBed_temperature);
        printBedTemperatureUnit = (TextView) rootView.findViewById(AppResources.Ids.printBed_temperature_unit);

        filament1Progress = (ProgressBar) rootView.findViewById(AppResources.Ids.filament1_progressBar);
        filament1Length = (TextView) rootView.findViewById(AppResources.Ids.filament1_length);
        filament1TotalLength = (TextView) rootView.findViewById(AppResources.Ids.filament1_total_length);

        filament2Block = rootView.findViewById(AppResources.Ids.filament2_block);
        filament2Progress = (ProgressBar) rootView.findViewById(AppResources.Ids.filament2_progressBar);
        filament2Length = (TextView) rootView.findViewById(AppResources.Ids.filament2_length);
        filament2TotalLength = (TextView) rootView.findViewById(AppResources.Ids.filament2_total_length);

        inkColorBlock=rootView.findViewById(AppResources.Ids.ink_color);
        inkBlackRemain = (TextView) rootView.findViewById(AppResources.Ids.ink_black_remain);
        inkRedRemain = (TextView) rootView.findViewById(AppResources.Ids.ink_red_remain);
        inkBlueRemain = (TextView) rootView.findViewById(AppResources.Ids.ink_blue_remain);
        inkYellowRemain = (TextView) rootView.findViewById(AppResources.Ids.ink_yellow_remain);
        inkBlackProgress = (ProgressBar) rootView.findViewById(AppResources.Ids.ink_black_progressBar);
        inkRedProgress = (ProgressBar) rootView.findViewById(AppResources.Ids.ink_red_progressBar);
        inkBlueProgress = (ProgressBar) rootView.findViewById(AppResources.Ids.ink_blue_progressBar);
        inkYellowProgress = (ProgressBar) rootView.findViewById(AppResources.Ids.ink_yellow_progressBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(AppResources.Layouts.fragment_printer_status_bar, container, false);
        bindViews();
        return rootView;
    }

    /**
     * Needs bindViews to have run. It restores placeholder text, empty bars and the default colour
     * for the extruder, bed and both filament rows, and shows the bed block; the ink views and the
     * visibility of the ink and second filament blocks are left untouched.
     */
    public void resetViews() {

        extruderProgress.setProgress(0);
        extruderTemperatures.setText("--");
        extruderTemperatures.setTextColor(getResources().getColor(AppResources.Colors.blueGrey));
        extruderTemperatureUnit.setTextColor(getResources().getColor(AppResources.Colors.blueGrey));

        printBedBlock.setVisibility(View.VISIBLE);
        printBedProgress.setProgress(0);
        printBedTemperature.setText("--");
        printBedTemperature.setTextColor(getResources().getColor(AppResources.Colors.blueGrey));
        printBedTemperatureUnit.setTextColor(getResources().getColor(AppResources.Colors.blueGrey));

        filament1Progress.setProgress(0);
        filament1Length.setText("--");
        filament1TotalLength.setText("--" + getString(AppResources.Strings.meter));

        filament2Progress.setProgress(0);
        filament2Length.setText("--");
        filament2TotalLength.setText("--" + getString(AppResources.Strings.meter));

    }

    @Override
    public void onBegin() {

    }

    @Override
    public void onFinish() {

    }

    /**
     * Null results are dropped. The other query callbacks in this class are empty, so only
     * received results change the display.
     */
    @Override
    public void onReceive(QueryResult result) {
        if (result == null) return;
        updateStatus(result);

    }

    @Override
    public void onError(Exception e) {

    }
}
