/*
 * Homes the printer's axes and reports progress to one listener. execute() posts onBegin, runs
 * doInWork on the calling thread, and through getHandler() posts onError for any thrown exception
 * and onFinish in every case. doInWork rejects a printer that does not report state 9511 in a
 * single pre-check query and sends the home command. It then queries repeatedly, forwarding each
 * result directly to the listener.
 */
package com.belvanex.service.task;

import com.belvanex.service.exception.BusyException;
import com.belvanex.service.exception.UnknownException;
import com.belvanex.service.exector.PrinterCommand;
import com.belvanex.service.exector.TcpClient;
import com.belvanex.service.exector.result.QueryResult;
import com.belvanex.service.listener.OnReceiveListener;

/**
 * Sends the home command and polls until the printer reports state 9511 with action state 0, or
 * until interrupt() is called or a poll fails.
 */
public class HomingTask extends Task<Integer, Void> {
    public static final TaskTag tag = TaskTag.HOMING_TASK;
    private static final long INTERVAL_TIME = 5000;

    private TcpClient mTcpClient;
    private OnReceiveListener<QueryResult> mOnReceiveListener;
    /**
     * Shared stop flag, written by interrupt() and by the polling query's callbacks and read by
     * the loop condition; volatile so a write from another thread is seen.
     */
    private volatile boolean mIsCanceled = false;
    /**
     * Holds a pre-check failure, which doInWork rethrows after the 2-second wait.
     */
    private Exception mException;

    public HomingTask(TcpClient tcpClient, final OnReceiveListener<QueryResult> onReceiveListener) {
        super(tcpClient, tag);
        mTcpClient = tcpClient;
        mOnReceiveListener = onReceiveListener;
    }

    private void onError(final Exception e) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                mOnReceiveListener.onError(e);
            }
        });
    }

    private void onFinish() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                mOnReceiveListener.onFinish();
            }
        });
    }

    private void onResult(final QueryResult result) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                mOnReceiveListener.onReceive(result);
            }
        });
    }

    private void onStart() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                mOnReceiveListener.onBegin();
            }
        });
    }

    @Override
    public Void doInWork() throws Exception {
        new QueryTask(mTcpClient, new OnReceiveListener<QueryResult>() {
            @Override
            public void onBegin() {

            }

            @Override
            public void onReceive(QueryResult result) {
                // any printer state other than 9511 counts as busy
                if (result == null)
                    mException = new UnknownException(tag, "Cannot receive the printer");
                else if (result.getPrinterState() != 9511)
                    mException = new BusyException(getTaskTag(), "Printer is busy!");
            }

            @Override
            public void onError(Exception e) {
                mException = e;
            }

            @Override
            public void onFinish() {

            }
        }).execute();

        // mException is read only after this 2-second pause; if the pre-check stored a failure,
        // doInWork throws before the home command is sent.
        sleep(2000);

        if (mException != null)
            throw mException;

        NonReceiveCommandTask nonReceiveCommandTask = new NonReceiveCommandTask(mTcpClient, PrinterCommand.HOME_AXES.toString());
        nonReceiveCommandTask.execute();

        // There is no sleep between iterations: each pass starts the next query as soon as the
        // previous execute() returns.
        while (!mIsCanceled) {

            new QueryTask(mTcpClient, new OnReceiveListener<QueryResult>() {
                @Override
                public void onBegin() {

                }

                @Override
                public void onReceive(QueryResult result) {
                    if (mOnReceiveListener != null)
                        mOnReceiveListener.onReceive(result);

                    // Idle means state 9511 and action state 0. The null check lets a null result
                    // be forwarded without ending the loop. Example: state 9511 with action state
                    // 2 keeps polling.
                    if (result != null && result.getPrinterState() == 9511 &&
                            result.getPrinterActionState() == 0) {
                        mIsCanceled = true;
                    }
                }

                @Override
                public void onError(Exception e) {
                    // A failed poll is forwarded and also ends the loop, so homing stops on the
                    // first query error.
                    mOnReceiveListener.onError(e);
                    mIsCanceled = true;
                }

                @Override
                public void onFinish() {

                }
            }).execute();
        }

        return null;
    }

    @Override
    public void execute() {
        try {
            onStart();
            doInWork();
        } catch (Exception e) {
            onError(e);
        } finally {
            onFinish();
        }
    }

    /**
     * Only requests a stop; the loop exits at its next condition check, after the running query
     * returns.
     */
    @Override
    public void interrupt() {
        mIsCanceled = true;
    }

}
