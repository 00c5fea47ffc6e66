/*
 * Adjusts or reads the printer's Z offset. UP, DOWN or SET sends the matching command and waits
 * three seconds; every command, GET included, then requests the current offset and returns it as a
 * string. SET formats an integer into its command, while GET sends nothing before the read.
 */
package com.belvanex.service.task;

import com.belvanex.service.exception.TimeOutException;
import com.belvanex.service.exector.PrinterCommand;
import com.belvanex.service.exector.TcpClient;
import com.belvanex.service.listener.OnReceiveListener;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ZOffsetTask extends Task<Integer, String> {

    private static final long INTERVAL_TIME = 3000L;

    public static final TaskTag tag = TaskTag.Z_OFFSET_TASK;

    private Command mCommand;

    private int mValue;

    private TcpClient mTcpClient;

    /**
     * A null command makes the switch in doInWork throw a NullPointerException.
     */
    public ZOffsetTask(TcpClient tcpClient,
                       OnReceiveListener<String> onReceiveListener,
                       @NotNull Command command) {
        super(tcpClient, tag);
        this.mTcpClient = tcpClient;
        setReceiveListener(onReceiveListener);
        this.mCommand = command;
    }

    /**
     * Always builds a SET command with the given raw value.
     */
    public ZOffsetTask(TcpClient tcpClient,
                       OnReceiveListener<String> onReceiveListener,
                       int value) {
        super(tcpClient, tag);
        this.mTcpClient = tcpClient;
        setReceiveListener(onReceiveListener);
        this.mCommand = Command.SET;
        this.mValue = value;
    }

    @Override
    public String doInWork() throws IOException, TimeOutException {
        String commandStr = null;

        switch (mCommand) {
            case UP:
                commandStr = PrinterCommand.Z_OFFSET_UP.toString();
                break;
            case DOWN:
                commandStr = PrinterCommand.Z_OFFSET_DOWN.toString();
                break;
            case SET:
                commandStr = String.format(PrinterCommand.Z_OFFSET_SET.toString(), mValue);
                break;
        }

        if (commandStr != null) {
            mTcpClient.send(commandStr);
            // Waits for the printer to apply the change before the value is read back.
            sleep(INTERVAL_TIME);
        }

        mTcpClient.send(PrinterCommand.Z_OFFSET_GET.toString());
        // The reply loses its "z:" prefix, '$' and newlines, is parsed as an integer and divided
        // by 100, so "z:125$" gives "1.25" and "z:-50" gives "-0.5". A non-numeric reply throws
        // NumberFormatException.
        String result = "" + Integer.valueOf(mTcpClient.receive("z:")
                .replace("z:", "")
                .replace("$", "")
                .replace("\n", "")
                .trim()) / 100f;

        return result;
    }

    public enum Command {
        UP, DOWN,
        SET,
        GET
    }
}
