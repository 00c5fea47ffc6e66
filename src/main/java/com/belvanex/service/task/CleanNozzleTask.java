/*
 * Runs a nozzle-cleaning cycle on the printer. doInWork checks with one query that the printer
 * reports state 9511 and sends the clean-nozzle start command. Every 5 seconds it then polls and
 * forwards each result to the listener until interrupt() is called, and finally sends the
 * clean-nozzle cancel command. execute() wraps this work, posting onBegin first, onError if
 * doInWork throws, and onFinish last through getHandler().
 */
package com.belvanex.service.task;

import com.belvanex.service.exception.BusyException;
import com.belvanex.service.exception.UnknownException;
import com.belvanex.service.exector.PrinterCommand;
import com.belvanex.service.exector.TcpClient;
import com.belvanex.service.exector.result.QueryResult;
import com.belvanex.service.listener.OnReceiveListener;

public class CleanNozzleTask extends Task<Integer, Void> {
    public static final TaskTag tag = TaskTag.CLEAN_NOZZLE_TASK;
    private static final long INTERVAL_TIME = 5000;

    private TcpClient mTcpClient;
    private OnReceiveListener<QueryResult> mOnReceiveListener;
    /**
     * Only interrupt() sets it; polls here never end the loop on their own.
     */
    private volatile boolean mIsCanceled = false;
    /**
     * Holds whichever pre-check failure arrived; doInWork rethrows it after the 2-second wait.
     */
    private Exception mException;

    public CleanNozzleTask(TcpClient tcpClient, final OnReceiveListener<QueryResult> onReceiveListener) {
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

        // mException is read only after this 2-second pause; if it is set, doInWork throws and no
        // clean command is sent.
        sleep(2000);

        if (mException != null)
            throw mException;

        NonReceiveCommandTask nonReceiveCommandTask = new NonReceiveCommandTask(mTcpClient, PrinterCommand.CLEAN_NOZZLE_NEW.toString());
        nonReceiveCommandTask.execute();

        while (true) {
            // Sleeping before the cancel check means interrupt() takes effect only after the
            // current 5-second sleep, and the first poll comes 5 seconds after the start command.
            sleep(INTERVAL_TIME);

            if (mIsCanceled)
                break;

            // Unlike the pre-check, a null result here is forwarded to the listener rather than
            // treated as an error.
            new QueryTask(mTcpClient, new OnReceiveListener<QueryResult>() {
                @Override
                public void onBegin() {
                }

                @Override
                public void onReceive(QueryResult result) {
                    if (mOnReceiveListener != null)
                        mOnReceiveListener.onReceive(result);
                }

                @Override
                public void onError(Exception e) {
                    mOnReceiveListener.onError(e);
                }

                @Override
                public void onFinish() {

                }
            }).execute();
        }

        // Reached when interrupt() ends the loop; a failed poll neither stops the loop nor reaches
        // this line.
        nonReceiveCommandTask = new NonReceiveCommandTask(mTcpClient, PrinterCommand.CLEAN_NOZZLE_CANCEL.toString());
        nonReceiveCommandTask.execute();

        return null;
    }

    /**
     * Any exception from doInWork, including the busy pre-check, becomes a posted onError followed
     * by onFinish.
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
        mIsCanceled = true;
    }

}
