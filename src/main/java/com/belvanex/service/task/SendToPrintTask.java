/*
 * Uploads a print file to the printer after a chain of checks on one query snapshot: standby
 * state, a readable 3w header, a matching printer model, filament type, filament left and no error
 * codes. Each failed check throws a BusyException or PrintException, which the base Task's execute
 * reports through onError. The upload is a prepare command carrying the file size, then a streamed
 * transfer whose progress is posted to the main thread, then a done command; both commands need a
 * reply containing "ok". interrupt closes the socket and marks the task cancelled so the resulting
 * IOException is not reported as an error.
 */
package com.belvanex.service.task;

import android.util.Log;

import com.belvanex.service.exception.BusyException;
import com.belvanex.service.exception.PrintException;
import com.belvanex.service.exception.TimeOutException;
import com.belvanex.service.exector.PrinterCommand;
import com.belvanex.service.exector.PrinterExecutor;
import com.belvanex.service.exector.TcpClient;
import com.belvanex.service.exector.result.QueryResult;
import com.belvanex.service.exector.state.FilamentInfo;
import com.belvanex.service.exector.state.PrinterType;
import com.belvanex.service.listener.OnProgressListener;
import com.belvanex.xyzndk.slice.Xyz3wHeader;
import com.belvanex.xyzndk.slice.XyzNdkSlice;

import java.io.File;
import java.io.IOException;

public class SendToPrintTask extends Task<Integer, Void> {

    public static final TaskTag tag = TaskTag.SEND_TO_PRINT_TASK;

    private TcpClient mTcpClient;

    private File mFile;

    /**
     * Set by interrupt from another thread and read by the IOException handler in doInWork; it is
     * volatile so the worker thread sees the write.
     */
    private volatile boolean isCancel = false;

    public SendToPrintTask(final TcpClient tcpClient,
                           final File gcodeFile,
                           final OnProgressListener onProgressListener) {
        super(tcpClient, tag);
        mTcpClient = tcpClient;
        mFile = gcodeFile;
        setPrintListener(onProgressListener);
        isCancel = false;
    }

    @Override
    public Void doInWork() throws BusyException, PrintException, TimeOutException,
                                  IOException {
        try {
            mTcpClient.send(PrinterCommand.QUERY_PRINTER_STATE.toString());
            QueryResult queryResult = QueryResult.create(mTcpClient.receive(PrinterCommand.EOF.toString()));

            // 9511 is the printer's standby state
            if(queryResult.getPrinterState() != 9511){
                throw new BusyException(tag, "Printer is busy!!!");
            }

            String gcodeFilePath;
            // For a .3cp file the header is read from print.3w in the same directory, so
            // "/sdcard/job/model.3cp" gives "/sdcard/job/print.3w", while the upload below still
            // sends mFile itself. A name that is exactly ".3cp" has index 0 and takes the else
            // branch.
            int index = mFile.getName().lastIndexOf(".3cp");
            if(index > 0){
                gcodeFilePath = mFile.getPath().substring(0, mFile.getPath().lastIndexOf('/')) + "/print.3w";
            }
            else{
                gcodeFilePath = mFile.getPath();
            }

            // A null header means the file could not be read as a 3w file.
            Xyz3wHeader header = XyzNdkSlice.get3wHeader(gcodeFilePath);
            if(header == null){
                throw new PrintException(PrintException.ErrorId.UNKNOWN_FILE, "Unknown printing file!");
            } else if(!PrinterType.isFileSupported(header.getDetail().getMachineId(), PrinterExecutor.getXyzPrinter().printerType)){
                throw new PrintException(PrintException.ErrorId.INVALID_PRINTER, "Printer type is not match!");
            }

            // For the two-cartridge Mix model the file's filament type passes if it matches either
            // cartridge; other models check only cartridge 0.
            if(PrinterType.getPrinterTypeFromFile(header.getDetail().getMachineId()).equals("da Vinci Jr. 2.0 Mix")) {
                if(!(FilamentInfo.getFilamentType(queryResult.getCartridges()[0]).equals(header.getDetail().getFilamentType())
                        || FilamentInfo.getFilamentType(queryResult.getCartridges()[1]).equals(header.getDetail().getFilamentType()))){
                    throw new PrintException(PrintException.ErrorId.INVALID_FILAMENT, "Filament type is not match!");
                }
            }else {
                Log.e("Fila1", FilamentInfo.getFilamentType(queryResult.getCartridges()[0]));
                Log.e("Fila2", header.getDetail().getFilamentType());
                if(!(FilamentInfo.getFilamentType(queryResult.getCartridges()[0]).equals(header.getDetail().getFilamentType())
                )){
                    throw new PrintException(PrintException.ErrorId.INVALID_FILAMENT, "Filament type is not match!");
                }
            }

            // The Mix model also checks extruder 2 against getFilamentLeft()[1]. For example, a
            // file needing 120 on extruder 1 with 100 left fails. Both shortfalls are thrown as
            // plain Exceptions and converted by the catch, so any other exception raised in this
            // block also becomes NO_ENOUGH_FILAMENT.
            try {
                if(PrinterType.getPrinterTypeFromFile(header.getDetail().getMachineId()).equals("da Vinci Jr. 2.0 Mix")) {
                    if(header.getDetail().getExtruder2Filament() > queryResult.getFilamentLeft()[1]){
                        throw new Exception("Filament 2 is not enough");
                    }
                }
                if(header.getDetail().getExtruder1Filament() > queryResult.getFilamentLeft()[0]){
                    throw new Exception("Filament 1 is not enough");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new PrintException(PrintException.ErrorId.NO_ENOUGH_FILAMENT, "Filament left is not enough!");
            }

            //check Error code
            if(queryResult.getErrorCodes().size() > 0){
                throw new PrintException(PrintException.ErrorId.PRINTER_ERROR_CODE, queryResult.getErrorCodes());
            }

            // The file length in bytes is appended directly to the text of the prepare command.
            int fileSize = (int) mFile.length();
            mTcpClient.send(PrinterCommand.PRINT_UPLOAD_PREPARE.toString() + fileSize);
            // The transfer starts only if the reply contains "ok".
            String response = mTcpClient.receive("");
            if(!response.contains("ok")){
                throw new PrintException(PrintException.ErrorId.SEND_FAIL, "Send printing job fail!!!");
            }

            // Progress callbacks arrive on the worker thread. publishProgress posts them to the
            // main looper, where onProgressUpdate forwards them.
            mTcpClient.sendDataWithProgressV3(mFile, new TcpClient.OnProgressListener() {
                @Override
                public void update(int current, int total) {
                    publishProgress(current, total);
                }
            });

            mTcpClient.send(PrinterCommand.PRINT_UPLOAD_DONE.toString());
            response = mTcpClient.receive("");
            if(!response.contains("ok")){
                throw new PrintException(PrintException.ErrorId.SEND_FAIL, "Send printing job fail!!!");
            }
        } catch (IOException e) {
            // An IOException caused by interrupt closing the socket is swallowed and the method
            // returns null, so execute reports onReceive rather than onError. Other IOExceptions
            // propagate.
            if (!isCancel) throw e;
        }
        return null;
    }

    /**
     * Expects exactly two values, current then total, as published by the upload callback.
     */
    @Override protected void onProgressUpdate(Integer... progress) {
        getProgressListener().onProgress(progress[0], progress[1]);
    }

    /**
     * Closing the client breaks the blocked send or receive in doInWork. isCancel is set first so
     * the IOException that follows is ignored.
     */
    @Override
    public void interrupt(){
        if (mTcpClient != null) {
            isCancel = true;
            mTcpClient.close();
        }
    }
}
