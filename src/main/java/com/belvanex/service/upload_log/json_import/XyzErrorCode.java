/*
 * Translates numeric printer error codes into four-digit service code strings. Each code is a
 * severity bit (fatal 0x100, error 0x200, warning 0x400, normal 0x800) plus a small offset.
 * Extruder-specific codes also add 0x40000000 for extruder 1 or 0x20000000 for extruder 2. Because
 * these bits never overlap, adding them gives the same value as OR-ing them.
 */
package com.belvanex.service.upload_log.json_import;

public class XyzErrorCode {
    private static final int ERROR_DEFINE_LIMIT = 30;
    /**
     * Each level mask is a single distinct bit, so a code's level can be read back with a bitwise
     * AND.
     */
    private static final int WARRNING_LEVEL_CODE_MASK = 0x00000400; // 1024
    private static final int ERROR_LEVEL_CODE_MASK = 0x00000200; // 512
    private static final int NORMAL_LEVEL_CODE_MASK = 0x00000800; // 2048
    private static final int FATAL_LEVEL_CODE_MASK = 0x00000100; // 256

    /**
     * The extruder masks sit in bits 29 and 30, far above any level bit plus offset, so a masked
     * code can never equal a bare one.
     */
    private static final int EXTRUDER_2_MASK = 0x20000000;
    private static final int EXTRUDER_1_MASK = 0x40000000;

    /**
     * The X, Y and Z axis errors are consecutive at 0x108 (264), 0x109 (265) and 0x10A (266), just
     * below FLASHMEMORY_ERROR at 0x10B.
     */
    private static final int MACHINE_ERROR_X_AXIS = FATAL_LEVEL_CODE_MASK + 0x8;
    private static final int MACHINE_ERROR_Y_AXIS = MACHINE_ERROR_X_AXIS + (1 << 0);
    private static final int MACHINE_ERROR_Z_AXIS = MACHINE_ERROR_Y_AXIS + (1 << 0);
    private static final int FLASHMEMORY_ERROR = FATAL_LEVEL_CODE_MASK + 0xb;
    private static final int Flash_ram_error = FATAL_LEVEL_CODE_MASK + 0xd;
    private static final int NOZZLE_EEPROM_ERROR = FATAL_LEVEL_CODE_MASK + 0xe;
    /**
     * The heater and bed thermal codes take offsets 1 to 4; the switch matches the heater ones
     * only together with an extruder mask and the bed ones only bare.
     */
    private static final int THERMAL_HEATER_OUT_TIMER = FATAL_LEVEL_CODE_MASK + 0x1;
    private static final int THERMAL_BED_OUT_TIMER = FATAL_LEVEL_CODE_MASK + 0x2;
    private static final int THERMAL_HEATER_OUT_CONTROL = FATAL_LEVEL_CODE_MASK + 0x3;
    private static final int THERMAL_BED_OUT_CONTROL = FATAL_LEVEL_CODE_MASK + 0x4;
    private static final int SD_ERROR = FATAL_LEVEL_CODE_MASK + 0x5;

    /**
     * Of the warnings, the switch matches only FILAMENT_LOW and FILAMENT_END, and only with an
     * extruder mask, e.g. 0x40000403 for a low filament on extruder 1.
     */
    private static final int TOP_DOOR_OPEN = WARRNING_LEVEL_CODE_MASK + 0x1;
    private static final int FRONT_DOOR_OPEN = WARRNING_LEVEL_CODE_MASK + 0x2;
    private static final int FILAMENT_LOW = WARRNING_LEVEL_CODE_MASK + 0x3;
    private static final int FILAMENT_LOW_TO_EMPTY = WARRNING_LEVEL_CODE_MASK + 0x4;
    private static final int FILAMENT_END = WARRNING_LEVEL_CODE_MASK + 0x5;

    /**
     * Error-level codes span offsets 0x1 to 0xD; FILAMENT_OUT, FW_UPDATE_ERROR, ILLEGAL_ERROR,
     * No_SD_CARD and NOT_SUPPORT_FILE have no case below and so give an empty string.
     */
    private static final int PC_COMMUNICATION_ERROR = ERROR_LEVEL_CODE_MASK + 0x1;
    private static final int FW_UPDATE_ERROR = ERROR_LEVEL_CODE_MASK + 0x2;
    private static final int FILAMENT_JAM = ERROR_LEVEL_CODE_MASK + 0x3;
    private static final int FILAMENT_OUT = ERROR_LEVEL_CODE_MASK + 0x4;
    private static final int FILAMENT_WRONG = ERROR_LEVEL_CODE_MASK + 0x5;
    private static final int NO_CASSETTE = ERROR_LEVEL_CODE_MASK + 0x6;
    private static final int CASSETTE_EMPTY = ERROR_LEVEL_CODE_MASK + 0x7;
    private static final int EEPROM_WRITE_ERROR = ERROR_LEVEL_CODE_MASK + 0x8;
    private static final int EEPROM_READ_ERROR = ERROR_LEVEL_CODE_MASK + 0x9;
    private static final int ILLEGAL_ERROR = ERROR_LEVEL_CODE_MASK + 0xa;
    private static final int SD_CARD_ERROR = ERROR_LEVEL_CODE_MASK + 0xb;
    private static final int No_SD_CARD = ERROR_LEVEL_CODE_MASK + 0xc;
    private static final int NOT_SUPPORT_FILE = ERROR_LEVEL_CODE_MASK + 0xd;

