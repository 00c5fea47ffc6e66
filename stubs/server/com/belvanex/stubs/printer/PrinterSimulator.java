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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrinterSimulator {
    public static final int UDP_PORT = 18500;
    public static final int TCP_PORT = 9100;
    public static final int IDLE = 9511;

    public volatile String name = "SimPrinter";
    public volatile String serial = "3FNAWXUS0A00001";
    public volatile String productType = "dv1NW0A000";
    public volatile String firmware = "1.2.3";
    public volatile String[] cartridges = {"PMP6W00D5A0001"};
    public volatile int[] filamentLeft = {150000};
    public volatile int[] extruderTemps = {25};
    public volatile int bedTemp = 25;
    public volatile int[] errors = {0};
    public volatile String ssid = "SimWifi";
    public volatile int rssi = 45;
    public volatile int[] calibration = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /** How long each step of an action lasts, and how long a whole print lasts. */
    public volatile long stepMillis = 4000;
    public volatile long printMillis = 60000;

    private int state = IDLE;
    private int action = 0;
    private String job = "";
    private long jobStart;
    private long pausedAt;
    private int zOffset = 0;
    private boolean buzzer = true;
    private boolean autoLevel = true;
    private byte[] lastUpload;
    private final List<String> commands = new ArrayList<>();

    private DatagramSocket udp;
    private ServerSocket tcp;
    private volatile boolean running;

    public void start() throws IOException {
        running = true;
        udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", UDP_PORT));
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress("127.0.0.1", TCP_PORT));
        thread(this::serveUdp);
        thread(this::serveTcp);
    }

    public void stop() throws IOException {
        running = false;
        udp.close();
        tcp.close();
    }

    private static void thread(Runnable runnable) {
        Thread thread = new Thread(runnable, "printer-simulator");
        thread.setDaemon(true);
        thread.start();
    }

    /** The action commands received so far, in order. */
    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    public synchronized byte[] lastUpload() {
        return lastUpload;
    }

    public synchronized int zOffset() {
        return zOffset;
    }

    /** Current state and action code, as the status reply's j line gives them. */
    public synchronized int[] stateAndAction() {
        advance();
        return new int[]{state, action};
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
                thread(() -> converse(socket));
            } catch (IOException e) {
                // socket closed by stop()
            }
        }
    }

    /** One connection: commands are text with no terminator, so a pause in the stream ends each batch. */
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
                    if (pending.size() > 0) {
                        String text = pending.toString("UTF-8");
                        pending.reset();
                        for (String command : text.split("(?=XYZv3/)")) {
                            if (!command.isEmpty()) {
                                handle(command, in, out);
                            }
                        }
                    }
                    continue;
                }
                if (n < 0) {
                    return;
                }
                pending.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    private void handle(String command, InputStream in, OutputStream out) throws IOException {
        if (command.equals("XYZv3/query=a")) {
            write(out, status());
        } else if (command.equals("XYZv3/query=z")) {
            write(out, "z:" + zOffset() + "\n$\n");
        } else if (command.startsWith("XYZv3/upload=")) {
            int size = Integer.parseInt(command.substring(command.lastIndexOf(',') + 1).trim());
            write(out, "ok\n");
            receiveUpload(size, in, out);
        } else if (command.equals("XYZv3/uploadDidFinish")) {
            write(out, "ok\n");
            synchronized (this) {
                begin(9505, 0, "print");
            }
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
            readInt(data);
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

    private synchronized void act(String command) {
        commands.add(command);
        advance();
        String c = command.substring("XYZv3/".length());
        Matcher zSet = ZOFFSET_SET.matcher(command);
        if (zSet.matches()) {
            zOffset = Integer.parseInt(zSet.group(1));
        } else if (c.equals("action=zoffset:up")) {
            zOffset += 5;
        } else if (c.equals("action=zoffset:down")) {
            zOffset -= 5;
        } else if (c.equals("action=load:new") || c.equals("action=load:retry")) {
            begin(9530, 10, "load");
        } else if (c.equals("action=unload:new")) {
            begin(9531, 20, "unload");
        } else if (c.equals("action=cleannozzle:new")) {
            begin(9536, 50, "clean");
        } else if (c.equals("action=calibratejr:new")) {
            begin(9503, 40, "calibrate");
        } else if (c.equals("action=calibratejr:detectorok") && job.equals("calibrate")) {
            begin(9503, 44, "calibrated");
        } else if (c.equals("action=home")) {
            begin(9534, 1, "home");
        } else if (c.startsWith("action=jog:")) {
            begin(9516, 1, "jog");
        } else if (c.equals("config=print:[pause]") && state == 9505) {
            pausedAt = System.currentTimeMillis();
            state = 9601;
        } else if (c.equals("config=print:[resume]") && state == 9601) {
            jobStart += System.currentTimeMillis() - pausedAt;
            state = 9505;
        } else if (c.endsWith(":cancel") || c.equals("action=calibratejr:release") || c.equals("config=print:[cancel]")) {
            begin(IDLE, 0, "");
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

    private void begin(int newState, int newAction, String newJob) {
        state = newState;
        action = newAction;
        job = newJob;
        jobStart = System.currentTimeMillis();
    }

    /** Moves the running job on by the time that has passed. */
    private void advance() {
        long steps = (System.currentTimeMillis() - jobStart) / Math.max(1, stepMillis);
        switch (job) {
            case "load":
                action = steps == 0 ? 10 : steps == 1 ? 12 : 15;
                break;
            case "unload":
                if (steps >= 3) {
                    begin(IDLE, 0, "");
                } else {
                    action = steps == 0 ? 20 : steps == 1 ? 22 : 25;
                }
                break;
            case "clean":
                action = steps == 0 ? 50 : 52;
                break;
            case "calibrate":
                action = steps == 0 ? 40 : 43;
                break;
            case "calibrated":
                action = steps == 0 || !serial.startsWith("3FNA") ? 44 : 46;
                break;
            case "home":
            case "jog":
                if (steps >= 1) {
                    begin(IDLE, 0, "");
                }
                break;
            case "print":
                if (state == 9505 && System.currentTimeMillis() - jobStart >= printMillis) {
                    begin(IDLE, 0, "");
                }
                break;
            default:
                break;
        }
    }

    private synchronized String status() {
        advance();
        long elapsed = state == 9601 ? pausedAt - jobStart : System.currentTimeMillis() - jobStart;
        int percent = job.equals("print") ? (int) Math.min(100, elapsed * 100 / Math.max(1, printMillis)) : 0;
        StringBuilder sb = new StringBuilder();
        sb.append("j:").append(state).append(',').append(action).append('\n');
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
                .append(job.equals("print") ? printMillis / 60000 : 0).append('\n');
        sb.append("L:1,3600,1200\n");
        sb.append("o:p8,t1,c1,").append(autoLevel ? "a+" : "a-").append('\n');
        sb.append("s:{\"fm\":\"1\",\"fd\":\"1\",\"sd\":\"yes\",\"dr\":{\"top\":\"off\",\"front\":\"off\"},\"buzzer\":\"")
                .append(buzzer ? "on" : "off").append("\"}\n");
        sb.append("X:84,0a-10-04-17-05-01-AS-1234\n");
        sb.append("c:{").append(join(calibration)).append("}\n");
        sb.append("4:{\"wlan\":{\"ip\":\"127.0.0.1\",\"ssid\":\"").append(ssid)
                .append("\",\"channel\":6,\"MAC\":\"00:11:22:33:44:55\",\"rssiValue\":").append(rssi).append("}}\n");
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
