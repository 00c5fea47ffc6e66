/*
 * Maps each printer action to the exact text sent over the socket. toString returns that text
 * instead of the constant name, so a constant can be concatenated or written as-is. The constants
 * containing format specifiers are templates that need String.format before sending.
 */
package com.belvanex.service.exector;

public enum PrinterCommand {
	// Print Main Commands
	QUERY_PRINTER_STATE("XYZv3/query=a"),
	QUERY_PRINTER_INK_STATE("XYZv3/query=I"),
	PRINT_PAUSE("XYZv3/config=print:[pause]"),
	PRINT_RESUME("XYZv3/config=print:[resume]"),
	PRINT_STOP("XYZv3/config=print:[cancel]"),
	PRINT_COMPLETE("XYZv3/config=print:[complete]"),
	/**
	 * Unlike the others, it ends in a comma after the file name, so it is a prefix rather than a
	 * complete command.
	 */
	PRINT_UPLOAD_PREPARE("XYZv3/upload=print-file.3w,"),
	PRINT_UPLOAD_DONE("XYZv3/uploadDidFinish"),

	// Filament
	LOAD_FILMENT_NEW("XYZv3/action=load:new"),
	LOAD_FILMENT_RETRY("XYZv3/action=load:retry"),

	LOAD_FILMENT_CANCEL("XYZv3/action=load:cancel"),
	UNLOAD_FILMENT_NEW("XYZv3/action=unload:new"),
	UNLOAD_FILMENT_CANCEL("XYZv3/action=unload:cancel"),

	// Home Axes
	HOME_AXES("XYZv3/action=home"),

	// Clean Nozzle
	CLEAN_NOZZLE_NEW("XYZv3/action=cleannozzle:new"),

	CLEAN_NOZZLE_CANCEL("XYZv3/action=cleannozzle:cancel"),

	// Calibrate
	CALIBRATE_NEW("XYZv3/action=calibratejr:new"),
	CALIBRATE_DETECTOR_OK("XYZv3/action=calibratejr:detectorok"),

	CALIBRATE_CANCEL("XYZv3/action=calibratejr:cancel"),
	CALIBRATE_GET_DATA("XYZv3/action=calibratejr:getdata"),
	CALIBRATE_RELEASE("XYZv3/action=calibratejr:release"),

	// Z offset
	Z_OFFSET_SET("XYZv3/config=zoffset:set[%d]"),

	Z_OFFSET_GET("XYZv3/query=z"),
	Z_OFFSET_UP("XYZv3/action=zoffset:up"),
	Z_OFFSET_DOWN("XYZv3/action=zoffset:down"),

	// Jog
	JOG_MODE_SET("XYZv3/action=jog:{\"axis\":\"%s\",\"dir\":\"%s\",\"len\":\"%d\"}"),

	// Buzzer
	BUZZER_ON("XYZv3/config=buzzer:on"),
	BUZZER_OFF("XYZv3/config=buzzer:off"),

	// Level
	AUTO_LEVEL_ON("XYZv3/config=autolevel:on"),
	AUTO_LEVEL_OFF("XYZv3/config=autolevel:off"),

	// Restore Default
	RESTORE_DEFAULT("XYZv3/config=restoredefault:on"),

	// Socket Transfer EOF
	EOF("\n$\n");

	private final String command;

    private PrinterCommand(String command) {
    	this.command = command;
    }
    
	/**
	 * Returns the wire text, which is what string concatenation and String.valueOf pick up.
	 */
	@Override
	public String toString() {
		return command;
	}

}
