/*
 * Unloads filament in three phases. First a nested QueryTask checks that the printer is on
 * standby. Then the unload command is sent, and the printer is polled every five seconds until it
 * reports standby with no action, after which a cancel command is sent. execute is overridden, so
 * this task does not connect or close the client around the whole run; each nested task does that
 * itself. Every poll result and poll error goes to this class's own listener.
 */
package com.belvanex.service.task;

import com.belvanex.service.exception.BusyException;
import com.belvanex.service.exception.UnknownException;
import com.belvanex.service.exector.PrinterCommand;
import com.belvanex.service.exector.TcpClient;
import com.belvanex.service.exector.result.QueryResult;
import com.belvanex.service.listener.OnReceiveListener;

import lombok.SneakyThrows;

public class UnloadFilamentTask extends Task<Integer, Void> {

    private static final long INTERVAL_TIME = 5000L;

    public static final TaskTag tag = TaskTag.UNLOAD_FILAMENT_TASK;

    private TcpClient mTcpClient;

    /**
     * Kept apart from the base class's listener, which stays the no-op default; every callback in
     * this class goes here.
     */
    private OnReceiveListener<QueryResult> mOnReceiveListener;

    /**
     * Set either by interrupt or by a poll reply showing the unload has finished; either one ends
     * the polling loop after its next sleep.
     */
    private volatile boolean mIsCanceled = false;

    /**
     * Written by the listener of the first check and read after the two-second wait below.
     */
    private Exception mException;

    public UnloadFilamentTask(TcpClient tcpClient,
                              OnReceiveListener<QueryResult> onReceiveListener) {
        super(tcpClient, tag);
        this.mTcpClient = tcpClient;
        this.mOnReceiveListener = onReceiveListener;
    }

    @SneakyThrows
    @Override
    public Void doInWork() {
        // The nested execute blocks, but its callbacks are posted to the main looper, so
        // mException is set only once the main thread runs them.
        new QueryTask(mTcpClient, new OnReceiveListener<QueryResult>() {
            @Override
            public void onBegin() {

            }

            @Override
            public void onError(Exception e) {
                mException = e;
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onReceive(QueryResult queryResult) {
                if (null == queryResult) {
                    mException = new UnknownException(tag, "Cannot receive the printer");
                } else if (queryResult.getPrinterState() != 9511) {
                    // 9511 is the printer's standby state
                    mException = new BusyException(getTaskTag(), "Printer is busy!");
                }
            }
        }).execute();

        // The wait gives the posted callbacks time to record mException before it is checked.
        sleep(2000);

        if (null != mException) {
            throw mException;
        }

        // Runs the unload command as a separate task on the same client.
        NonReceiveCommandTask commandTask
                = new NonReceiveCommandTask(mTcpClient, PrinterCommand.UNLOAD_FILMENT_NEW.toString());
        commandTask.execute();

        // The loop sleeps before checking cancellation, so the printer gets five seconds before
        // the first query, and an interrupt takes effect within one interval.
        while (true) {
            sleep(INTERVAL_TIME);

            if (mIsCanceled) {
                break;
            }

            QueryTask queryTask = new QueryTask(mTcpClient, new OnReceiveListener<QueryResult>() {
                @Override
                public void onBegin() {

                }

                @Override
                public void onError(Exception e) {
                    mOnReceiveListener.onError(e);
                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onReceive(QueryResult queryResult) {
                    if (mOnReceiveListener != null) mOnReceiveListener.onReceive(queryResult);

                    // Printer state 9511 together with action state 0 ends the loop.
                    if (queryResult != null && queryResult.getPrinterState() == 9511 && queryResult.getPrinterActionState() == 0) {
                        mIsCanceled = true;
                    }
                }
            });
            queryTask.execute();
        }

        // The cancel command is sent whether the loop ended by interrupt or because the printer
        // returned to standby.
        new NonReceiveCommandTask(mTcpClient, PrinterCommand.UNLOAD_FILMENT_CANCEL.toString()).execute();
        return null;
    }

    /**
     * Unlike the base class, there is no connect or close here, and the return value of doInWork
     * is not delivered to any listener.
     */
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
        // Only sets the flag; the socket stays open, so a running query completes and the loop
        // exits after its current sleep.
        mIsCanceled = true;
    }

    private void onStart() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                mOnReceiveListener.onBegin();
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
}
