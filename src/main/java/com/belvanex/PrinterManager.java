package com.belvanex;

import android.util.Log;

import com.belvanex.service.discovery.PrinterDiscoverer;
import com.belvanex.service.discovery.result.XyzPrinter;
import com.belvanex.service.exector.PrinterCommand;
import com.belvanex.service.exector.PrinterExecutor;
import com.belvanex.service.exector.result.QueryResult;
import com.belvanex.service.listener.OnProgressListener;
import com.belvanex.service.listener.OnQueryListener;
import com.belvanex.service.listener.OnReceiveListener;
import com.belvanex.service.task.CalibrateTask;
import com.belvanex.service.task.CleanNozzleTask;
import com.belvanex.service.task.HomingTask;
import com.belvanex.service.task.JogModeTask;
import com.belvanex.service.task.LoadFilamentTask;
import com.belvanex.service.task.NonReceiveCommandTask;
import com.belvanex.service.task.SendToPrintTask;
import com.belvanex.service.task.SensorTask;
import com.belvanex.service.task.Task;
import com.belvanex.service.task.UnloadFilamentTask;
import com.belvanex.service.task.ZOffsetTask;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Singleton, managing all function of the printing network service
 */
public class PrinterManager {
    /**
     * release() sets this back to null, so the next getInstance builds a new discoverer and
     * executor.
     */
    private static PrinterManager instance;
    private final String tag = "BelvaNex";

    private PrinterDiscoverer discoverer;
    private PrinterExecutor executor;

    /**
     * Reads XyzApplication.getAppContext(), so this must run after Application.onCreate; earlier,
     * the discoverer receives null. The constructor is public, so instances other than the
     * singleton can exist.
     */
    public PrinterManager() {
        discoverer = new PrinterDiscoverer(XyzApplication.getAppContext());
        executor = new PrinterExecutor();
    }

    // Instance
    public static PrinterManager getInstance() {
        if (instance == null)
            instance = new PrinterManager();

        return instance;
    }

    /**
     * Set listener to listen the discovery direction
     * @param listener Listener
     */
    public void setDiscoveryListener(PrinterDiscoverer.OnDiscoveryListener listener) {
        discoverer.setOnDiscoveryListener(listener);
    }

    public void setDiscoveryByIPListener(PrinterDiscoverer.OnDiscoveryPrinterByIPListener listener) {
        discoverer.setOnDiscoveryPrinterByIPListener(listener);
    }

    /**
     * When ready to executing the discovery, you have to set which device you have connect to
     * the executor, so executor will have right IP and networking protocol to connect to devices
     * @param printer XyzPrinter
     */
    public void setConnectPrinter(XyzPrinter printer) {
        executor.setConnectPrinter(printer);
    }

    /**
     * Set the query listener to the loop query
     * The Loop Query will execute with asynchronous connection, Query Listener listen the result
     * and trasfer the info to all objects that be registerd with this manager.
     * @param listener Listener
     */
    public void setQueryListener(OnQueryListener listener) {
        executor.setOnQueryListener(listener);
    }

    /**
     * Start do the discovery action to scan the local network,
     * you can stop it by stopDiscovery function
     */
    public void startDiscovery() {
        discoverer.startDiscovery();
    }

    /**
     * Start do discovery by IP
     * @param ip Device IP
     */
    public void startDiscoveryByIP(String ip) {
        // Unlike the network scan, discovery by IP is handed the executor.
        discoverer.startDiscoveryByIP(ip, executor);
    }



    /**
     * Stop the discovery action
     */
    public void stopDiscovery() {
        discoverer.stopDiscovery();
    }

    /**
     * The Loop Query will query printer info to update UI
     */
    public void startLoopQuery() {
        executor.startLoopQueryV3();
    }

    /**
     * Stop the Loop Query
     */
    public void stopLoopQuery() {
        executor.stopLoopQueryV3();
    }

    public void restoreDefault() {
        // Each command method only queues a task on the executor; nothing is sent here. The TCP
        // client is read when the task is built, so setConnectPrinter should come first.
        executor.addTask(new NonReceiveCommandTask(
                executor.getTcpClient(),
                PrinterCommand.RESTORE_DEFAULT.toString()));
    }

    /**
     * When app release, ready die, stop all task, stop listen discovery, stop loop query,
     * END ALL WORK
     */
    public void release() {
        // Stops discovery, then the loop query, then interrupts the running task. This class
        // cancels nothing else that is queued.
        stopDiscovery();
        stopLoopQuery();
        cancelCurrentTask();

        // Only the static reference is cleared. Callers still holding the old manager keep using
        // it.
        instance = null;
    }

    /**
     * Cnacel the current running task
     */
    public void cancelCurrentTask() {
        // Does nothing when no task is running.
        if (executor.getCurrentExecuteTask() == null) return;

        Log.e(tag, "Cancel Task : ==> " + executor.getCurrentExecuteTask().getTaskTag().toString());

        executor.getCurrentExecuteTask().interrupt();
    }

    /**
     * Get Current Executing task from the executor
     * @return Current Task
     */
    public Task getCurrentTask() {
        return executor.getCurrentExecuteTask();
    }

    /**
     * Command and Control printer to stop printing
     */
    public void stopPrint() {
        executor.addTask(new NonReceiveCommandTask(
                executor.getTcpClient(),
                PrinterCommand.PRINT_STOP.toString()));
    }

