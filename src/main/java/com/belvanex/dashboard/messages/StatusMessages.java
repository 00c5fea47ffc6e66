/*
 * Turns raw printer values into display text: a numeric job state, a filament colour enum value, a
 * duration in minutes and a numeric error code. Each lookup method picks an Android string
 * resource id in a switch and resolves it through the passed Context, so the text follows the
 * app's locale. Unmatched inputs fall back differently: unknown states show the busy text, unknown
 * colours show "--", and unknown error codes return untranslated text carrying the code. The
 * methods are static and keep no state between calls.
 */
package com.belvanex.dashboard.messages;

import android.content.Context;
import android.util.Log;

import com.belvanex.dashboard.R;
import com.belvanex.dashboard.permissions.HexFormatter;
import com.belvanex.service.exector.state.FilamentInfo;

public class StatusMessages {

    /**
     * Maps a numeric printer state to its localized label; the Context must be able to resolve the
     * app's string resources.
     */
    public static String getPrinterStateText(Context mContext, int tempState){

        // Logs the raw state before any mapping, both in decimal and through HexFormatter.toHex,
        // so states with no case of their own still show up in the log.
        Log.d("PrinterState","state hex:"+tempState+ HexFormatter.toHex(tempState));

        int menuStringId;
        // Preset to the busy text; any state without its own case goes through the empty default
        // branch and keeps it, so for example 9599 yields printing_busy.
        menuStringId = R.string.printing_busy;

        switch (tempState) {
            case 9511:
                menuStringId = R.string.printing_none;
                break;
            case 9500:
                menuStringId = R.string.printing_initial;
                break;
            // Several codes share one label: 9501 and 9502 both give heating, and 9503 and 9515
            // both give auto calibration.
            case 9501:
            case 9502:
                menuStringId = R.string.printing_heating;
                break;
            case 9503:
            case 9515:
                menuStringId = R.string.printing_auto_calibration;
                break;
            case 9504:
                menuStringId = R.string.printing_auto_calibration_done;
                break;
            case 9505:
                menuStringId = R.string.printing;
                break;
            case 9506:
                menuStringId = R.string.printing_cooling;
                break;
            case 9507:
                menuStringId = R.string.printing_cooling_done;
                break;
            case 9508:
                menuStringId = R.string.printing_ending_process;
                break;
            // 9509, 9510 and 9602 are all shown as a finished print.
            case 9509:
            case 9510:
            case 9602:
                menuStringId = R.string.print_complete;
                break;
            case 9512:
                menuStringId = R.string.printing_stop;
                break;
            case 9513:
                menuStringId = R.string.printing_load_filament;
                break;
            case 9514:
                menuStringId = R.string.printing_unload_filament;
                break;
            case 9517:
                menuStringId = R.string.printing_error;
                break;
            case 9516:
                menuStringId = R.string.printing_jog_mode;
                break;
            case 9601:
                menuStringId = R.string.printing_task_paused;
                break;
            case 9534:
                // Returns a fixed English text directly and skips the resource lookup, so this one
                // label is not translated.
                return "Extruder homing";
            default:
                break;
        }
        // Resolves whichever id the switch left in place against the Context's current
        // configuration.
        return mContext.getString(menuStringId);
    }

