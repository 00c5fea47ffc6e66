/*
 * Sends one UDP broadcast to the Wi-Fi subnet and hands each text reply to a listener. It stops
 * when told to, or when no reply arrives within the socket timeout. startBroadcast blocks its
 * calling thread for the whole exchange. stopBroadcast ends it through the volatile mDiscoverStop
 * flag, and may be called from another thread or from the timeout path. The listener must be set
 * before startBroadcast to see any reply.
 */
package com.belvanex.service.discovery;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class UdpClient {
    private static String TAG = "UdpClient";

    private Context mContext;
    private volatile boolean mDiscoverStop = false;
    private OnReceiveListener mOnReceiveListener;
    /**
     * Receive timeout in milliseconds. A silence this long ends the listening loop.
     */
    private static final int SOCKET_TIMEOUT = 5000;


    public interface OnReceiveListener {
        public void onReceive(String json);
    }

    public UdpClient(Context context) {
        mContext = context;
    }

    private InetAddress getBroadcastAddress() throws UnknownHostException {
        WifiManager wifi = (WifiManager)
                mContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }


    public void setOnReceivePacketListener(OnReceiveListener onReceiveListener) {
        mOnReceiveListener = onReceiveListener;
    }

    public void startBroadcast(int port, String marker) throws IOException {
        Log.i(TAG, "==> START to Broadcast!!!");
        // Cleared on entry so that a stop left over from the previous round does not end this one
        // at once.
        mDiscoverStop = false;

        // Find the server using UDP broadcast
        // Open a random port to send the package
        DatagramSocket socket = new DatagramSocket();
        try {
        socket.setBroadcast(true);
        socket.setSoTimeout(SOCKET_TIMEOUT);

        // Send out UDP broadcast to let the device to response
        InetAddress broadcastAddr = getBroadcastAddress();
        DatagramPacket sendPacket = new DatagramPacket(
                marker.getBytes(), marker.length(), broadcastAddr, port);
        socket.send(sendPacket);

        byte[] recvBuf = new byte[1024];
        DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
        // Each reply is decoded with the platform default charset and delivered on this thread. At
        // most 1024 bytes of a datagram are kept.
        while (!mDiscoverStop) {
            try {
                socket.receive(receivePacket);
                String data = new String(receivePacket.getData(), 0, receivePacket.getLength());
                Log.d(TAG, "[" + broadcastAddr.toString() + ":" + port + "] ==> "
                        + data.replace("\n", ", "));
                if(mOnReceiveListener != null) {
                    mOnReceiveListener.onReceive(data);
                }
            }
            catch (SocketTimeoutException e) {
                // A timeout ends the loop the same way an outside stop does.
                this.stopBroadcast();
            }
        }
        } finally {
            // The socket is closed on every exit path, including send or address failures, which
            // still propagate to the caller.
            socket.close();
        }
    }

    public void stopBroadcast() {
        // Repeat calls are ignored, so the stop is logged once per round.
        if (mDiscoverStop) return;
        Log.i(TAG, "==> Stop to Broadcast!!!");
        mDiscoverStop = true;
    }
}
