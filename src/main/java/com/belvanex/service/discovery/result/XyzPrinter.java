/*
 * Holds one discovered printer's address and identity. The int constructor fills placeholder
 * labels for an "add printer" entry. parse fills every field from a newline-separated reply,
 * derives the type from the serial number, and uses that type as the name when the reported name
 * is blank.
 */
package com.belvanex.service.discovery.result;

import com.belvanex.service.exector.state.PrinterType;

public class XyzPrinter {
    public final static int INITIAL_ADD_PRINTER  = 1;
    public String printerName = "";
	public String ip;
    public int port;
    public String ack;
    public String mainBoardVersion;
    public String serialNumber = "";
    public String printerType = "";
    public int truder;
    
    public XyzPrinter() {
    }
    
    public XyzPrinter(int type) {
        if (type == XyzPrinter.INITIAL_ADD_PRINTER) {
            this.printerName = "set IP";
            this.printerType = "add new";
        }
    }
    
    /**
     * Needs at least six lines, in the order ack, ip, port, name, board version, serial; extra
     * lines are ignored. With fewer lines no field changes. A non-numeric third line makes
     * Integer.parseInt throw NumberFormatException. Returns this so a new instance can be built
     * and parsed in one expression.
     */
    public XyzPrinter parse(String str) {
        String lines[] = str.split("\n");
        if (lines.length >= 6) {
            ack = lines[0];
            ip = lines[1];
            port = Integer.parseInt(lines[2]);
            printerName = lines[3];
            mainBoardVersion = lines[4];
            serialNumber = lines[5];
            printerType = PrinterType.getPrinterTypeFromSerialNumber(serialNumber);
            if (printerName.trim().isEmpty()) {
                printerName = printerType;
            }
        }
        return this;
    }
}
