/*
 * Mirrors resource ids from the generated R class into nested holder classes, one per resource
 * type, so screen code such as StepsAdapter reads AppResources.Colors.xyzStateDone rather than R.
 * Each field is assigned straight from the R field of the same name in the matching R class (anim,
 * color, drawable, id, layout or string), so its value follows R at build time and nothing is
 * computed here. There are two sets of holders: Animations, Colors, Drawables, Ids, Layouts and
 * Strings, and the lower-case drawable, id and layout, which repeat a few names from the first set
 * with the same R source. No holder keeps state or needs calls in any order.
 */
package com.belvanex.dashboard;

/**
 * Resource ids of the dashboard and maintenance screens, taken from the generated R.
 */
public final class AppResources {

    /**
     * Animation ids from R.anim in two pairs, push right-to-left and pop left-to-right, each with
     * an enter and an exit entry.
     */
    public static final class Animations {
        public static final int pop_left_to_right_enter = R.anim.pop_left_to_right_enter;
        public static final int pop_left_to_right_exit = R.anim.pop_left_to_right_exit;
        public static final int push_right_to_left_enter = R.anim.push_right_to_left_enter;
        public static final int push_right_to_left_exit = R.anim.push_right_to_left_exit;
    }

    /**
     * Color ids from R.color; StepsAdapter chooses among the three xyzState entries when it binds
     * a step.
     */
    public static final class Colors {
        public static final int blueGrey = R.color.blueGrey;
        public static final int xyzMaintainBlue = R.color.xyzMaintainBlue;
        public static final int xyzMaintainGreen = R.color.xyzMaintainGreen;
        public static final int xyzMaintainRed = R.color.xyzMaintainRed;
        public static final int xyzMaintainRedLight = R.color.xyzMaintainRedLight;
        /**
         * StepsAdapter tints both a step's marker and its line with this colour when the step's
         * state is 2 (done).
         */
        public static final int xyzStateDone = R.color.xyzStateDone;
        /**
         * Used for state 1, the current step.
         */
        public static final int xyzStateInProgress = R.color.xyzStateInProgress;
        /**
         * Used for any state other than 1 or 2, so an unexpected value such as 3 or -1 is also
         * shown as upcoming.
         */
        public static final int xyzStatePrepare = R.color.xyzStatePrepare;
    }

    /**
     * Drawable ids from R.drawable; the lower-case drawable holder further down has one more entry
     * from the same R class.
     */
    public static final class Drawables {
        public static final int btn_home_bg = R.drawable.btn_home_bg;
        public static final int btn_start = R.drawable.btn_start;
        public static final int btn_start_bg = R.drawable.btn_start_bg;
        public static final int ic_arrow_leftturn = R.drawable.ic_arrow_leftturn;
        public static final int ic_arrow_leftturn_upper = R.drawable.ic_arrow_leftturn_upper;
        public static final int ic_arrow_rightturn = R.drawable.ic_arrow_rightturn;
        public static final int ic_arrow_rightturn_upper = R.drawable.ic_arrow_rightturn_upper;
        public static final int ic_don_t_touch = R.drawable.ic_don_t_touch;
        public static final int ic_notification_circle = R.drawable.ic_notification_circle;
        public static final int icon_error = R.drawable.icon_error;
        public static final int icon_gear = R.drawable.icon_gear;
        public static final int icon_infor = R.drawable.icon_infor;
        public static final int icon_printbed = R.drawable.icon_printbed;
        public static final int maintain_calibrate_adjust = R.drawable.maintain_calibrate_adjust;
        public static final int maintain_calibrate_fail = R.drawable.maintain_calibrate_fail;
        public static final int maintain_calibrate_finish = R.drawable.maintain_calibrate_finish;
        public static final int maintain_calibrate_wait = R.drawable.maintain_calibrate_wait;
        public static final int maintain_unload_filament = R.drawable.maintain_unload_filament;
        /**
         * Marker icon of a done step; TimelineView paints its opaque pixels in the marker colour
         * (SRC_IN), so the drawable's own colours are not shown.
         */
        public static final int step_ok = R.drawable.step_ok;
        public static final int toolbar_back_btn = R.drawable.toolbar_back_btn;
    }

