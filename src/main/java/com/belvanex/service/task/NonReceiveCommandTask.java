/*
 * Sends one command string through the TcpClient without reading any reply; an IOException from
 * send propagates out of doInWork.
 */
package com.belvanex.service.task;

import com.belvanex.service.exector.TcpClient;

import java.io.IOException;

public class NonReceiveCommandTask extends Task<Integer, Void> {
    public static final TaskTag tag = TaskTag.NON_RECEIVE_COMMAND_TASK;

    private TcpClient mTcpClient;
    private String mCommand;

    public NonReceiveCommandTask(TcpClient tcpClient, String command) {
        super(tcpClient, tag);
        mTcpClient = tcpClient;
        mCommand = command;
    }

    @Override
    public Void doInWork() throws IOException {
        mTcpClient.send(mCommand);

        // Waits 3000 ms after the send before doInWork returns.
        sleep(3000);
        return null;
    }

}
