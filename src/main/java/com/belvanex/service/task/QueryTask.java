/*
 * Queries the printer's state over the TCP client and parses the reply into a QueryResult. It
 * makes up to five attempts and lets only the last failure propagate. The base Task connects
 * before doInWork runs and posts the result or the error to the receive listener on the main
 * thread.
 */
package com.belvanex.service.task;

import android.util.Log;

import com.belvanex.service.exception.TimeOutException;
import com.belvanex.service.exector.PrinterCommand;
import com.belvanex.service.exector.TcpClient;
import com.belvanex.service.exector.result.QueryResult;
import com.belvanex.service.listener.OnReceiveListener;

import java.io.IOException;

public class QueryTask extends Task<Integer, QueryResult> {

    public static final TaskTag tag = TaskTag.QUERY_TASK;

    private TcpClient mTcpClient;
    private QueryResult mQueryResult;

    public QueryTask(TcpClient tcpClient, OnReceiveListener onReceiveListener) {
        super(tcpClient, tag);
        this.mTcpClient = tcpClient;
        setReceiveListener(onReceiveListener);
    }

    @Override
    public QueryResult doInWork() throws IOException, TimeOutException {
        int count = 1;
        while (count <= 5) {
            Log.i(tag.name(), "The number of time which query printer status: " + count);
            try {
                mTcpClient.send(PrinterCommand.QUERY_PRINTER_STATE.toString());
                // Reads up to the EOF command marker, then parses the reply. The break is reached
                // only when both the send and the parse succeed.
                mQueryResult = QueryResult.create(mTcpClient.receive(PrinterCommand.EOF.toString()));
                break;
            }
            catch (Exception e) {
                // On attempts 1 to 4 the failure is swallowed and the loop tries again. For
                // example, five timeouts in a row surface the fifth exception.
                if (count >= 5) throw e;
                else count++;
            }
        }
        return mQueryResult;
    }

}