    /**
     * View ids from R.id. A name here can match one in Layouts or Drawables, such as
     * fragment_printer_info, but those come from other R classes and carry separate values.
     */
    public static final class Ids {
        public static final int adjust_block = R.id.adjust_block;
        public static final int after_value = R.id.after_value;
        public static final int autoLevel = R.id.autoLevel;
        public static final int before_value = R.id.before_value;
        public static final int btn_calibration = R.id.btn_calibration;
        public static final int btn_clean_nozzle = R.id.btn_clean_nozzle;
        public static final int btn_jog_mode = R.id.btn_jog_mode;
        public static final int btn_load_filament = R.id.btn_load_filament;
        public static final int btn_others = R.id.btn_others;
        public static final int btn_unload_filament = R.id.btn_unload_filament;
        public static final int btn_z_offset = R.id.btn_z_offset;
        public static final int button_accept = R.id.button_accept;
        public static final int button_cancel = R.id.button_cancel;
        public static final int button_down = R.id.button_down;
        public static final int button_finish = R.id.button_finish;
        public static final int button_next = R.id.button_next;
        public static final int button_print = R.id.button_print;
        public static final int button_reset = R.id.button_reset;
        public static final int button_retry = R.id.button_retry;
        public static final int button_start = R.id.button_start;
        public static final int button_start_bg = R.id.button_start_bg;
        public static final int button_troubleshooting = R.id.button_troubleshooting;
        public static final int button_up = R.id.button_up;
        public static final int buzzer = R.id.buzzer;
        public static final int CancelButton = R.id.CancelButton;
        public static final int checkbox = R.id.checkbox;
        public static final int container_maintain_landscape = R.id.container_maintain_landscape;
        public static final int container_maintain_portrait = R.id.container_maintain_portrait;
        public static final int containerViewPager = R.id.containerViewPager;
        public static final int divider_line = R.id.divider_line;
        public static final int elapsedTimeText = R.id.elapsedTimeText;
        public static final int error_list = R.id.error_list;
        /**
         * id.errorMessage below is read from the same R.id.errorMessage, so both fields hold one
         * value.
         */
        public static final int errorMessage = R.id.errorMessage;
        public static final int errorMessageBlock = R.id.errorMessageBlock;
        public static final int estimatedTimeText = R.id.estimatedTimeText;
        public static final int extruder_block = R.id.extruder_block;
        public static final int extruder_progressBar = R.id.extruder_progressBar;
        public static final int extruder_temperature_unit = R.id.extruder_temperature_unit;
        public static final int extruder_temperatures = R.id.extruder_temperatures;
        public static final int filament1 = R.id.filament1;
        public static final int filament1_length = R.id.filament1_length;
        public static final int filament1_progressBar = R.id.filament1_progressBar;
        public static final int filament1_total_length = R.id.filament1_total_length;
        public static final int filament2 = R.id.filament2;
        public static final int filament2_block = R.id.filament2_block;
        public static final int filament2_length = R.id.filament2_length;
        public static final int filament2_progressBar = R.id.filament2_progressBar;
        public static final int filament2_total_length = R.id.filament2_total_length;
        public static final int filament_group = R.id.filament_group;
        public static final int fragment_maintain_container_landscape = R.id.fragment_maintain_container_landscape;
        public static final int fragment_maintain_list_landscape = R.id.fragment_maintain_list_landscape;
        public static final int fragment_printer_info = R.id.fragment_printer_info;
        /**
         * Read from the same R.id field as id.fragment_printer_list.
         */
        public static final int fragment_printer_list = R.id.fragment_printer_list;
        public static final int fragment_printer_monitor = R.id.fragment_printer_monitor;
        public static final int fragment_printer_status_bar = R.id.fragment_printer_status_bar;
        public static final int image_view = R.id.image_view;
        public static final int indicator = R.id.indicator;
        public static final int information_icon = R.id.information_icon;
        public static final int information_text = R.id.information_text;
        public static final int informationBlock = R.id.informationBlock;
        public static final int ink_black_progressBar = R.id.ink_black_progressBar;
        public static final int ink_black_remain = R.id.ink_black_remain;
        public static final int ink_blue_progressBar = R.id.ink_blue_progressBar;
        public static final int ink_blue_remain = R.id.ink_blue_remain;
        public static final int ink_color = R.id.ink_color;
        public static final int ink_red_progressBar = R.id.ink_red_progressBar;
        public static final int ink_red_remain = R.id.ink_red_remain;
        public static final int ink_yellow_progressBar = R.id.ink_yellow_progressBar;
        public static final int ink_yellow_remain = R.id.ink_yellow_remain;
        public static final int ipaddress = R.id.ipaddress;
        public static final int leftArrow = R.id.leftArrow;
        public static final int leftValue = R.id.leftValue;
        public static final int listview = R.id.listview;
        public static final int primary_layout = R.id.primary_layout;
        public static final int printBed_block = R.id.printBed_block;
        public static final int printBed_progressBar = R.id.printBed_progressBar;
        public static final int printBed_temperature = R.id.printBed_temperature;
        public static final int printBed_temperature_unit = R.id.printBed_temperature_unit;
        public static final int printer_List_img = R.id.printer_List_img;
        public static final int printer_List_name = R.id.printer_List_name;
        public static final int printer_List_type = R.id.printer_List_type;
        public static final int printProgressText = R.id.printProgressText;
        public static final int quality_excellent = R.id.quality_excellent;
        public static final int quality_good = R.id.quality_good;
        public static final int quality_group = R.id.quality_group;
        public static final int quality_normal = R.id.quality_normal;
        public static final int raft = R.id.raft;
        public static final int recyclerView_steps = R.id.recyclerView_steps;
        public static final int restoreDefault = R.id.restoreDefault;
        public static final int rightArrow = R.id.rightArrow;
        public static final int rightValue = R.id.rightValue;
        public static final int root_layout = R.id.root_layout;
        public static final int SaveButton = R.id.SaveButton;
        public static final int start_block = R.id.start_block;
        /**
         * StepsAdapter gives this id to every TimelineView it builds, so all step views in the
         * list share it and the id does not single out one step.
         */
        public static final int step_indicator = R.id.step_indicator;
        public static final int supports = R.id.supports;
        public static final int text_buttons_bar = R.id.text_buttons_bar;
        /**
         * Nine numbered ids kept as separate fields; nothing here maps a number to its field, so
         * code that picks one by index needs its own lookup.
         */
        public static final int text_calibrate_value1 = R.id.text_calibrate_value1;
        public static final int text_calibrate_value2 = R.id.text_calibrate_value2;
        public static final int text_calibrate_value3 = R.id.text_calibrate_value3;
        public static final int text_calibrate_value4 = R.id.text_calibrate_value4;
        public static final int text_calibrate_value5 = R.id.text_calibrate_value5;
        public static final int text_calibrate_value6 = R.id.text_calibrate_value6;
        public static final int text_calibrate_value7 = R.id.text_calibrate_value7;
        public static final int text_calibrate_value8 = R.id.text_calibrate_value8;
        public static final int text_calibrate_value9 = R.id.text_calibrate_value9;
        public static final int text_extruder_life_time = R.id.text_extruder_life_time;
        public static final int text_extruder_serial_number = R.id.text_extruder_serial_number;
        public static final int text_filament1_color = R.id.text_filament1_color;
        public static final int text_filament1_material = R.id.text_filament1_material;
        public static final int text_filament1_serial_number = R.id.text_filament1_serial_number;
        public static final int text_filament2_color = R.id.text_filament2_color;
        public static final int text_filament2_material = R.id.text_filament2_material;
        public static final int text_filament2_serial_number = R.id.text_filament2_serial_number;
        public static final int text_guide_message = R.id.text_guide_message;
        public static final int text_nozzle_diameter = R.id.text_nozzle_diameter;
        public static final int text_printer_firmware_version = R.id.text_printer_firmware_version;
        public static final int text_printer_ip_address = R.id.text_printer_ip_address;
        public static final int text_printer_life_time = R.id.text_printer_life_time;
        public static final int text_printer_mac = R.id.text_printer_mac;
        public static final int text_printer_serial_number = R.id.text_printer_serial_number;
        public static final int text_printer_signal_strength = R.id.text_printer_signal_strength;
        public static final int text_printer_ssid = R.id.text_printer_ssid;
        public static final int text_start = R.id.text_start;
        public static final int toolBar = R.id.toolBar;
        public static final int topArrow = R.id.topArrow;
        public static final int topValue = R.id.topValue;
        public static final int work_block = R.id.work_block;
    }

