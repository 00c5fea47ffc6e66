/*
 * Turns a printer's status text into typed fields. The string constructor runs parse once, which
 * pulls single-character key:value entries out with a regex and fills each field in its own try
 * block, so one malformed entry leaves the others intact. Error codes are collected in a set,
 * which also gains codes for bad filament data or a missing SD card. Getters and setters expose
 * the fields, and anything that never parses keeps its Java default or its initial value.
 */
package com.belvanex.service.exector.result;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryResult {
	/**
	 * Kept when no j entry parses, and also for the no-argument constructor or a null string.
	 */
	private int printerState = 0x1001;
	/**
	 * Stays -1 unless the j entry has a second value that parses.
	 */
	private int printerActionState = -1;
	private String printerName;
	private String result;
	private int[] filamentLeft;
	private HashSet<Integer> errorCodes;
	private String[] extruderTemperatures;
	private String bedTemperature;
	private String firmwareVersion;
	private int numberOfExtruders;
	private SensorResult sensorState;
	private int optionMaxPacketSize;
	private WirelessResult wirelessState;
	private int taskPercentage;
	private int taskElapsedTime;
	private int taskEstimatedTime;
	private String distributedLocation;
	private String extruderSerialNumber;
	private int extruderTotalUsedTime;
	private String[] calibration;
	private int lastPrintTime;
	private int lifeTimeMachine;
	private int lifeTimeExtruder;
	private int optionInstalledExtruders;
	private int optionInstalledCartridges;
	private String optionAutoStatus;
	private boolean isVerifiedOk;
	private String productType;
	private int k_ink;
	private int c_ink;
	private int m_ink;
	private int y_ink;
	private String serialNumber;
	private String[] cartridges;
    private int[] inkStatus;

	public QueryResult() {
	}

	/**
	 * A null string skips parse entirely, so errorCodes stays null along with every other field
	 * that has no initializer.
	 */
	public QueryResult(String result) {
		if (result != null) {
			this.result = result;
			this.parse(this.result);
		}
	}

	public static QueryResult create(String s) {
		return new QueryResult(s);
	}

	private void parse(String s) {
		// Entries are a single-character key followed by ':' and its value
		Pattern pattern = Pattern.compile("(\\w):([{}\\\" '.:,\\-\\+\\w]+)");
		Matcher matcher = pattern.matcher(s);
		// A repeated key overwrites the earlier one, so the last occurrence wins.
		HashMap<String, String> fields = new HashMap<String, String>();
		while (matcher.find()) {
			String key = matcher.group(1);
			String value = matcher.group(2);
			fields.put(key, value);
		}
		try {
			// The set is created before anything can throw, so later blocks can add codes even
			// when e is missing or malformed.
			this.errorCodes = new HashSet<Integer>();
			// A missing e throws a NullPointerException that is swallowed, leaving an empty set. A
			// non-numeric part stops the loop but keeps the codes already added.
			String[] parts = fields.get("e").split(",");
			int count = parts.length;
			int index = 0;
			while (index < count) {
				String part = parts[index];
				Integer code = Integer.parseInt(part);
				// Codes 0 and 2 are not recorded, so e:0,2,513 yields {513}.
				if (code != 0 && code != 2) {
					this.errorCodes.add(code);
				}
				++index;
			}
		} catch (Exception exception) {}
		try {
			this.productType = fields.get("p");
		} catch (Exception exception) {}
		try {
			this.printerName = fields.get("n");
		} catch (Exception exception) {}
		try {
			this.serialNumber = fields.get("i");
		} catch (Exception exception) {}
		try {
			// The first comma-separated value is skipped, so w:2,AB,CD gives [AB, CD]. A missing w
			// leaves cartridges null.
			String[] parts = fields.get("w").split(",");
			this.cartridges = new String[parts.length - 1];
			System.arraycopy(parts, 1, this.cartridges, 0, parts.length - 1);
		} catch (Exception exception) {}
		try {
			// Uses the same skip of the first value, so f:2,120,80 gives [120, 80].
			String[] parts = fields.get("f").split(",");
			this.filamentLeft = new int[parts.length - 1];
			int n = 0;
			while (n < parts.length - 1) {
				this.filamentLeft[n] = Integer.parseInt(parts[n + 1]);
				++n;
			}
		} catch (Exception exception) {
			this.errorCodes.add(515 + 2);
		}
		try {
			// Temperatures stay as strings after the first value is dropped.
			String[] parts = fields.get("t").split(",");
			this.extruderTemperatures = new String[parts.length - 1];
			int i = 0;
			while (i < parts.length - 1) {
				this.extruderTemperatures[i] = parts[i + 1];
				++i;
			}
		} catch (Exception e) {}
		try {
			// For example, j:3,1 sets printerState to 3 and printerActionState to 1. If the first
			// value fails to parse, the second is never read.
			String[] parts = fields.get("j").split(",");
			if (parts.length > 0) {
				this.printerState = Integer.parseInt(parts[0]);
			}
			if (parts.length > 1) {
				this.printerActionState = Integer.parseInt(parts[1]);
			}
		} catch (Exception exception) {}
		try {
			this.bedTemperature = fields.get("b");
		} catch (Exception exception) {}
		try {
			this.firmwareVersion = fields.get("v");
		} catch (Exception exception) {}
		try {
			// The values in order are extruder count, machine lifetime and extruder lifetime, and
			// a bad value stops the ones after it.
			String[] parts = fields.get("L").split(",");
			if (parts.length > 0) {
				this.numberOfExtruders = Integer.parseInt(parts[0]);
			}
			if (parts.length > 1) {
				this.lifeTimeMachine = Integer.parseInt(parts[1]);
			}
			if (parts.length > 2) {
				this.lifeTimeExtruder = Integer.parseInt(parts[2]);
			}
			if (parts.length > 2) {
				this.lifeTimeExtruder = Integer.parseInt(parts[2]);
			}
		} catch (Exception exception) {}
		try {
			// Each of the first three parts contributes only its second character as a single
			// digit, so o:M8,E2,C1,Aon gives 8, 2, 1 and the whole text Aon. A part shorter than
			// two characters throws and skips the remaining options.
			String[] parts = fields.get("o").split(",");
			if (parts.length > 0) {
				this.optionMaxPacketSize = Integer.parseInt(parts[0].substring(1, 2));
			}
			if (parts.length > 1) {
				this.optionInstalledExtruders = Integer.parseInt(parts[1].substring(1, 2));
			}
			if (parts.length > 2) {
				this.optionInstalledCartridges = Integer.parseInt(parts[2].substring(1, 2));
			}
			if (parts.length > 3) {
				this.optionAutoStatus = parts[3].toString();
			}
		} catch (Exception exception) {}
		try {
			// The s value is decoded as JSON. An sd value of no, in any case, records code 524. If
			// s or its sd field is absent, the resulting NullPointerException is swallowed and no
			// code is added.
			this.sensorState = new Gson().fromJson(fields.get("s"), SensorResult.class);
			if (this.sensorState.sdCard.equalsIgnoreCase("no")) {
				this.errorCodes.add(512 + 10 + 2);
			}
		} catch (Exception exception) {}
		try {
			// The values in order are percentage, elapsed time and estimated time.
			String[] parts = fields.get("d").split(",");
			if (parts.length > 0) {
				this.taskPercentage = Integer.parseInt(parts[0]);
			}
			if (parts.length > 1) {
				this.taskElapsedTime = Integer.parseInt(parts[1]);
			}
			if (parts.length > 2) {
				this.taskEstimatedTime = Integer.parseInt(parts[2]);
			}
		} catch (Exception exception) {}
		try {
			// For example, X:A1,aa-bb-cc-dd-ee-ff-120 gives location A1, serial aabbccddeeff and
			// used time 120. With exactly six dash pieces, the sixth is both part of the serial
			// and the time. With fewer than six, only the location is set.
			String[] parts = fields.get("X").split(",");
			this.distributedLocation = parts[0];
			String[] serialParts = parts[1].split("-");
			this.extruderSerialNumber = serialParts[0] + serialParts[1] + serialParts[2] + serialParts[3] + serialParts[4] + serialParts[5];
			this.extruderTotalUsedTime = Integer.parseInt(serialParts[serialParts.length - 1]);
		} catch (Exception exception) {}
		try {
			// Braces are stripped before splitting, so c:{1,2,3} gives [1, 2, 3].
			this.calibration = fields.get("c").replace("{", "").replace("}", "").split(",");
		} catch (Exception exception) {}
		try {
			// The key is the digit 4, which the regex accepts as a word character. A missing entry
			// leaves wirelessState null.
			this.wirelessState = new Gson().fromJson(fields.get("4"), WirelessResult.class);
		} catch (Exception exception) {}
		try {
			// Index 0 is skipped, so P:x,10,20,30,40 sets k_ink to 10, c_ink to 20, m_ink to 30
			// and y_ink to 40. A failure keeps the values assigned before it.
			String[] parts = fields.get("P").split(",");
			this.k_ink = Integer.parseInt(parts[1]);
			this.c_ink = Integer.parseInt(parts[2]);
			this.m_ink = Integer.parseInt(parts[3]);
			this.y_ink = Integer.parseInt(parts[4]);
		} catch (Exception exception) {}
	}

	/**
	 * Requires an instance built from a non-null string, because errorCodes is only created inside
	 * parse.
	 */
	public void addErrorCode(int code) {
		this.errorCodes.add(code);
	}

	public String getBedTemperature() {
		return this.bedTemperature;
	}

	public int getBlackInk() {
		return this.k_ink;
	}

	public int getBlueInk() {
		return this.c_ink;
	}

	public String[] getCalibration() {
		return this.calibration;
	}

	public String[] getCartridges() {
		return this.cartridges;
	}

	public String getDistributedLocation() {
		return this.distributedLocation;
	}

	/**
	 * Returns the set itself, so changes made by the caller show up in this result.
	 */
	public HashSet<Integer> getErrorCodes() {
		return this.errorCodes;
	}

	public String getExtruderSerialNumber() {
		return this.extruderSerialNumber;
	}

	public String[] getExtruderTemperatures() {
		return this.extruderTemperatures;
	}

	public int getExtruderTotalUsedTime() {
		return this.extruderTotalUsedTime;
	}

	public int[] getFilamentLeft() {
		return this.filamentLeft;
	}

	public String getFirmwareVersion() {
		return this.firmwareVersion;
	}

	/**
	 * Parse never sets this, so it stays 0 unless setLastPrintTime is called.
	 */
	public int getLastPrintTime() {
		return this.lastPrintTime;
	}

	public int getLifeTimeExtruder() {
		return this.lifeTimeExtruder;
	}

	public int getLifeTimeMachine() {
		return this.lifeTimeMachine;
	}

	public int getNumberOfExtruders() {
		return this.numberOfExtruders;
	}

	public String getOptionAutoStatus() {
		return this.optionAutoStatus;
	}

	public int getOptionInstalledCartridges() {
		return this.optionInstalledCartridges;
	}

	public int getOptionInstalledExtruders() {
		return this.optionInstalledExtruders;
	}

	public int getOptionMaxPacketSize() {
		return this.optionMaxPacketSize;
	}

	public int getPrinterActionState() {
		return this.printerActionState;
	}

	public String getPrinterName() {
		return this.printerName;
	}

	public int getPrinterState() {
		return this.printerState;
	}

	public String getProductType() {
		return this.productType;
	}

	public int getRedInk() {
		return this.m_ink;
	}

	/**
	 * The raw text passed to the constructor, or null if none was given.
	 */
	public String getResult() {
		return this.result;
	}

	public SensorResult getSensorState() {
		return this.sensorState;
	}

	public String getSerialNumber() {
		return this.serialNumber;
	}

	public int getTaskElapsedTime() {
		return this.taskElapsedTime;
	}

	public int getTaskEstimatedTime() {
		return this.taskEstimatedTime;
	}

	public int getTaskPercentage() {
		return this.taskPercentage;
	}

	public WirelessResult getWirelessState() {
		return this.wirelessState;
	}

	public int getYellowInk() {
		return this.y_ink;
	}

	public void setBedTemperature(String bedTemperature) {
		this.bedTemperature = bedTemperature;
	}

	public void setCalibration(String[] calibration) {
		this.calibration = calibration;
	}

	public void setCartridges(String[] cartridges) {
		this.cartridges = cartridges;
	}

	public void setDistributedLocation(String distributedLocation) {
		this.distributedLocation = distributedLocation;
	}

	public void setExtruderSerialNumber(String extruderSerialNumber) {
		this.extruderSerialNumber = extruderSerialNumber;
	}

	public void setExtruderTemperatures(String[] extruderTemperatures) {
		this.extruderTemperatures = extruderTemperatures;
	}

	public void setExtruderTotalUsedTime(int extruderTotalUsedTime) {
		this.extruderTotalUsedTime = extruderTotalUsedTime;
	}

	public void setFilamentLeft(int[] filamentLeft) {
		this.filamentLeft = filamentLeft;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public void setLastPrintTime(int lastPrintTime) {
		this.lastPrintTime = lastPrintTime;
	}

	public void setLifeTimeExtruder(int lifeTimeExtruder) {
		this.lifeTimeExtruder = lifeTimeExtruder;
	}

	public void setLifeTimeMachine(int lifeTimeMachine) {
		this.lifeTimeMachine = lifeTimeMachine;
	}

	public void setNumberOfExtruders(int numberOfExtruders) {
		this.numberOfExtruders = numberOfExtruders;
	}

	public void setOptionAutoStatus(String optionAutoStatus) {
		this.optionAutoStatus = optionAutoStatus;
	}

	public void setOptionInstalledCartridges(int optionInstalledCartridges) {
		this.optionInstalledCartridges = optionInstalledCartridges;
	}

	public void setOptionInstalledExtruders(int optionInstalledExtruders) {
		this.optionInstalledExtruders = optionInstalledExtruders;
	}

	public void setOptionMaxPacketSize(int optionMaxPacketSize) {
		this.optionMaxPacketSize = optionMaxPacketSize;
	}

	public void setPrinterActionState(int printerActionState) {
		this.printerActionState = printerActionState;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public void setPrinterState(int printerState) {
		this.printerState = printerState;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	/**
	 * Only stores the text and does not re-run parse, so the parsed fields keep their old values.
	 */
	public void setResult(String result) {
		this.result = result;
	}

	public void setSensorState(SensorResult sensorState) {
		this.sensorState = sensorState;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setTaskElapsedTime(int taskElapsedTime) {
		this.taskElapsedTime = taskElapsedTime;
	}

	public void setTaskEstimatedTime(int taskEstimatedTime) {
		this.taskEstimatedTime = taskEstimatedTime;
	}

	public void setTaskPercentage(int taskPercentage) {
		this.taskPercentage = taskPercentage;
	}

	public void setWirelessState(WirelessResult wirelessState) {
		this.wirelessState = wirelessState;
	}
}
