/*
 * Loads filament into the printer, either as a fresh load or a retry. doInWork verifies with one
 * query that the printer reports state 9511 and sends the new or retry load command. Every 5
 * seconds it then polls and forwards each result until the printer is idle, a poll fails or
 * interrupt() is called, and afterwards sends the load cancel command. execute() posts onBegin,
 * onError on any thrown exception and onFinish through getHandler() around that work.
 */
package com.belvanex.service.task;

import com.belvanex.service.exception.BusyException;
import com.belvanex.service.exception.UnknownException;
import com.belvanex.service.exector.PrinterCommand;
import com.belvanex.service.exector.TcpClient;
import com.belvanex.service.exector.result.QueryResult;
import com.belvanex.service.listener.OnReceiveListener;

public class LoadFilamentTask extends Task<Integer, Void> {
    public static final TaskTag tag = TaskTag.LOAD_FILAMENT_TASK;
    private static final long INTERVAL_TIME = 5000;

    private TcpClient mTcpClient;
    private OnReceiveListener<QueryResult> mOnReceiveListener;
    /**
     * Written by interrupt() and by the polling callbacks, and read after each sleep; volatile for
     * cross-thread visibility.
     */
    private volatile boolean mIsCanceled = false;
    /**
     * Chooses which load command doInWork sends; the two-argument constructor leaves it false.
     */
    private boolean mIsRetry = false;
    /**
     * Pre-check failure slot; doInWork throws it after the 2-second wait.
     */
    private Exception mException;

    public LoadFilamentTask(TcpClient tcpClient, final OnReceiveListener<QueryResult> onReceiveListener) {
        super(tcpClient, tag);
        mTcpClient = tcpClient;
        mOnReceiveListener = onReceiveListener;
        mIsRetry = false;
    }

    /**
     * Pass isRetry true to send the retry load command instead of the new one.
     */
    public LoadFilamentTask(TcpClient tcpClient, final OnReceiveListener<QueryResult> onReceiveListener, boolean isRetry) {
        super(tcpClient, tag);
        mTcpClient = tcpClient;
        mOnReceiveListener = onReceiveListener;
        mIsRetry = isRetry;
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

        // mException is read only after this pause; a busy or unreachable printer makes doInWork
        // throw before any load command is sent.
        sleep(2000);

        if (mException != null)
            throw mException;

        NonReceiveCommandTask nonReceiveCommandTask;
        String command;
        if (mIsRetry)
            command = PrinterCommand.LOAD_FILMENT_RETRY.toString();
        else
            command = PrinterCommand.LOAD_FILMENT_NEW.toString();

        nonReceiveCommandTask = new NonReceiveCommandTask(mTcpClient, command);
        nonReceiveCommandTask.execute();

        while (true) {
            // Sleeping first means the first poll comes 5 seconds after the load command, and a
            // stop request waits for the current sleep to end.
            sleep(INTERVAL_TIME);

            if (mIsCanceled)
                break;

            new QueryTask(mTcpClient, new OnReceiveListener<QueryResult>() {
                @Override
                public void onBegin() {
                }

                @Override
                public void onReceive(QueryResult result) {
                    if (mOnReceiveListener != null)
                        mOnReceiveListener.onReceive(result);

                    // Idle is state 9511 with action state 0; reaching it stops polling, and the
                    // loop then falls through to the cancel command.
                    if (result.getPrinterState() == 9511 &&
                            result.getPrinterActionState() == 0) {
                        mIsCanceled = true;
                    }
                }

                @Override
                public void onError(Exception e) {
                    // A failed poll ends the loop as well, so the cancel command is still sent
                    // afterwards.
                    mIsCanceled = true;
                    mOnReceiveListener.onError(e);
                }

                @Override
                public void onFinish() {

                }
            }).execute();
        }

        // Sent whichever way the flag was set: idle state, poll error or interrupt().
        nonReceiveCommandTask = new NonReceiveCommandTask(mTcpClient, PrinterCommand.LOAD_FILMENT_CANCEL.toString());
        nonReceiveCommandTask.execute();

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

    @Override
    public void interrupt() {
        mIsCanceled = true;
    }

}