    /**
     * Layout ids from R.layout. Ids has view ids with some of the same names
     * (container_maintain_landscape, container_maintain_portrait, fragment_printer_info,
     * fragment_printer_status_bar), but those come from R.id and are separate values.
     */
    public static final class Layouts {
        public static final int abc_list_menu_item_checkbox = R.layout.abc_list_menu_item_checkbox;
        public static final int activity_maintance = R.layout.activity_maintance;
        public static final int activity_set_printer_ip = R.layout.activity_set_printer_ip;
        public static final int block_elapsed_time = R.layout.block_elapsed_time;
        public static final int block_estimated_time = R.layout.block_estimated_time;
        public static final int block_maintain_nano_knob = R.layout.block_maintain_nano_knob;
        public static final int block_printing_progress = R.layout.block_printing_progress;
        public static final int container_dashboard_landscape = R.layout.container_dashboard_landscape;
        public static final int container_dashboard_portrait = R.layout.container_dashboard_portrait;
        public static final int container_maintain_landscape = R.layout.container_maintain_landscape;
        public static final int container_maintain_portrait = R.layout.container_maintain_portrait;
        public static final int dialog_error_message = R.layout.dialog_error_message;
        public static final int fragment_maintain_common = R.layout.fragment_maintain_common;
        public static final int fragment_maintain_list = R.layout.fragment_maintain_list;
        public static final int fragment_maintain_other = R.layout.fragment_maintain_other;
        public static final int fragment_maintain_zoffset = R.layout.fragment_maintain_zoffset;
        public static final int fragment_printer_info = R.layout.fragment_printer_info;
        public static final int fragment_printer_status_bar = R.layout.fragment_printer_status_bar;
        public static final int fragment_select_printer = R.layout.fragment_select_printer;
        public static final int fragment_slice_setting = R.layout.fragment_slice_setting;
        public static final int printer_list_adapter = R.layout.printer_list_adapter;
        /**
         * Read from the same R.layout field as layout.row_error_list.
         */
        public static final int row_error_list = R.layout.row_error_list;
    }

