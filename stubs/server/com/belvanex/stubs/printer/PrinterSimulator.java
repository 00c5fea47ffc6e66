/*
 * Stand-in for a 3D printer on the LAN (a device, which can't be had here): it answers the app's protocol on
 * 127.0.0.1, UDP 18500 for discovery and TCP 9100 for status queries, actions, settings and v3 print uploads,
 * and walks a small state machine (load, unload, clean, calibrate, home, jog, z-offset, print, pause, resume,
 * cancel) back to idle (9511,0). Its serial, cartridges, filament, temperatures, errors and Wi-Fi data are
 * public fields that a test or the start harness may change.
 */
package com.belvanex.stubs.printer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrinterSimulator {
    public static final int UDP_PORT = 18500;
    public static final int TCP_PORT = 9100;
    public static final int IDLE = 9511;

    public volatile String name = "SimPrinter";
    /** The first five characters give the model: 3FNAW nano w, 3FNAX nano, 3FM1W mini w, 3FM3W mini w+, 3FC1X Color. */
    public volatile String serial = "3FNAWXUS0A00001";
    public volatile String productType = "dv1NW0A000";
    public volatile String firmware = "1.2.3";
    public volatile String[] cartridges = {"PMP6W00D5A0001"};
    /** Filament left per spool, in millimetres. */
    public volatile int[] filamentLeft = {150000};
    public volatile int[] extruderTemps = {25};
    public volatile int bedTemp = 25;
    public volatile int[] errors = {0};
    /** Ink levels (black, cyan, magenta, yellow) of a colour printer; empty for models without ink. */
    public volatile int[] inks = {};
    public volatile String ssid = "SimWifi";
    public volatile String mac = "00:11:22:33:44:55";
    public volatile int rssi = 45;
    /**
     * Calibration values: 0-8 are the bed heights, 9-11 the knob turns (top, left, right) a nano
     * asks for; a nano calibration asks to adjust the knobs when any of 9-11 is not 0.
     */
    public volatile int[] calibration = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /** Z offset in hundredths of a millimetre; the z-offset commands change it. */
    public volatile int zOffset = 0;
    /**
     * The least time each step of an action lasts. A step also lasts until a status reply has shown it,
     * so an app that polls every few seconds sees every step.
     */
    public volatile long stepMillis = 1000;
    /** How long a print takes. */
    public volatile long printMillis = 60000;

    /** One step of an action: the state and action codes it shows; a held step lasts until a command ends it. */
    private static final class Step {
        final int state;
        final int action;
        final boolean held;

        Step(int state, int action, boolean held) {
            this.state = state;
            this.action = action;
            this.held = held;
        }
    }

    private final List<Step> steps = new ArrayList<>();
    private String job = "";
    private long stepStart;
    private boolean stepShown;
    private long printStart;
    private long pausedAt;
    private boolean paused;
    private boolean buzzer = true;
    private boolean autoLevel = true;
    private byte[] lastUpload;
    private final List<String> commands = new ArrayList<>();

    private DatagramSocket udp;
    private ServerSocket tcp;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private volatile boolean running;
    private Thread udpThread;
    private Thread tcpThread;

    public void start() throws IOException {
        running = true;
        udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", UDP_PORT));
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress("127.0.0.1", TCP_PORT));
        udpThread = thread(this::serveUdp);
        tcpThread = thread(this::serveTcp);
    }

    /** Closes the ports; they are free again when this returns (a socket closes once its blocked thread has left). */
    public void stop() throws IOException {
        running = false;
        udp.close();
        tcp.close();
        for (Socket socket : connections) {
            socket.close();
        }
        try {
            udpThread.join(5000);
            tcpThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Thread thread(Runnable runnable) {
        Thread thread = new Thread(runnable, "printer-simulator");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** The action and setting commands received so far, in order. */
    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    public synchronized byte[] lastUpload() {
        return lastUpload;
    }

    /** Current state and action code, as the status reply's j line gives them. */
    public synchronized int[] stateAndAction() {
        advance();
        return new int[]{state(), action()};
    }

    /** Starts a print as the printer's own panel does (a stored job), as if it had run for elapsedMillis already. */
    public synchronized void startPrint(long elapsedMillis) {
        begin("print", new Step(9505, 0, true));
        printStart = System.currentTimeMillis() - elapsedMillis;
        paused = false;
    }

    private void serveUdp() {
        byte[] buffer = new byte[1024];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (text.equals("XYZPRINTER")) {
                    byte[] reply = ("ok\n127.0.0.1\n" + TCP_PORT + "\n" + name + "\n" + firmware + "\n" + serial)
                            .getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // socket closed by stop()
            }
        }
    }

    private void serveTcp() {
        while (running) {
            try {
                final Socket socket = tcp.accept();
                connections.add(socket);
                thread(() -> converse(socket));
            } catch (IOException e) {
                // socket closed by stop()
            }
        }
    }

    /**
     * One connection: commands are text with no terminator, so a pause in the stream (or the end of it)
     * ends each batch, which is split at every "XYZv3/".
     */
    private void converse(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(150);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (running) {
                int n;
                try {
                    n = in.read(buffer);
                } catch (SocketTimeoutException e) {
                    n = 0;
                }
                if (n > 0) {
                    pending.write(buffer, 0, n);
                    continue;
                }
                if (pending.size() > 0) {
                    String text = pending.toString("UTF-8");
                    pending.reset();
                    for (String command : text.split("(?=XYZv3/)")) {
                        if (!command.isEmpty()) {
                            handle(command, in, out);
                        }
                    }
                }
                if (n < 0) {
                    return;
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        } finally {
            connections.remove(socket);
        }
    }

    private void handle(String command, InputStream in, OutputStream out) throws IOException {
        if (command.equals("XYZv3/query=a")) {
            write(out, status());
        } else if (command.equals("XYZv3/query=z")) {
            write(out, "z:" + zOffset + "\n$\n");
        } else if (command.startsWith("XYZv3/upload=")) {
            int size = Integer.parseInt(command.substring(command.lastIndexOf(',') + 1).trim());
            write(out, "ok\n");
            receiveUpload(size, in, out);
        } else if (command.equals("XYZv3/uploadDidFinish")) {
            write(out, "ok\n");
            startPrint(0);
        } else {
            act(command);
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** v3 frames: int sequence, int length, payload, four zero bytes; each frame is acknowledged. */
    private void receiveUpload(int size, InputStream in, OutputStream out) throws IOException {
        DataInputStream data = new DataInputStream(in);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        int expected = 0;
        while (file.size() < size) {
            int sequence = readInt(data);
            int length = readInt(data);
            if (sequence != expected++ || length <= 0 || file.size() + length > size) {
                throw new IOException("bad upload frame " + sequence);
            }
            byte[] payload = new byte[length];
            readFully(data, payload);
            if (readInt(data) != 0) {
                throw new IOException("bad upload frame footer " + sequence);
            }
            file.write(payload);
            write(out, "ok\n");
        }
        synchronized (this) {
            lastUpload = file.toByteArray();
        }
    }

    private int readInt(DataInputStream data) throws IOException {
        byte[] four = new byte[4];
        readFully(data, four);
        return ((four[0] & 0xff) << 24) | ((four[1] & 0xff) << 16) | ((four[2] & 0xff) << 8) | (four[3] & 0xff);
    }

    private void readFully(DataInputStream data, byte[] bytes) throws IOException {
        int read = 0;
        while (read < bytes.length) {
            try {
                int n = data.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    throw new IOException("upload cut short");
                }
                read += n;
            } catch (SocketTimeoutException e) {
                if (!running) {
                    throw e;
                }
            }
        }
    }

    private static final Pattern ZOFFSET_SET = Pattern.compile("XYZv3/config=zoffset:set\\[(-?\\d+)]");

    private static Step step(int state, int action) {
        return new Step(state, action, false);
    }

    private static Step held(int state, int action) {
        return new Step(state, action, true);
    }

    private synchronized void act(String command) {
        commands.add(command);
        advance();
        String c = command.substring("XYZv3/".length());
        Matcher zSet = ZOFFSET_SET.matcher(command);
        boolean calibrating = job.equals("calibrate");
        if (zSet.matches()) {
            zOffset = Integer.parseInt(zSet.group(1));
        } else if (c.equals("action=zoffset:up")) {
            zOffset += 5;
        } else if (c.equals("action=zoffset:down")) {
            zOffset -= 5;
        } else if (c.equals("action=load:new")) {
            begin("load", step(9530, 10), step(9530, 12));
        } else if (c.equals("action=load:retry")) {
            // the nozzle is still hot: straight to loading
            begin("load", step(9530, 12));
        } else if (c.equals("action=unload:new")) {
            begin("unload", step(9531, 20), step(9531, 22));
        } else if (c.equals("action=cleannozzle:new")) {
            begin("clean", step(9536, 50), held(9536, 52));
        } else if (c.equals("action=calibratejr:new")) {
            if (serial.startsWith("3FNA")) {
                // a nano measures the bed, then asks for knob turns if the bed is not level
                boolean level = calibration[9] == 0 && calibration[10] == 0 && calibration[11] == 0;
                begin("calibrate", step(9503, 40), step(9503, 43), held(9503, level ? 44 : 46));
            } else {
                // a Jr waits until the detector is down and the app says so
                begin("calibrate", step(9503, 40), held(9503, 41));
            }
        } else if (c.equals("action=calibratejr:detectorok") && calibrating && (action() == 40 || action() == 41)) {
            begin("calibrate", step(9503, 43), held(9503, 44));
        } else if (c.equals("action=calibratejr:release") && calibrating) {
            // releasing the knobs finishes a nano's adjustment; otherwise it ends the calibration
            if (action() == 46) {
                begin("calibrate", held(9503, 44));
            } else {
                begin("");
            }
        } else if (c.equals("action=calibratejr:cancel") && calibrating) {
            begin("calibrate", held(9503, 44));
        } else if (c.equals("action=home")) {
            begin("home", step(9534, 1));
        } else if (c.startsWith("action=jog:")) {
            begin("jog", step(9516, 1));
        } else if (c.equals("config=print:[pause]") && job.equals("print") && !paused) {
            pausedAt = System.currentTimeMillis();
            paused = true;
        } else if (c.equals("config=print:[resume]") && job.equals("print") && paused) {
            printStart += System.currentTimeMillis() - pausedAt;
            paused = false;
        } else if (c.equals("config=print:[cancel]") && job.equals("print")) {
            begin("");
        } else if (c.equals("action=load:cancel") || c.equals("action=unload:cancel") || c.equals("action=cleannozzle:cancel")) {
            begin("");
        } else if (c.equals("config=buzzer:on") || c.equals("config=buzzer:off")) {
            buzzer = c.endsWith("on");
        } else if (c.equals("config=autolevel:on") || c.equals("config=autolevel:off")) {
            autoLevel = c.endsWith("on");
        } else if (c.equals("config=restoredefault:on")) {
            zOffset = 0;
            buzzer = true;
            autoLevel = true;
        }
    }

    /** Starts a job with its steps; no steps means idle. */
    private void begin(String newJob, Step... newSteps) {
        job = newSteps.length == 0 ? "" : newJob;
        steps.clear();
        steps.addAll(Arrays.asList(newSteps));
        stepStart = System.currentTimeMillis();
        stepShown = false;
    }

    /** Moves the running job on: a step ends once it has lasted stepMillis and a status reply has shown it. */
    private void advance() {
        long now = System.currentTimeMillis();
        if (job.equals("print")) {
            if (!paused && now - printStart >= printMillis) {
                begin("");
            }
            return;
        }
        while (!steps.isEmpty() && !steps.get(0).held && stepShown && now - stepStart >= stepMillis) {
            steps.remove(0);
            stepStart = now;
            stepShown = false;
        }
        if (steps.isEmpty()) {
            job = "";
        }
    }

    private int state() {
        if (steps.isEmpty()) {
            return IDLE;
        }
        return job.equals("print") && paused ? 9601 : steps.get(0).state;
    }

    private int action() {
        return steps.isEmpty() ? 0 : steps.get(0).action;
    }

    private synchronized String status() {
        advance();
        stepShown = true;
        boolean printing = job.equals("print");
        long elapsed = printing ? (paused ? pausedAt : System.currentTimeMillis()) - printStart : 0;
        int percent = printing ? (int) Math.min(100, elapsed * 100 / Math.max(1, printMillis)) : 0;
        StringBuilder sb = new StringBuilder();
        sb.append("j:").append(state()).append(',').append(action()).append('\n');
        sb.append("e:").append(join(errors)).append('\n');
        sb.append("n:").append(name).append('\n');
        sb.append("i:").append(serial).append('\n');
        sb.append("p:").append(productType).append('\n');
        sb.append("v:").append(firmware).append('\n');
        sb.append("w:").append(cartridges.length).append(',').append(String.join(",", cartridges)).append('\n');
        sb.append("f:").append(filamentLeft.length).append(',').append(join(filamentLeft)).append('\n');
        sb.append("t:").append(extruderTemps.length).append(',').append(join(extruderTemps)).append('\n');
        sb.append("b:").append(bedTemp).append('\n');
        sb.append("d:").append(percent).append(',').append(elapsed / 60000).append(',')
                .append(printing ? printMillis / 60000 : 0).append('\n');
        sb.append("L:1,3600,1200\n");
        sb.append("o:p8,t1,c1,").append(autoLevel ? "a+" : "a-").append('\n');
        sb.append("s:{\"fm\":\"1\",\"fd\":\"1\",\"sd\":\"yes\",\"dr\":{\"top\":\"off\",\"front\":\"off\"},\"buzzer\":\"")
                .append(buzzer ? "on" : "off").append("\"}\n");
        sb.append("X:84,0a-10-04-17-05-01-AS-1234\n");
        sb.append("c:{").append(join(calibration)).append("}\n");
        if (inks.length > 0) {
            sb.append("P:").append(inks.length).append(',').append(join(inks)).append('\n');
        }
        sb.append("4:{\"wlan\":{\"ip\":\"127.0.0.1\",\"ssid\":\"").append(ssid)
                .append("\",\"channel\":6,\"MAC\":\"").append(mac).append("\",\"rssiValue\":").append(rssi).append("}}\n");
        sb.append("$\n");
        return sb.toString();
    }

    private static String join(int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ",").append(values[i]);
        }
        return sb.toString();
    }
}
