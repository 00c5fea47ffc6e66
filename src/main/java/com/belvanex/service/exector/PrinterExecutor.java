/*
 * Runs printer tasks one at a time on a background worker thread, and keeps one static target
 * printer plus a direct upload path. addTask, insertTaskToFrist and startLoopQueryV3 change a
 * shared queue under the object lock and call runSchedule, which starts a worker only if none is
 * alive. The worker pops and executes a task, sleeps 5 s, and queues a new QueryTask whenever the
 * queue is empty and looping is on, so querying repeats until stopLoopQueryV3 clears the flag.
 * Every queued QueryTask uses the same TcpClient. setConnectPrinter must run before printV2,
 * because connectSafely reads the static printer's ip and port.
 */
package com.belvanex.service.exector;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.belvanex.service.discovery.result.XyzPrinter;
import com.belvanex.service.exector.protocolV2.XyzPrintResult;
import com.belvanex.service.exector.protocolV2.XyzUnknownPrinterException;
import com.belvanex.service.exector.protocolV2.command.XyzPrintCommand;
import com.belvanex.service.exector.result.QueryResult;
import com.belvanex.service.listener.OnQueryListener;
import com.belvanex.service.task.QueryTask;
import com.belvanex.service.task.Task;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.Callable;

public class PrinterExecutor {
    private final String TAG = "PrinterExecutor";

    /**
     * Pause in milliseconds after each executed task before the worker takes the next one.
     */
    private static int LOOP_PADDING_TIME = 5 * 1000;
    /**
     * Static, so all executors share it, and getXyzPrinter reads it without an instance.
     */
    private static XyzPrinter mXyzPrinter;
    private Thread mScheduleThread;
    private LinkedList<Task> mPaddingTasks;
    private TcpClient mTcpClient;
    private Gson mGson;
    private OnQueryListener mOnQueryListener;
    /**
     * Set by the worker at each pop. It stays set after that task returns, until the next pop
     * replaces it.
     */
    private Task mCurrentExecuteTask;
    /**
     * Starts true, so after the first task of any kind the worker begins queuing QueryTasks even
     * if startLoopQueryV3 was never called.
     */
    private boolean isLoopQuering = true;

    public PrinterExecutor() {
        mPaddingTasks = new LinkedList<Task>();
        mTcpClient = new TcpClient();
        mGson = new Gson();
        // A no-op default, so QueryTasks always get a non-null listener. setOnQueryListener
        // refuses null to keep that true.
        mOnQueryListener = new OnQueryListener() {
            
            @Override
            public void onBegin() {
            }
            
            @Override
            public void onError(Exception e) {
            }
            
            @Override
            public void onFinish() {
            }
            
            @Override
            public void onReceive(QueryResult queryResult) {
            }
        };
    }
    
    /**
     * Opens a fresh connection to the static printer, runs the action, and always closes the
     * socket in finally. Any failure, including a null printer, is rethrown as a plain Exception
     * that keeps only the message and drops the original type and cause.
     */
    private <T> T connectSafely(Callable<T> doAction) throws Exception {
        try {
            mTcpClient.connect(mXyzPrinter.ip, mXyzPrinter.port);
            return doAction.call();
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        } finally {
            mTcpClient.close();
        }
    }

    public static XyzPrinter getXyzPrinter() {
        return mXyzPrinter;
    }

    /**
     * Logs malformed JSON and returns null instead of throwing, so callers get null for unparsable
     * replies.
     */
    private <T> T parseJson(String json, Class<T> clazz) {
        T obj = null;
        try {
            obj = mGson.fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Unexpected JSON Format : " + json);
        }
        return obj;
    }

    /**
     * Holding the lock here, and in the worker's empty check, means a task added while the worker
     * is deciding to exit either gets popped or finds mScheduleThread cleared and starts a new
     * worker. No task is left in the queue without a worker.
     */
    private synchronized void runSchedule() {
        if (mScheduleThread != null && mScheduleThread.isAlive()) {
            Log.w(TAG, "==> The query thread is alive, do not start running again!!!");
        } else {
            mScheduleThread = new Thread(new Runnable() {
                /**
                 * Executes the padding tasks one after another while the list is not empty,
                 * pausing between tasks. When the list runs empty and loop querying is on,
                 * a query task is queued again.
                 */
                @Override
                public void run() {
                    while (true) {
                        synchronized (PrinterExecutor.this) {
                            if (mPaddingTasks.isEmpty()) {
                                // Cleared under the lock so that the next runSchedule call starts
                                // a new thread.
                                mScheduleThread = null;
                                return;
                            }
                            Log.i(TAG, "Padding Tasks : " + mPaddingTasks.size());
                            Log.i(TAG, "Be going to execute task : "
                                    + mPaddingTasks.getFirst().getTaskTag().toString());
                            mCurrentExecuteTask = mPaddingTasks.pop();
                        }
                        // Runs outside the lock, so addTask, insertTaskToFrist and the stop call
                        // can change the queue while a task is running.
                        mCurrentExecuteTask.execute();

                        try {
                            // An interrupt only cuts the pause short; the loop carries on.
                            Thread.sleep(LOOP_PADDING_TIME);
                        } catch (InterruptedException e) {
                        }

                        synchronized (PrinterExecutor.this) {
                            // With looping on, the queue is never empty at the next check, so the
                            // worker only exits after stopLoopQueryV3.
                            if (mPaddingTasks.isEmpty() && isLoopQuering) {
                                mPaddingTasks.add(new QueryTask(mTcpClient, mOnQueryListener));
                            }
                        }
                    }
                }
            });
            mScheduleThread.start();
        }
    }
    
