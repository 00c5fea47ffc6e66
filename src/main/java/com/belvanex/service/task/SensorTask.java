/*
 * Sends an optional auto-level command and an optional buzzer command to the printer without
 * reading any reply. A null setting skips that command.
 */
package com.belvanex.service.task;

import com.belvanex.service.exector.PrinterCommand;
import com.belvanex.service.exector.TcpClient;

import java.io.IOException;

public class SensorTask extends Task<Integer, Void> {

    public static final TaskTag tag = TaskTag.SENSOR_TASK;

    private TcpClient mTcpClient;

    private AutoLevel mAutoLevel;

    private Buzzer mBuzzer;

    public SensorTask(TcpClient tcpClient, AutoLevel autoLevel, Buzzer buzzer) {
        super(tcpClient, tag);
        this.mTcpClient = tcpClient;
        this.mAutoLevel = autoLevel;
        this.mBuzzer = buzzer;
    }

    @Override
    public Void doInWork() throws IOException {
        if (mAutoLevel != null) {
            mTcpClient.send(mAutoLevel.toString());
            // Waits two seconds after the auto-level command before the buzzer command is sent;
            // the wait happens only when auto-level was sent.
            sleep(2000L);
        }

        if (mBuzzer != null) {
            mTcpClient.send(mBuzzer.toString());
        }

        return null;
    }

    /**
     * toString on each constant returns the PrinterCommand text, and that text is sent exactly as
     * it is.
     */
    public enum Buzzer {
        ON(PrinterCommand.BUZZER_ON.toString()),
        OFF(PrinterCommand.BUZZER_OFF.toString());

        private final String value;

        Buzzer(String buzzer) {
            this.value = buzzer;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Like Buzzer, toString on each constant is the exact command text that is sent.
     */
    public enum AutoLevel {
        ON(PrinterCommand.AUTO_LEVEL_ON.toString()),
        OFF(PrinterCommand.AUTO_LEVEL_OFF.toString());

        private final String value;

        AutoLevel(String autoLevel) {
            this.value = autoLevel;
        }

        @Override
        public String toString() {
            return value;
        }
    }


}