    /**
     * Maps a filament colour to its localized name. A null color throws NullPointerException at
     * the switch, because switching on a null enum fails before any branch is tried.
     */
    public static String getColorName(Context mContext, FilamentInfo.Color color){
        int menuStringId;
        switch (color) {
            case COLOR_NATURE:
                menuStringId = R.string.color_nature;
                break;
            case COLOR_GREY:
                menuStringId = R.string.color_grey;
                break;
            case COLOR_PURPURINE:
                menuStringId = R.string.color_purpurine;
                break;
            case COLOR_GRAPE_PURPLE:
                menuStringId = R.string.color_grape_purple;
                break;
            case COLOR_CYBER_YELLOW:
                menuStringId = R.string.color_cyber_yellow;
                break;
            case COLOR_SNOW_WHITE:
                menuStringId = R.string.color_snow_white;
                break;
            case COLOR_NEON_MAGENTA:
                menuStringId = R.string.color_neon_magenta;
                break;
            case COLOR_CLEAR_RED:
                menuStringId = R.string.color_clear_red;
                break;
            case COLOR_CLEAR_MANGENTA:
                menuStringId = R.string.color_clear_mangenta;
                break;
            case COLOR_CLEAR_BLUE:
                menuStringId = R.string.color_clear_blue;
                break;
            case COLOR_CLEAR_PURPLE:
                menuStringId = R.string.color_clear_purple;
                break;
            case COLOR_CLEAR_TANGERINE:
                menuStringId = R.string.color_clear_tangerine;
                break;
            case COLOR_CLEAR_GREEN:
                menuStringId = R.string.color_clear_green;
                break;
            case COLOR_CLEAR_YELLOW:
                menuStringId = R.string.color_clear_yellow;
                break;
            case COLOR_CLEAR:
                menuStringId = R.string.color_clear;
                break;
            case COLOR_STEEL_BLUE:
                menuStringId = R.string.color_steel_blue;
                break;
            case COLOR_GOLD:
                menuStringId = R.string.color_gold;
                break;
            case COLOR_OLIVINE:
                menuStringId = R.string.color_olivine;
                break;
            case COLOR_VIRIDITY:
                menuStringId = R.string.color_viridity;
                break;
            case COLOR_BOTTLE_GREEN:
                menuStringId = R.string.color_bottle_green;
                break;
            case COLOR_PURPLE:
                menuStringId = R.string.color_purple;
                break;
            case COLOR_PEARL_WHITE:
                menuStringId = R.string.color_pearl_white;
                break;
            case COLOR_BLUE:
                menuStringId = R.string.color_blue;
                break;
            case COLOR_GREEN:
                menuStringId = R.string.color_green;
                break;
            case COLOR_YELLOW:
                menuStringId = R.string.color_yellow;
                break;
            case COLOR_RED:
                menuStringId = R.string.color_red;
                break;
            case COLOR_VIOLET:
                menuStringId = R.string.color_violet;
                break;
            case COLOR_NEON_GREEN:
                menuStringId = R.string.color_neon_green;
                break;
            case COLOR_WHITE:
                menuStringId = R.string.color_white;
                break;
            case COLOR_NEON_YELLOW:
                menuStringId = R.string.color_neon_yellow;
                break;
            case COLOR_TANGERINE:
                menuStringId = R.string.color_tangerine;
                break;
            case COLOR_SUN_ORANGE:
                menuStringId = R.string.color_sun_orange;
                break;
            case COLOR_BLACK:
                menuStringId = R.string.color_black;
                break;
            case COLOR_NEON_TANGERINE:
                menuStringId = R.string.color_neon_tangerine;
                break;
            default:
                // Any FilamentInfo.Color constant without its own case returns this dash
                // placeholder instead of a resource lookup.
                return "--";
        }
        return mContext.getString(menuStringId);
    }

    /**
     * Formats a positive minute count as whole hours plus remaining minutes; 135 gives hours 2 and
     * minutes 15, so "2h : 15m", and 59 gives "0h : 59m". Zero or negative input returns the
     * dashed placeholder.
     */
    public static String formatDuration(int minutes) {
        try {
            if (minutes > 0) {
                int hours = minutes / 60;
                // The parameter is reused to hold the remainder once the whole hours are taken
                // out.
                minutes = minutes % 60;
                // String.format uses the default locale, so the digits follow that locale's
                // conventions.
                return String.format("%dh : %dm", hours, minutes);
            }
        } catch (Exception e) {
            // Continue
        }
        return "--h : --m";
    }

