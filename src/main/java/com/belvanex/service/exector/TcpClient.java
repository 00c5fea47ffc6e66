/*
 * Wraps one TCP socket to a printer. connect opens it with 15 s connect and read timeouts; send,
 * sendV2, get and receive exchange UTF-8 text; and two methods stream a file, either raw or in
 * framed chunks with a reply awaited after each chunk. Replies are detected by polling available()
 * every 10 ms instead of blocking, so a reply is whatever bytes have arrived when the first ones
 * show up. setConnect only records the address for the no-argument connect. Most failures close
 * the socket before rethrowing, so the caller must connect again.
 */
package com.belvanex.service.exector;

import android.util.Log;

import com.belvanex.service.exception.TimeOutException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import javax.net.SocketFactory;

public class TcpClient {
    private static final String TAG = "TcpClient";
    private static final String DEFAULT_CHARSET = "UTF-8";
    /**
     * 15 s. Used as the connect timeout, the read timeout, and the polling deadline in receive,
     * doSendV2 and the v3 upload.
     */
    private static final int SOCKET_TIMEOUT = 15 * 1000;
    /**
     * Chunk size for sendDataWithProgressV3: 8 KiB by default, and 256 KiB for ".3cp" files.
     */
    private static final int SOCKET_WRITE_BUFFER_BYTES = 1024 * 8;
    private static final int SOCKET_WRITE_BUFFER_BYTES_COLOR = 1024 * 256;

    /**
     * "ip:port", set by connect and used only in log lines.
     */
    private String mHost;
    private String mIpAddress;
    private int mPort;
    /**
     * Replaced on every connect and null before the first one, so sending earlier throws
     * NullPointerException.
     */
    private Socket mSocket;

    /**
     * Called after each chunk with the running byte count and the total measured at the start.
     */
    public interface OnProgressListener {
        public void update(int countBytes, int totalBytes);
    }

    /**
     * Gives two lowercase hex digits per byte. Masking with 0xff stops negative bytes from
     * sign-extending, so {0x0A, (byte) 0xFF} gives "0aff", and an empty array gives "".
     */
    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
           sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
    
