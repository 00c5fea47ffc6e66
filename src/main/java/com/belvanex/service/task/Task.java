/*
 * Base class for printer operations. execute runs synchronously on the caller's thread: it
 * connects the TcpClient, calls the subclass's doInWork and always closes the client afterwards.
 * Lifecycle events are posted to the main looper in order: start, then either the result or the
 * error, then finish. Start, error and finish go to both the receive listener and the progress
 * listener; the result goes only to the receive listener. Listeners default to no-op instances, so
 * the posted callbacks never need null checks. publishProgress lets doInWork report progress,
 * which subclasses handle in onProgressUpdate on the main thread.
 */
package com.belvanex.service.task;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvanex.service.exception.BusyException;
import com.belvanex.service.exception.PrintException;
import com.belvanex.service.exception.TimeOutException;
import com.belvanex.service.exector.TcpClient;
import com.belvanex.service.listener.OnProgressListener;
import com.belvanex.service.listener.OnReceiveListener;

import java.io.IOException;

public abstract class Task<Progress, Result> {

    private static final String TAG = "Task";

    private Handler mHandler;

    private TcpClient mTcpClient;

    private TaskTag mTaskTag;

    private OnReceiveListener mOnReceiveListener;

    private OnProgressListener mOnProgressListener;

    public Task(TcpClient tcpClient, TaskTag tag) {
        mTaskTag = tag;
        // The handler is bound to the main looper, so every callback runs on the UI thread
        // whichever thread calls execute.
        mHandler = new Handler(Looper.getMainLooper());
        mTcpClient = tcpClient;
        mOnReceiveListener = getDefaultReceiveListener();
        mOnProgressListener = getDefaultProgressListener();
    }

    public abstract Result doInWork() throws Exception;

    /**
     * A null listener is replaced by the no-op default so the posted callbacks never dereference
     * null.
     */
    public void setReceiveListener(OnReceiveListener onReceiveListener) {
        mOnReceiveListener = onReceiveListener == null ?
                getDefaultReceiveListener() : onReceiveListener;
    }

    public  void setPrintListener(OnProgressListener onProgressListener) {
        mOnProgressListener = onProgressListener == null ?
                getDefaultProgressListener() : onProgressListener;
    }

    public TaskTag getTaskTag() {
        // A null tag falls back to NULL_TASK, and that fallback is stored in the field.
        if (mTaskTag == null) mTaskTag = TaskTag.NULL_TASK;
        return mTaskTag;
    }

    public OnReceiveListener getReceiveListener() {
        return mOnReceiveListener;
    }

    public OnProgressListener getProgressListener() {
        return mOnProgressListener;
    }

    /**
     * Returns once the work is done, but the callbacks are only queued, so they may run after
     * execute returns. Any exception, including a failed connect, goes to onError. The finally
     * block closes the connection and queues onFinish in every case.
     */
    public void execute() {
        try {
            onStart();
            mTcpClient.connect();
            onResult(doInWork());
        } catch (Exception e) {
            Log.e(TAG, "Task execute error!!! Throw exception ==> onError()");
            onError(e);
        } finally {
            mTcpClient.close();
            onFinish();
        }
    }

    /**
     * Closing the client from another thread makes the blocked I/O in doInWork fail, which execute
     * then reports through onError unless a subclass handles it.
     */
    public void interrupt() {
        // interrupt execute task
        if (mTcpClient != null) mTcpClient.close();
    }

    protected void onProgressUpdate(final Progress... progress) {}

    /**
     * The varargs array is captured here and handed to onProgressUpdate later on the main thread.
     */
    public void publishProgress(final Progress... progress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(progress);
            }
        });
    }

    /**
     * An interruption is swallowed, so the sleep may end early and the thread's interrupted flag
     * stays cleared.
     */
    protected void sleep(long timeMilliSecond) {
        try {
            Thread.sleep(timeMilliSecond);
        } catch (InterruptedException e) {/* ignore */}
    }

    /**
     * Exposed so subclasses that replace execute can post their own callbacks on the same
     * main-thread handler.
     */
    public Handler getHandler() {
        return mHandler;
    }

    public OnReceiveListener getDefaultReceiveListener() {
        return new OnReceiveListener() {
            @Override
            public void onBegin() {

            }

            @Override
            public void onReceive(Object result) {

            }

            @Override
            public void onError(Exception e) {

            }

            @Override
            public void onFinish() {

            }
        };
    }

    public OnProgressListener getDefaultProgressListener() {
        return new OnProgressListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int current, int total) {

            }

            @Override
            public void onError(Exception e) {

            }

            @Override
            public void onFinish() {

            }
        };
    }

    /**
     * The listener fields are read when the runnable runs, not when it is posted.
     */
    private void onStart() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnReceiveListener.onBegin();
                mOnProgressListener.onStart();
            }
        });
    }

    private void onResult(final Result result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnReceiveListener.onReceive(result);
            }
        });
    }

    private void onError(final Exception e) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnReceiveListener.onError(e);
                mOnProgressListener.onError(e);
            }
        });
    }

    private void onFinish() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnReceiveListener.onFinish();
                mOnProgressListener.onFinish();
            }
        });
    }

}