    /**
     * Maps a printer error code to a localized message. Codes are matched by exact value, so every
     * variant needs its own case label, and the _1 and _2 resources are each reached from
     * different codes.
     */
    public static String getErrorMessage(Context mContext, int errCode){

        // Logged at error level, with the code shown only in its HexFormatter.toHex form.
        Log.e("PrinterError","Hex error code: "+HexFormatter.toHex(errCode));

        int errorStringId;
        switch (errCode) {
            case 514:
                errorStringId = R.string.error_fw_update_error;
                break;
            case 260:   // Bed (thermal)
                errorStringId = R.string.error_thermal_bed_out_control;
                break;
            case 258:   // Bed (thermal)
                errorStringId = R.string.error_thermal_bed_out_timer;
                break;
            case 1073742081:
                errorStringId = R.string.error_thermal_heater_out_timer_1;
                break;
            case 536871169:
                errorStringId = R.string.error_thermal_heater_out_timer_2;
                break;
            // Both of these codes give the same _2 heater control message.
            case 1073742083:
            case 536871171:
                errorStringId = R.string.error_thermal_heater_out_control_2;
                break;
            case 1073742340:
                errorStringId = R.string.error_filament_out_1;
                break;
            case 1073742339:
                errorStringId = R.string.error_filament_jam_1;
                break;
            case 536871428:
                errorStringId = R.string.error_filament_out_2;
                break;
            case 536871427:
                errorStringId = R.string.error_filament_jam_2;
                break;
            case 1073742341:
                errorStringId = R.string.error_filament_wrong_1;
                break;
            case 536871429:
                errorStringId = R.string.error_filament_wrong_2;
                break;
            case 1025:
                errorStringId = R.string.error_top_door_open;
                break;
            case 1026:
                errorStringId = R.string.error_front_door_open;
                break;
            // 261 and 523 share the SD card error text.
            case 261:
            case 523:
                errorStringId = R.string.error_sd_error;
                break;
            case 524:
                errorStringId = R.string.error_no_sd_card;
                break;
            case 525:
                errorStringId = R.string.error_not_support_file;
                break;
            case 513:
                errorStringId = R.string.error_pc_communication_error;
                break;
            case 1073742342:
                errorStringId = R.string.error_no_cassette_1;
                break;
            case 536871430:
                errorStringId = R.string.error_no_cassette_2;
                break;
            case 1073742343:
                errorStringId = R.string.error_cassette_empty_1;
                break;
            case 536871431:
                errorStringId = R.string.error_cassette_empty_2;
                break;
            case 1073742344:
                errorStringId = R.string.error_eeprom_write_error_1;
                break;
            case 536871432:
                errorStringId = R.string.error_eeprom_write_error_2;
                break;
            case 1073742345:
                errorStringId = R.string.error_eeprom_read_error_1;
                break;
            case 536871433:
                errorStringId = R.string.error_eeprom_read_error_2;
                break;
            case 1073742346:
                errorStringId = R.string.error_cartridge_illegal_error_1;
                break;
            case 536871434:
                errorStringId = R.string.error_cartridge_illegal_error_2;
                break;
            case 264:
                errorStringId = R.string.error_machine_error_x_axis;
                break;
            case 265:
                errorStringId = R.string.error_machine_error_y_axis;
                break;
            case 266:
                errorStringId = R.string.error_machine_error_z_axis;
                break;
            case 269:
                errorStringId = R.string.error_flash_ram_error;
                break;
            case 267:
                errorStringId = R.string.error_flashmemory_error;
                break;
            case 1073742851:
                errorStringId = R.string.error_filament_low_1;
                break;
            case 1073742852:
                errorStringId = R.string.error_filament_low_to_empty_1;
                break;
            case 1073742853:
                errorStringId = R.string.error_filament_end_1;
                break;
            // 3 maps to the busy-machine message, and 548 maps to the job-sending failure text.
            case 3:
                errorStringId = R.string.error_machine_busy;
                break;
            case 548:
                errorStringId = R.string.Sending_job_failed;
                break;
            default:
                // Unlisted codes skip the resource lookup and return this untranslated text with
                // the code appended through HexFormatter.toHex, so the raw value stays visible on
                // screen.
                return "UNKNOWN ERROR CODE: "+HexFormatter.toHex(errCode);
        }
        return mContext.getString(errorStringId);
    }

}