    public synchronized void addTask(Task task) {
        mPaddingTasks.add(task);
        runSchedule();
    }
    
    public Task getCurrentExecuteTask() {
        return this.mCurrentExecuteTask;
    }
    
    public TcpClient getTcpClient() {
        return mTcpClient;
    }
    
    /**
     * Insert task at first of list to be executed first time,
     * and interrupt the current task.
     */
    public synchronized void insertTaskToFrist(Task task) {
        // The running task is interrupted, and the new one is placed at the head so the worker
        // pops it next.
        if (mCurrentExecuteTask != null) {
            mCurrentExecuteTask.interrupt();
        }
        mPaddingTasks.addFirst(task);
        runSchedule();
    }

    public XyzPrintResult printV2(final File file, final TcpClient.OnProgressListener listener) throws Exception {
        return connectSafely(new Callable<XyzPrintResult>() {
            @Override
            public XyzPrintResult call() throws XyzUnknownPrinterException, IOException {
                // The length is cast to int, so a file over Integer.MAX_VALUE bytes gives a wrong,
                // possibly negative, size.
                int length = (int) file.length();
                String fileName = "print-file.3w";
                XyzPrintCommand printCmd = new XyzPrintCommand(fileName, length);
                String cmdString = mGson.toJson(printCmd);
                String replyString = mTcpClient.sendV2(cmdString);
                XyzPrintResult result = parseJson(replyString, XyzPrintResult.class);
                // The file is streamed only when the first reply says START_RECEIVE. Otherwise
                // that first reply is returned, and the "<EOF>" marker and second reply are
                // skipped.
                if (result.checkPrinterResponse() == XyzPrintResult.PrinterResponse.START_RECEIVE) {
                    mTcpClient.sendDataWithProgress(file, listener);
                    replyString = mTcpClient.sendV2("<EOF>");
                    result = parseJson(replyString, XyzPrintResult.class);
                }
                return result;
            }
        });
    }

    public void setConnectPrinter(XyzPrinter connPrinter) {
        // Looping stops first so that queued queries are not sent to the old address. A null
        // printer is still stored, but it leaves the TcpClient target unchanged.
        stopLoopQueryV3();
        mXyzPrinter = connPrinter;
        if (mXyzPrinter != null) {
            Log.i(TAG, "[" + mXyzPrinter.ip + ":" + mXyzPrinter.port
                    + "] ==> set connected printer: " + mXyzPrinter.printerName);
            mTcpClient.setConnect(mXyzPrinter.ip, mXyzPrinter.port);
        } else {
            Log.w(TAG, "No setting connection printer!!!");
        }
    }
    
    /**
     * Only re-targets the TcpClient, always on port 9100. mXyzPrinter is left unchanged, so
     * connectSafely and printV2 still use the previous printer.
     */
    public void setConnectPrinterByIP(String IP) {
    	stopLoopQueryV3();
    	Log.i(TAG, "[" + IP + ":" + 9100 
                + "] ==> set connected printer: set IP");
    	mTcpClient.setConnect(IP, 9100);
    }
    
    public void setOnQueryListener(OnQueryListener onQueryListener) {
        if (onQueryListener == null) {
            return;
        }
        // Only QueryTasks created after this call get the new listener; queued ones keep the
        // listener they were built with.
        mOnQueryListener = onQueryListener;
    }

    public synchronized void startLoopQueryV3() {
        Log.i(TAG, "==> START Scheduled Query printer");
        isLoopQuering = true;
        // Each call queues another QueryTask, even if the worker is already looping.
        mPaddingTasks.add(new QueryTask(mTcpClient, mOnQueryListener));
        runSchedule();
    }

    /**
     * Does nothing if looping is already off. It does not touch the task that is currently
     * executing.
     */
    public synchronized void stopLoopQueryV3() {
        if (isLoopQuering) {
            isLoopQuering = false;
            // Stops at the first task that is not a query (a queued print job), which would
            // otherwise never leave the head and keep this loop spinning.
            while (!mPaddingTasks.isEmpty() && mPaddingTasks.getFirst() instanceof QueryTask) {
                if (mPaddingTasks.getFirst() instanceof QueryTask) {
                    Task task = mPaddingTasks.pop();
                    task.interrupt();
                }
            }
            Log.i(TAG, "==> STOP Scheduled Query printer");
        }
    }
}
