/*
 * Wraps an input stream for reading little-endian binary values while keeping a running count of
 * consumed bytes in bytesRead. Raw reads go straight to the wrapped stream, and typed reads go
 * through a DataInputStream over that same stream. Multi-byte numbers are read into a shared
 * scratch buffer and assembled low byte first, so the byte order is the reverse of
 * DataInputStream's. Each method adds its own byte count, and floats and doubles reuse readInt and
 * readLong so they are counted only once.
 */
package com.belvanex.threedviewer.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is a wrapper class for DataInputStream which tracks how many bytes have been read.
 */
public class CountingDataInput extends InputStream implements DataInput {
  protected final DataInputStream data;
  protected final InputStream stream;
  /**
   * Scratch space for one value of up to eight bytes; it is reused by every multi-byte read, so
   * instances are not meant for concurrent use.
   */
  protected final byte[]         buffer;
  protected       long           bytesRead;

  public CountingDataInput(InputStream in) {
    stream   = in;
    data     = new DataInputStream(in);
    buffer   = new byte[8];
  }

  /**
   * Skips on the wrapped stream and counts only the bytes actually skipped, which may be fewer
   * than requested.
   */
  public final long skipLong(int size) throws IOException {
    long skipped = data.skip(size);
    bytesRead += skipped;
    return skipped;
  }

  /**** INHERIT INPUTSTREAM ****/

  @Override
  public int available() throws IOException {
    return data.available();
  }

  @Override
  public final void close() throws IOException {
    data.close();
  }

  @Override
  public int read() throws IOException {
    int b = stream.read();
    // End of stream returns -1 and must not advance the count.
    if (b >= 0) {
      bytesRead++;
    }
    return b;
  }

  @Override
  public final int read(byte[] buf, int offset, int size) throws IOException {
    int n = stream.read(buf, offset, size);
    if (n > 0) {
      bytesRead += n;
    }
    return n;
  }

  /**** AUGMENT DATAINPUT ****/

  @Override
  public final boolean readBoolean() throws IOException {
    bytesRead++;
    return data.readBoolean();
  }

  @Override
  public final byte readByte() throws IOException {
    bytesRead++;
    return data.readByte();
  }

  @Override
  public final char readChar() throws IOException {
    bytesRead += 2;
    data.readFully(buffer, 0, 2);
    // Little-endian: the bytes 0x41 0x00 give 0x0041, the char 'A'.
    return (char) (((buffer[1] & 0xFF) << 8) | (buffer[0] & 0xFF));
  }

  @Override
  public final double readDouble() throws IOException {
    return Double.longBitsToDouble(this.readLong());
  }

  @Override
  public final float readFloat() throws IOException {
    return Float.intBitsToFloat(this.readInt());
  }

  @Override
  public final void readFully(byte[] buf) throws IOException {
    bytesRead += buf.length;
    data.readFully(buf, 0, buf.length);
  }

  @Override
  public final void readFully(byte[] buf, int offset, int size) throws IOException {
    bytesRead += size;
    data.readFully(buf, offset, size);
  }

  @Override
  public final int readInt() throws IOException {
    bytesRead += 4;
    data.readFully(buffer, 0, 4);
    // The top byte is left unmasked so its sign carries into the int; the bytes FF FF FF FF give
    // -1, and 01 00 00 00 give 1.
    return (buffer[3] << 24) | ((buffer[2] & 0xFF) << 16) | ((buffer[1] & 0xFF) << 8) | (buffer[0] & 0xFF);
  }

  @Deprecated
  @Override
  public final String readLine() throws IOException {
    String ret = data.readLine();
    // null at the end of the stream, where nothing was read.
    if (ret != null) bytesRead += ret.getBytes().length;
    return ret;
  }

  @Override
  public final long readLong() throws IOException {
    bytesRead += 8;
    data.readFully(buffer, 0, 8);
    return ((long) buffer[7] << 56) | ((long) (buffer[6] & 0xFF) << 48) | ((long) (buffer[5] & 0xFF) << 40) | ((long) (buffer[4] & 0xFF) << 32) | ((long) (buffer[3] & 0xFF) << 24) | ((long) (buffer[2] & 0xFF) << 16) | ((long) (buffer[1] & 0xFF) << 8) | ((long) buffer[0] & 0xFF);
  }

  @Override
  public final short readShort() throws IOException {
    bytesRead += 2;
    data.readFully(buffer, 0, 2);
    return (short) (((buffer[1] & 0xFF) << 8) | (buffer[0] & 0xFF));
  }

  @Override
  public final String readUTF() throws IOException {
    // The modified UTF-8 size is recomputed from the decoded string, because DataInputStream does
    // not report how many bytes it consumed.
    String ret = data.readUTF();
    bytesRead += utfLength(ret);
    return ret;
  }

  /**
   * Counts the two-byte length prefix plus one byte for chars 0x01 to 0x7F, two bytes for 0x00 and
   * up to 0x7FF, and three bytes above that; "aé" gives 2 + 1 + 2 = 5.
   */
  private static long utfLength(String s) {
    long len = 2;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      len += (c >= 0x0001 && c <= 0x007F) ? 1 : (c > 0x07FF ? 3 : 2);
    }
    return len;
  }

  @Override
  public final int readUnsignedByte() throws IOException {
    bytesRead++;
    return data.readUnsignedByte();
  }

  @Override
  public final int readUnsignedShort() throws IOException {
    bytesRead += 2;
    data.readFully(buffer, 0, 2);
    // Masking both bytes keeps the result in 0 to 65535, so FF FF gives 65535 rather than -1.
    return ((buffer[1] & 0xFF) << 8) | (buffer[0] & 0xFF);
  }

  @Override
  public final int skipBytes(int offset) throws IOException {
    int skipped = data.skipBytes(offset);
    bytesRead += skipped;
    return skipped;
  }
}