    /**
     * Command and Control printer to pause the current printing process
     */
    public void pausePrint() {
        executor.addTask(new NonReceiveCommandTask(
                executor.getTcpClient(),
                PrinterCommand.PRINT_PAUSE.toString()));
    }

    /**
     * Command and Control printer to resume the paused printing process
     */
    public void resumePrint() {
        executor.addTask(new NonReceiveCommandTask(
                executor.getTcpClient(),
                PrinterCommand.PRINT_RESUME.toString()));
    }

    /**
     * Get the Z Nozzle Offset from printer
     * @param listener Self defined Callback function by OnReceiveListener
     */
    public void getZOffset(OnReceiveListener<String> listener) {
        // ZOffsetTask takes either a Command (GET, UP, DOWN) or an int offset to set.
        executor.addTask(new ZOffsetTask(
                executor.getTcpClient(),
                listener,
                ZOffsetTask.Command.GET));
    }

    /**
     * Send the given Z Nozzle offset value to printer
     * @param listener Self defined Callback function by OnReceiveListener
     * @param offset Z offset value
     */
    public void setZOffset(OnReceiveListener<String> listener, int offset) {
        executor.addTask(new ZOffsetTask(
                executor.getTcpClient(),
                listener,
                offset));
    }

    /**
     * Command printer to raise Z Nozzle offset
     * @param listener Self defined Callback function by OnReceiveListener
     */
    public void raiseZOffset(OnReceiveListener<String> listener) {
        executor.addTask(new ZOffsetTask(
                executor.getTcpClient(),
                listener,
                ZOffsetTask.Command.UP));
    }
    /**
     * Command printer to lower Z Nozzle offset
     * @param listener Self defined Callback function by OnReceiveListener
     */
    public void lowerZOffset(OnReceiveListener<String> listener) {
        executor.addTask(new ZOffsetTask(
                executor.getTcpClient(),
                listener,
                ZOffsetTask.Command.DOWN));
    }
    /**
     * Command printer to perform load filament action
     * @param listener Self defined Callback function by OnReceiveListener
     */
    public void loadFilament(OnReceiveListener<QueryResult> listener) {
        executor.addTask(new LoadFilamentTask(executor.getTcpClient(), listener));
    }

    /**
     * Command printer to perform load filament action quickly
     * @param listener Self defined Callback function by OnReceiveListener
     */
    public void loadFilamentQuick(OnReceiveListener<QueryResult> listener) {
        // true selects the quick variant of the same load task.
        executor.addTask(new LoadFilamentTask(executor.getTcpClient(), listener, true));
    }

    /**
     * Command printer to perform unload filament action
     * @param listener Self defined Callback function by OnReceiveListener
     */
    public void unloadFilament(OnReceiveListener<QueryResult> listener) {
        executor.addTask(new UnloadFilamentTask(executor.getTcpClient(), listener));
    }

    /**
     * Command printer to perform clean nozzle action
     * @param listener Self defined Callback function by OnReceiveListener
     */
    public void cleanNozzle(OnReceiveListener<QueryResult> listener) {
        executor.addTask(new CleanNozzleTask(executor.getTcpClient(), listener));
    }

    /**
     * Command printer to perform Jog Mode action
     * @param axis X, Y, Z, A
     * @param direction Plus, Minus
     * @param length Move length
     * @param listener Self defined Callback function by OnReceiveListener
     */
    public void jog(@NotNull JogModeTask.Axis axis, @NotNull JogModeTask.Direction direction,
                    int length,
                    OnReceiveListener<QueryResult> listener) {
        // JOG_MODE_SET is a format string. Its placeholders are filled in the order axis,
        // direction, length, and length is passed as an int, so the format must accept an integer
        // in the third slot.
        String command = String.format(PrinterCommand.JOG_MODE_SET.toString(),
                axis.toString(),
                direction.toString(),
                length);

        executor.addTask(new JogModeTask(executor.getTcpClient(), listener, command));
    }

    /**
     * Command printer to perform auto homing action
     * @param listener Self defined Callback function by OnReceiveListener
     */
    public void homing(OnReceiveListener<QueryResult> listener) {
        executor.addTask(new HomingTask(executor.getTcpClient(), listener));
    }

    /**
     * Command printer to perform auto calibrate action
     * @param listener Self defined Callback function by OnReceiveListener
     */
    public void calibrate(OnReceiveListener<QueryResult> listener) {
        executor.addTask(new CalibrateTask(executor.getTcpClient(), listener));
    }

    /**
     * Command printer to bind sensor led mode.
     * @param autoLevel set Auto Level Sensor LED
     * @param buzzer set Buzzer
     */
    public void runSensorTask(SensorTask.AutoLevel autoLevel, SensorTask.Buzzer buzzer) {

        // Nothing is queued when both are null. If only one is null, it is passed through to
        // SensorTask as is.
        if (autoLevel == null && buzzer == null) return;

        executor.addTask(new SensorTask(
                executor.getTcpClient(),
                autoLevel,
                buzzer));
    }

    /**
     * Send file to print. After the file transport, the printer will start run printing process
     * @param printFile Print File
     * @param listener Progress listener
     */
    public void sendToPrint(File printFile, OnProgressListener listener) {
        // The transfer is queued like any other task. The printer starts printing after the file
        // arrives.
        executor.addTask(new SendToPrintTask(executor.getTcpClient(), printFile, listener));
    }
}