    /**
     * String ids from R.string. Each field takes its R field's name unchanged, so mixed forms such
     * as Connecting, NOT_NOW and OPEN_APP appear as they are.
     */
    public static final class Strings {
        public static final int button_adjust = R.string.button_adjust;
        public static final int button_calibrate = R.string.button_calibrate;
        public static final int button_cancel = R.string.button_cancel;
        public static final int button_clean_nozzle = R.string.button_clean_nozzle;
        public static final int button_continue = R.string.button_continue;
        public static final int button_finish = R.string.button_finish;
        public static final int button_jog_mode = R.string.button_jog_mode;
        public static final int button_load_filament = R.string.button_load_filament;
        public static final int button_ok = R.string.button_ok;
        public static final int button_others = R.string.button_others;
        public static final int button_retry = R.string.button_retry;
        public static final int button_start_desc_continue = R.string.button_start_desc_continue;
        public static final int button_start_desc_heat_up = R.string.button_start_desc_heat_up;
        public static final int button_unload_filament = R.string.button_unload_filament;
        public static final int button_z_offset = R.string.button_z_offset;
        public static final int buy_now = R.string.buy_now;
        public static final int calibration_desc_progress = R.string.calibration_desc_progress;
        public static final int calibration_desc_start = R.string.calibration_desc_start;
        public static final int calibration_nano_button_adjust_desc = R.string.calibration_nano_button_adjust_desc;
        public static final int calibration_nano_button_finish_desc = R.string.calibration_nano_button_finish_desc;
        public static final int calibration_nano_desc_adjust = R.string.calibration_nano_desc_adjust;
        public static final int calibration_nano_desc_fail = R.string.calibration_nano_desc_fail;
        public static final int calibration_nano_desc_finish = R.string.calibration_nano_desc_finish;
        public static final int calibration_nano_desc_knob = R.string.calibration_nano_desc_knob;
        public static final int cannot_connect_printer = R.string.cannot_connect_printer;
        public static final int check_box_do_not_show_again = R.string.check_box_do_not_show_again;
        public static final int Connecting = R.string.Connecting;
        public static final int error_machine_busy = R.string.error_machine_busy;
        public static final int error_not_support_file = R.string.error_not_support_file;
        public static final int heating_desc = R.string.heating_desc;
        public static final int invalid_ip_address = R.string.invalid_ip_address;
        public static final int low_filament_message = R.string.low_filament_message;
        public static final int message_3w_file_filament_id_not_match = R.string.message_3w_file_filament_id_not_match;
        public static final int message_3w_file_machine_not_match = R.string.message_3w_file_machine_not_match;
        public static final int message_network_io_error = R.string.message_network_io_error;
        public static final int message_out_of_bounds = R.string.message_out_of_bounds;
        public static final int message_printer_unknown_error = R.string.message_printer_unknown_error;
        public static final int message_slicing = R.string.message_slicing;
        public static final int message_slicing_cannot_stop_alert = R.string.message_slicing_cannot_stop_alert;
        public static final int message_slicing_desc = R.string.message_slicing_desc;
        public static final int message_slicing_fail = R.string.message_slicing_fail;
        public static final int meter = R.string.meter;
        public static final int not_enough_filament = R.string.not_enough_filament;
        public static final int NOT_NOW = R.string.NOT_NOW;
        public static final int OPEN_APP = R.string.OPEN_APP;
        public static final int Redirect_to_XYZprint_Hub = R.string.Redirect_to_XYZprint_Hub;
        public static final int Redirect_to_XYZprint_Hub_content = R.string.Redirect_to_XYZprint_Hub_content;
        public static final int sending_file = R.string.sending_file;
        public static final int sending_file_in_progress = R.string.sending_file_in_progress;
        public static final int text_validation_required = R.string.text_validation_required;
        public static final int title_alert = R.string.title_alert;
        public static final int title_maintenance = R.string.title_maintenance;
        public static final int unload_filament_desc_finish = R.string.unload_filament_desc_finish;
        public static final int unload_filament_desc_start = R.string.unload_filament_desc_start;
        public static final int unload_filament_fail = R.string.unload_filament_fail;
        public static final int url_troubleshooting = R.string.url_troubleshooting;
        public static final int wifi_excellent = R.string.wifi_excellent;
        public static final int wifi_good = R.string.wifi_good;
        public static final int wifi_normal = R.string.wifi_normal;
        public static final int wifi_poor = R.string.wifi_poor;
    }

