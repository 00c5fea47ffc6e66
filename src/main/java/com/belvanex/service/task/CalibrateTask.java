/*
 * Runs an interactive calibration session on the printer. execute() posts onBegin through
 * getHandler(), runs doInWork on the calling thread, then posts onError if it throws and onFinish
 * in every case. doInWork rejects a printer that a single pre-check query does not report in state
 * 9511. It then loops until interrupt() sets the cancel flag: send the step queued by setCommand,
 * poll and forward the result, sleep 5 seconds. Since the loop blocks its caller, setCommand and
 * interrupt() take effect only when called from another thread.
 */
package com.belvanex.service.task;

import com.belvanex.service.exception.BusyException;
import com.belvanex.service.exception.UnknownException;
import com.belvanex.service.exector.PrinterCommand;
import com.belvanex.service.exector.TcpClient;
import com.belvanex.service.exector.result.QueryResult;
import com.belvanex.service.listener.OnReceiveListener;

public class CalibrateTask extends Task<Integer, Void> {
    public static final TaskTag tag = TaskTag.CALIBRATE_TASK;
    /**
     * 5-second pause per iteration, so a queued step or interrupt() is acted on only after the
     * current sleep.
     */
    private static final long INTERVAL_TIME = 5000;

    /**
     * A step that setCommand queues for the polling loop. Each step is sent once and then reset to
     * NONE, unless a newer step was queued meanwhile.
     */
    public enum Command {
        NONE,
        NEW,
        DETECTOR_OK,
        CANCEL,
        RELEASE
    }

    /**
     * Synchronized with clearCommand so a step queued while the loop sends another cannot be lost
     * to a stale reset.
     */
    public synchronized void setCommand(Command command) {
        mCommand = command;
    }

    /**
     * Example: NEW is being sent and the caller queues DETECTOR_OK; clearCommand(NEW) sees
     * DETECTOR_OK and keeps it for the next iteration. Queuing NEW again during its own send is
     * cleared along with it.
     */
    private synchronized void clearCommand(Command sent) {
        if (mCommand == sent)
            mCommand = Command.NONE;
    }

    private TcpClient mTcpClient;
    private OnReceiveListener<QueryResult> mOnReceiveListener;
    /**
     * Volatile because setCommand writes it from another thread; starts as NEW so the first
     * iteration opens the session.
     */
    private volatile Command mCommand;
    private volatile boolean mIsCanceled = false;
    /**
     * Set by the pre-check query's callbacks; doInWork rethrows it.
     */
    private Exception mException;

    public CalibrateTask(TcpClient tcpClient, OnReceiveListener<QueryResult> onReceiveListener) {
        super(tcpClient, tag);
        mTcpClient = tcpClient;
        mOnReceiveListener = onReceiveListener;

        mCommand = Command.NEW;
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

        // mException is read only after this 2-second pause; if it is set, doInWork throws before
        // any calibration command is sent.
        sleep(2000);

        if (mException != null)
            throw mException;

        // Because this is a do-while, one step and one poll run even if interrupt() came before
        // the loop, and the flag is checked only after the sleep.
        do {
            NonReceiveCommandTask commandTask;
            switch (mCommand) {
                case NEW:
                    commandTask = new NonReceiveCommandTask(mTcpClient, PrinterCommand.CALIBRATE_NEW.toString());
                    commandTask.execute();
                    clearCommand(Command.NEW);
                    break;

                case DETECTOR_OK:
                    commandTask = new NonReceiveCommandTask(mTcpClient, PrinterCommand.CALIBRATE_DETECTOR_OK.toString());
                    commandTask.execute();
                    clearCommand(Command.DETECTOR_OK);
                    break;

                // CANCEL sends the release command and then the cancel command, in that order.
                case CANCEL:
                    commandTask = new NonReceiveCommandTask(mTcpClient, PrinterCommand.CALIBRATE_RELEASE.toString());
                    commandTask.execute();

                    commandTask = new NonReceiveCommandTask(mTcpClient, PrinterCommand.CALIBRATE_CANCEL.toString());
                    commandTask.execute();
                    clearCommand(Command.CANCEL);
                    break;

                case RELEASE:
                    commandTask = new NonReceiveCommandTask(mTcpClient, PrinterCommand.CALIBRATE_RELEASE.toString());
                    commandTask.execute();
                    clearCommand(Command.RELEASE);
                    break;

                // NONE sends nothing, but the iteration still polls.
                default:
                    break;
            }

            // This query's callbacks call the outer listener directly rather than through
            // getHandler().
            new QueryTask(mTcpClient, new OnReceiveListener<QueryResult>() {
                @Override
                public void onBegin() {

                }

                @Override
                public void onReceive(QueryResult result) {
                    if (mOnReceiveListener != null) {
                        mOnReceiveListener.onReceive(result);
                    }
                }

                @Override
                public void onError(Exception e) {
                    mOnReceiveListener.onError(e);
                }

                @Override
                public void onFinish() {

                }
            }).execute();

            sleep(INTERVAL_TIME);
        } while (!mIsCanceled);

        // Once interrupt() ends the loop, a release is sent, even right after a CANCEL step
        // already sent one.
        NonReceiveCommandTask commandTask = new NonReceiveCommandTask(mTcpClient, PrinterCommand.CALIBRATE_RELEASE.toString());
        commandTask.execute();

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