    /**
     * Writes the command, then waits until at least one reply byte arrives and returns that count.
     * The wait gives up after 15 s without a reply. Any IOException closes the socket before it is
     * rethrown.
     */
    private int doSendV2(String cmdString) throws IOException {
        try {
            mSocket.getOutputStream().write(cmdString.getBytes(Charset.forName(DEFAULT_CHARSET)));
            Log.d(TAG, "[" + mHost + "] Sent: " + cmdString);
            
            long sentTime = System.currentTimeMillis();
            int available = 0;
            while (true) {
              available = mSocket.getInputStream().available();
              if (available > 0) break;
              try {
                // An interrupt is swallowed and polling continues until data arrives or the
                // deadline passes.
                Thread.sleep(10);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
              if (System.currentTimeMillis() - sentTime > SOCKET_TIMEOUT) {
                throw new IOException("printer response timeout");
              }
            }
            // The count is a snapshot, and more reply bytes may still be on the way.
            return available;
        } catch (IOException e) {
            close();
            throw e;
        }
    }
    
    public void close() {
        try {
            // mSocket is not set to null here, so later calls reach a closed socket and fail with
            // an IOException.
            if (mSocket != null && mSocket.isConnected()) {
                mSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "[" + mHost + "] Closed");
    }

    public void connect() throws IOException {
        connect(mIpAddress, mPort);
    }

    /**
     * Records the address before trying, so a failed attempt still changes what the no-argument
     * connect uses. Any previous socket is closed first, so only one is open at a time.
     */
    public void connect(String ipAddress, int port) throws IOException {
        this.mIpAddress = ipAddress;
        this.mPort = port;
        
        close();

        mSocket = SocketFactory.getDefault().createSocket();
        SocketAddress socketAddress = new InetSocketAddress(ipAddress, port);
        mSocket.connect(socketAddress, SOCKET_TIMEOUT);
        // The read timeout applies to blocking reads on the stream returned by get. The polling
        // methods enforce their own 15 s deadlines instead.
        mSocket.setSoTimeout(SOCKET_TIMEOUT);
        mHost = ipAddress + ":" + port;
        Log.d(TAG, "Connected: " + mHost);
    }

    /**
     * Returns the live socket stream once the first reply bytes are available, leaving all reading
     * to the caller.
     */
    public InputStream get(String cmdString) throws IOException {
        int available = doSendV2(cmdString);
        Log.d(TAG, "[" + mHost + "] Available(" + available + ")");
        return mSocket.getInputStream();
    }

    /**
     * Collects chunks until the decoded text contains expectString. An empty expectString matches
     * after the first chunk. The deadline counts from the call, not from the last data, so a reply
     * still arriving steadily after 15 s throws TimeOutException.
     */
    public String receive(String expectString) throws TimeOutException, IOException {
    	StringBuilder sb = new StringBuilder();
    	boolean receiveFinished = false;
    	long startTime = System.currentTimeMillis();
    	
    	while (!receiveFinished) {
    		int available = mSocket.getInputStream().available();
    		if (available > 0) {
    			byte[] bytesReceived = new byte[available];
    			mSocket.getInputStream().read(bytesReceived);
    			// Each chunk is decoded on its own, so a multi-byte UTF-8 character split across
    			// two reads does not decode as that character.
    			sb.append(new String(bytesReceived, Charset.forName(DEFAULT_CHARSET)));
    			receiveFinished = sb.toString().contains(expectString);
    		}
    		
    		if (System.currentTimeMillis() - startTime > SOCKET_TIMEOUT) {
    			throw new TimeOutException("Receiving timeout! >> " + SOCKET_TIMEOUT / 1000 + " second");
    		}
    		
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
    	}
    	 
    	Log.d(TAG, "[" + mHost + "] Received: " + sb.toString());
    	return sb.toString();
    }
    
    /**
     * Write only: it waits for no reply and does not close the socket on failure.
     */
    public void send (String cmdString) throws IOException {
    	mSocket.getOutputStream().write(cmdString.getBytes(Charset.forName(DEFAULT_CHARSET)));
    	Log.d(TAG, "[" + mHost + "] Command: " + cmdString);
    }

    /**
     * Streams the file unframed in 8 KiB reads without waiting for replies. For a file stream,
     * available() gives the bytes left, which here is the whole file.
     */
    public void sendDataWithProgress(File file, OnProgressListener listener) throws IOException {
        InputStream fis = new FileInputStream(file);
        byte[] bytes = new byte[1024 * 8];
        int count = 0;
        int sentBytes = 0;

        int totalBytes = fis.available();

        try {
            while ((count = fis.read(bytes)) > -1) {
                mSocket.getOutputStream().write(bytes, 0, count);
                sentBytes = sentBytes + count;
                listener.update(sentBytes, totalBytes);
            }
        } catch (IOException e) {
            // The socket is closed on failure, and the file stream is closed in finally either
            // way.
            close();
            throw e;
        } finally {
            fis.close();
        }
        
    }
    
    /**
     * Sends each chunk with an 8-byte header and a 4-byte footer, then waits up to 15 s for any
     * reply before the next chunk, so only one chunk is unacknowledged at a time.
     */
    public void sendDataWithProgressV3(File file, OnProgressListener listener) throws IOException {
    	final String fileNameExtension = file.getName();
        int uploadCount = 0;

        InputStream fis = new FileInputStream(file);
        // lastIndexOf > 0 needs at least one character before the extension. The ".3w" test runs
        // first, so "a.3w.3cp" gets 8 KiB, "model.3cp" gets 256 KiB, and a file named just ".3cp"
        // falls back to 8 KiB.
        byte[] byteArray = fileNameExtension.lastIndexOf(".3w") > 0 ? 
        		new byte[SOCKET_WRITE_BUFFER_BYTES] : 
        		fileNameExtension.lastIndexOf(".3cp") > 0 ? 
        		new byte[SOCKET_WRITE_BUFFER_BYTES_COLOR] : 
        		new byte[SOCKET_WRITE_BUFFER_BYTES];
        int count = 0;
        // Starts at 0 and increases by one per chunk.
        int sequenceNumber = 0;
        final int totalBytes = fis.available();
        try {
          long sentLastTime = 0;
          long currentTime = 0;
          while ((count = fis.read(byteArray)) > -1) {
            // Each chunk: 4-byte sequence number, 4-byte length, payload, 4-byte zero footer
            byte[] byteWrite = new byte[count + 12];
            // ByteBuffer writes big-endian. Chunk 5 with 8192 bytes starts 00 00 00 05 00 00 20
            // 00, and the frame is 8204 bytes long.
            byte[] byteCount = ByteBuffer.allocate(4).putInt(sequenceNumber).array();
            byte[] byteSum = ByteBuffer.allocate(4).putInt(count).array();
            byte[] byteFooter = ByteBuffer.allocate(4).putInt(0).array();

            ByteBuffer written = ByteBuffer.wrap(byteWrite);
            written.put(byteCount[0]);
            written.put(byteCount[1]);
            written.put(byteCount[2]);
            written.put(byteCount[3]);
            written.put(byteSum[0]);
            written.put(byteSum[1]);
            written.put(byteSum[2]);
            written.put(byteSum[3]);
            written.put(byteArray, 0, count);
            written.put(byteFooter[0]);
            written.put(byteFooter[1]);
            written.put(byteFooter[2]);
            written.put(byteFooter[3]);
            
            mSocket.getOutputStream().write(byteWrite);
            sentLastTime = System.currentTimeMillis();
            int available = 0;
            while (true) {
              available = mSocket.getInputStream().available();
              if (available > 0) break;
              try {
                Thread.sleep(10);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
              currentTime = System.currentTimeMillis();
              if (currentTime - sentLastTime > SOCKET_TIMEOUT) {        
            	  Log.d(TAG, "[" + mHost + "] Received(" + (totalBytes) + "): no response");
            	  close();
            	  throw new IOException("printer response timeout");
              }
            }
            
            // The reply is read off the stream so that it is not taken as the acknowledgement for
            // the next chunk.
            byte received[] = new byte[available];
            mSocket.getInputStream().read(received);
            String str = new String(received, Charset.forName ("UTF-8"));
            
            uploadCount = uploadCount + count;
            // Reported only after the printer has replied to this chunk.
            listener.update(uploadCount, totalBytes);
            sequenceNumber++;
          }
        } catch (IOException e) {
        	close();
        	throw e;
        } finally {
          fis.close();
        }
    }
    
    /**
     * Reads exactly the bytes available at the first sign of a reply, so any part that arrives
     * later stays in the stream for the next read.
     */
    public String sendV2(String cmdString) throws IOException {
        int available = doSendV2(cmdString);
        byte received[] = new byte[available];
        mSocket.getInputStream().read(received);
        String str = new String(received, Charset.forName (DEFAULT_CHARSET));
        Log.d(TAG, "[" + mHost + "] Received(" + available + "): " + str);
        return str;
    }
    
    /**
     * Only stores the address; it neither closes nor opens a socket.
     */
    public void setConnect(String ipAddress, int port) {
        this.mIpAddress = ipAddress;
        this.mPort = port;
    }
}