    /**
     * Lower-case holder with one more R.drawable entry, kept apart from Drawables.
     */
    public static final class drawable {
        public static final int banneroopsimg = R.drawable.banneroopsimg;
    }

    /**
     * Lower-case holder of R.id entries. errorMessage and fragment_printer_list repeat Ids entries
     * with the same value, and the other ten appear only here.
     */
    public static final class id {
        public static final int button_SendGcode = R.id.button_SendGcode;
        public static final int error_list_info = R.id.error_list_info;
        public static final int errorMessage = R.id.errorMessage;
        public static final int file_image = R.id.file_image;
        public static final int file_type = R.id.file_type;
        public static final int fragment_image = R.id.fragment_image;
        public static final int fragment_printer_list = R.id.fragment_printer_list;
        public static final int image_block = R.id.image_block;
        public static final int printer_name = R.id.printer_name;
        public static final int printer_type = R.id.printer_type;
        public static final int progress_discovery = R.id.progress_discovery;
        public static final int work_block_gcode = R.id.work_block_gcode;
    }

    /**
     * Lower-case holder of R.layout entries. row_error_list repeats Layouts.row_error_list, and
     * the other three appear only here.
     */
    public static final class layout {
        public static final int fragment_send_gcode = R.layout.fragment_send_gcode;
        public static final int row_error_list = R.layout.row_error_list;
        public static final int row_printer_add = R.layout.row_printer_add;
        public static final int row_printer_list = R.layout.row_printer_list;
    }
}
