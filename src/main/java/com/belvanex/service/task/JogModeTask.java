/*
 * Sends a single jog command and watches the printer until it reports idle. The command string is
 * built by the caller. The Direction and Axis enums print as single symbols through toString().
 * execute() posts onBegin through getHandler(), runs doInWork on the calling thread, then posts
 * onError if it throws and onFinish last. Poll results and errors reach the listener directly from
 * the query callbacks.
 */
package com.belvanex.service.task;

import com.belvanex.service.exector.TcpClient;
import com.belvanex.service.exector.result.QueryResult;
import com.belvanex.service.listener.OnReceiveListener;

import org.jetbrains.annotations.NotNull;

/**
 * Sends one caller-built command and then polls until the printer is idle (state 9511, action 0)
 * or interrupted, or until a poll fails. Unlike the other tasks, there is no busy pre-check.
 */
public class JogModeTask extends Task<Integer, Void> {
    public static final TaskTag tag = TaskTag.JOG_MODE_TASK;
    private static final long INTERVAL_TIME = 3000;

    public enum Direction {
        POSITIVE("+"),
        NEGATIVE("-");

        private final String value;

        Direction(String value) {
            this.value = value;
        }

        /**
         * Overridden so string concatenation uses the symbol, not the constant name: "" +
         * Direction.NEGATIVE gives "-".
         */
        @Override
        public String toString() {
            return value;
        }
    }

    public enum Axis {
        X("x"),
        Y("y"),
        Z("z");

        private final String value;

        Axis(String value) {
            this.value = value;
        }

        /**
         * As with Direction, concatenation yields the lower-case letter; for example, Axis.Z gives
         * "z".
         */
        @Override
        public String toString() {
            return value;
        }
    }

    private TcpClient mTcpClient;
    private OnReceiveListener<QueryResult> mOnReceiveListener;
    private volatile boolean mIsCanceled = false;
    /**
     * Passed unchanged to NonReceiveCommandTask once per run.
     */
    private String mCommand = "";

    /**
     * command must not be null per the annotation; it is stored and sent later by doInWork.
     */
    public JogModeTask(TcpClient tcpClient, final OnReceiveListener<QueryResult> onReceiveListener, @NotNull String command) {
        super(tcpClient, tag);
        mTcpClient = tcpClient;
        mOnReceiveListener = onReceiveListener;
        mCommand = command;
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

    /**
     * Declares no checked exception, so execute()'s catch only sees runtime failures here.
     */
    @Override
    public Void doInWork() {
        NonReceiveCommandTask nonReceiveCommandTask = new NonReceiveCommandTask(mTcpClient, mCommand);
        nonReceiveCommandTask.execute();

        // Queries back to back with no pause between iterations.
        while (!mIsCanceled) {
            new QueryTask(mTcpClient, new OnReceiveListener<QueryResult>() {
                @Override
                public void onBegin() {

                }

                @Override
                public void onReceive(QueryResult result) {
                    if (mOnReceiveListener != null)
                        mOnReceiveListener.onReceive(result);

                    // Example: state 9511 with action state 0 stops the loop after that result is
                    // forwarded; state 9511 with any other action state keeps polling.
                    if (result.getPrinterState() == 9511 &&
                            result.getPrinterActionState() == 0) {
                        mIsCanceled = true;
                    }
                }

                @Override
                public void onError(Exception e) {
                    // Errors are forwarded, and polling stops.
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
     * Only sets the flag; a query already running completes, and its result is still forwarded.
     */
    @Override
    public void interrupt() {
        mIsCanceled = true;
    }

}