    private static final int MACHINE_NO_ERROR = 0;
    private static final int MACHINE_OK = 0x2;
    private static final int MACHINE_BUSY = 0x3;

    // Maps a printer error code (optionally combined with an extruder mask)
    // to its service code; unknown codes give an empty string.
    public static String getServiceCode(int errcode) {
        // Per-extruder cases add the mask to the base constant. For example, a heater timeout on
        // extruder 1 is 0x40000000 + 0x101 = 1073742081 and returns "0011", while the bare 0x101
        // (257) reaches the default.
        switch (errcode) {
            // Zero breaks out of the switch and reaches the final empty-string return, the same
            // result the default gives.
            case 0:
                break;
            case THERMAL_BED_OUT_TIMER:
                //Service Code 3
                return "0003";
            case THERMAL_BED_OUT_CONTROL:
                //Service Code 13
                return "0013";
            case SD_ERROR:
                return "0040"; // Service Code 40

            case MACHINE_ERROR_X_AXIS:
                //Service Code 30
                return "0030";
            case MACHINE_ERROR_Y_AXIS:
                //Service Code 31
                return "0031";
            case MACHINE_ERROR_Z_AXIS:
                //Service Code 32
                return "0032";
            case FLASHMEMORY_ERROR:
                return "0050";
            case Flash_ram_error:
                return "0051";
            case NOZZLE_EEPROM_ERROR:
                return "0052";

            // Heater thermal faults get a distinct service code for each extruder.
            case EXTRUDER_2_MASK + THERMAL_HEATER_OUT_TIMER:
                return "0012"; // Service Code 12
            case EXTRUDER_1_MASK + THERMAL_HEATER_OUT_TIMER:
                return "0011"; // Service Code 11
            case EXTRUDER_2_MASK + THERMAL_HEATER_OUT_CONTROL:
                return "0015"; // Service Code 15
            case EXTRUDER_1_MASK + THERMAL_HEATER_OUT_CONTROL:
                return "0014"; // Service code 14.

            // From here on, both extruder variants fall through to one shared return, so these
            // service codes do not tell which extruder raised the error.
            case EXTRUDER_2_MASK + FILAMENT_JAM:
            case EXTRUDER_1_MASK + FILAMENT_JAM:
                return "0060";
            case EXTRUDER_2_MASK + FILAMENT_WRONG:
            case EXTRUDER_1_MASK + FILAMENT_WRONG:
                return "0062";
            case EXTRUDER_2_MASK + NO_CASSETTE:
            case EXTRUDER_1_MASK + NO_CASSETTE:
                // Service Code 28
                return "0028";
            case EXTRUDER_2_MASK + CASSETTE_EMPTY:
            case EXTRUDER_1_MASK + CASSETTE_EMPTY:
                // Service Code 29
                return "0029";
            case EXTRUDER_2_MASK + EEPROM_WRITE_ERROR:
            case EXTRUDER_1_MASK + EEPROM_WRITE_ERROR:
                // Service code 7
                return "0007";
            case EXTRUDER_2_MASK + EEPROM_READ_ERROR:
            case EXTRUDER_1_MASK + EEPROM_READ_ERROR:
                // Service code 8
                return "0008";
            // FILAMENT_LOW yields "1001", the only result in this switch that does not start with
            // "0".
            case EXTRUDER_2_MASK + FILAMENT_LOW:
            case EXTRUDER_1_MASK + FILAMENT_LOW:
                return "1001";
            case EXTRUDER_2_MASK + FILAMENT_END:
            case EXTRUDER_1_MASK + FILAMENT_END:
                return "0063";
            // The communication and SD card errors are matched only bare, without an extruder
            // mask.
            case PC_COMMUNICATION_ERROR:
                return "0201";
            case SD_CARD_ERROR:
                return "0061";
            default:
                return "";

        }
        return "";
    }
}
