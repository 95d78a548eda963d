/*
 * Reads big-endian TrueType values from an in-memory byte array through a cursor that each read
 * advances. The fixed-size reads check the remaining length first and throw RuntimeIOException if
 * it is too short, while read(byte[],int,int) shortens the request to what is left. Unsigned reads
 * call the signed ones and mask the result to widen it. Slices copy the bytes from the cursor into
 * a new input whose own cursor starts at zero.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

/**
 * An Implementation of TrueTypeDataInput that wraps an internal byte[] for the data source.
 * 
 */
public class ByteArrayTrueTypeDataInput extends AbstractTrueTypeDataInput {

  private final byte[] data;

  /**
   * Index of the next byte to read; it starts at 0 and is only checked against the data length
   * when a read happens.
   */
  private int position;

  /**
   * @param data The data
   */
  public ByteArrayTrueTypeDataInput(byte[] data) {
    if (data == null) {
      throw new IllegalArgumentException("data may not be null");
    }

    this.data = data;
  }

  @Override
  public void position(long pos) throws RuntimeIOException {
    // The cursor is an int array index, so larger offsets are rejected.
    if (pos > Integer.MAX_VALUE) {
      throw new RuntimeIOException("exceeds eof: " + pos);
    }

    this.position = (int) pos;
  }

  @Override
  public long position() throws RuntimeIOException {
    return position;
  }

  @Override
  public void readFully(byte[] bytes) throws RuntimeIOException {
    if (bytes == null) {
      throw new IllegalArgumentException("bytes may not be null");
    }

    checkAvailable(bytes.length);

    System.arraycopy(this.data, this.position, bytes, 0, bytes.length);
    this.position += bytes.length;
  }

  private void checkAvailable(int len) {
    // A read of len bytes needs position + len <= data.length; with 10 bytes and the cursor at 8,
    // a 2-byte short passes but a 4-byte int throws.
    if (this.position + len > this.data.length) {
      throw new RuntimeIOException("end of file reached: " + this.position + len);
    }
  }

  @Override
  public byte readSignedByte() throws RuntimeIOException {
    checkAvailable(1);
    return this.data[this.position++];
  }

  @Override
  public int readSignedInt() throws RuntimeIOException {
    checkAvailable(4);
    final int result = getInt(this.data, this.position);
    this.position += 4;
    return result;
  }

  @Override
  public long readSignedLong() throws RuntimeIOException {
    checkAvailable(8);
    final long result = getLong(this.data, this.position);
    this.position += 8;
    return result;
  }

  @Override
  public short readSignedShort() throws RuntimeIOException {
    checkAvailable(2);
    final short result = getShort(this.data, this.position);
    this.position += 2;
    return result;
  }

  @Override
  public short readUnsignedByte() throws RuntimeIOException {
    // Masking turns a negative byte into its unsigned value, e.g. -1 (0xFF) becomes 255.
    return (short) (readSignedByte() & 0xff);
  }

  @Override
  public long readUnsignedInt() throws RuntimeIOException {
    long signedInt = readSignedInt();
    // The long mask keeps all 32 bits unsigned, so -1 becomes 4294967295.
    return signedInt & 0xFFFFFFFFL;
  }

  @Override
  public int readUnsignedShort() throws RuntimeIOException {
    return readSignedShort() & 0xffff;
  }

  @Override
  public TrueTypeDataInput slice() throws RuntimeIOException {
    // Needs at least one unread byte, then slices everything from the cursor to the end.
    checkAvailable(1);
    return slice(this.data.length - this.position);
  }

  @Override
  public TrueTypeDataInput slice(long size) throws RuntimeIOException {
    if (size > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("unable to create slice of size: " + size);
    }

    final byte[] newData = new byte[(int) size];

    // Copies from the cursor without moving it, so this input's position stays where it was.
    System.arraycopy(this.data, this.position, newData, 0, newData.length);

    return new ByteArrayTrueTypeDataInput(newData);
  }

  @Override
  public long length() throws RuntimeIOException {
    return this.data.length;
  }

  public static final short getShort(byte b[], int off) {
    int ch1 = b[off + 1] & 0xff;
    int ch0 = b[off + 0] & 0xff;
    // Big-endian: bytes 0x12, 0x34 give 0x1234.
    return (short) ((ch0 << 8) + (ch1 << 0));
  }

  public static final int getInt(byte b[], int off) {
    int ch3 = b[off + 3] & 0xff;
    int ch2 = b[off + 2] & 0xff;
    int ch1 = b[off + 1] & 0xff;
    int ch0 = b[off + 0] & 0xff;
    // The first byte is the most significant; bytes 00 00 01 02 give 258.
    return ((ch0 << 24) + (ch1 << 16) + (ch2 << 8) + (ch3 << 0));
  }

  public static final long getLong(byte b[], int off) {
    long ch7 = b[off + 7] & 0xffL;
    long ch6 = b[off + 6] & 0xffL;
    long ch5 = b[off + 5] & 0xffL;
    long ch4 = b[off + 4] & 0xffL;
    long ch3 = b[off + 3] & 0xffL;
    long ch2 = b[off + 2] & 0xffL;
    long ch1 = b[off + 1] & 0xffL;
    long ch0 = b[off + 0] & 0xffL;
    return ((ch0 << 56) + (ch1 << 48) + (ch2 << 40) + (ch3 << 32) + (ch4 << 24) + (ch5 << 16) + (ch6 << 8) + (ch7 << 0));
  }

  @Override
  public int read(byte[] bytes, int off, int len) {
    // read minimum of available bytes and requested
    if (this.position + len > this.data.length) {
      // we request more bytes than available, so reduce it to the amount of bytes being ready to read
      len = Math.max(0, this.data.length - this.position);
    }
    System.arraycopy(this.data, this.position, bytes, off, len);
    this.position += len;
    // returns the number of bytes read, which is 0 at the end of the data
    return len;
  }

}
