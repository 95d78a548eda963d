package com.belsatro.jadice.format.truetype.internal.structure;

/**
 * An interface that defines the basic data input stream functions we need to traverse a TrueType
 * table.<br>
 * <br>
 * ALL methods that are defined within that interface must throw {@link RuntimeIOException} (not
 * {@link IOException})<br>
 */

public interface TrueTypeDataInput {



  /**
   * These bitmasks turn a signed read into its unsigned value: (long) readSignedInt() & MASK_INT
   * turns -1 into 4294967295. The unsigned readers therefore return the next wider type: long for
   * 32 bits, int for 16 bits and short for 8 bits. The unsigned range does not fit the signed type
   * of the same width.
   */
  public static final long MASK_INT                  = 0xFFFFFFFFL;
  /**
   * readSignedShort() & MASK_SHORT turns -2 into 65534.
   */
  public static final int  MASK_SHORT                = 0xFFFF;
  /**
   * MASK_BYTE keeps 8 bits, so -128 becomes 128. MASK_F2DOT14_FRACTION below keeps the low 14 bits
   * of an F2Dot14 raw value, which are its fraction; the top 2 bits are the signed integer part.
   * Raw 0x7000 has integer part 1 and fraction 0x3000 / 0x4000 = 0.75, giving 1.75. The range runs
   * from -2.0 to 32767 / 16384, about 1.99994.
   */
  public static final int  MASK_BYTE                 = 0xFF;

  /**
   * <i>16 bit 2 complement Fraction</i>
   */
  public static final int  MASK_F2DOT14_FRACTION     = 0x3FFF;

  // ******************************************************************************
  // data input methods
  // ******************************************************************************

  // ------------------------------------------------------------------------------
  // signed data types

  /**
   * reads a 4 byte signed integer number from the actual position.
   * 
   * @return an int value (32bit, signed)
   * @throws RuntimeIOException
   */
  public abstract int readSignedInt() throws RuntimeIOException;

  /**
   * reads a 8 byte signed integer number from the actual position.
   * 
   * @return an long value (64bit, signed)
   * @throws RuntimeIOException
   */

  public abstract long readSignedLong() throws RuntimeIOException;

  /**
   * reads a 2 byte signed integer number from the actual position.
   * 
   * @return an short value (16bit, signed)
   * @throws RuntimeIOException
   */

  public abstract short readSignedShort() throws RuntimeIOException;

  /**
   * reads a 1 byte signed integer number from the actual position.
   * 
   * @return an byte value (8bit, signed)
   * @throws RuntimeIOException
   */

  public abstract byte readSignedByte() throws RuntimeIOException;

  // ------------------------------------------------------------------------------
  // unsigned data types

  /**
   * reads a 4 byte unsigned integer number from the actual position.
   * 
   * @return an long value (32bit, unsigned)
   * @throws RuntimeIOException
   */

  public abstract long readUnsignedInt() throws RuntimeIOException;

  /**
   * reads a 2 byte unsigned integer number from the actual position.
   * 
   * @return an int value (16bit, unsigned)
   * @throws RuntimeIOException
   */

  public abstract int readUnsignedShort() throws RuntimeIOException;

  /**
   * reads a 1 byte unsigned integer number from the actual position.
   * 
   * @return an short value (8bit, unsigned)
   * @throws RuntimeIOException
   */

  public abstract short readUnsignedByte() throws RuntimeIOException;

  // ******************************************************************************
  // data input "position" methods
  // ******************************************************************************

  /**
   * set's the actual (internal) position of this data source to the defined position.
   * 
   * @param position
   *          position count in bytes (absolute position)
   * @throws RuntimeIOException
   */
  public abstract void position(long position) throws RuntimeIOException;

  /**
   * Reads some bytes from an input stream and stores them into the buffer array buffer. The number
   * of bytes read is equal to the length of buffer. This method blocks until all the bytes are read,
   * the end of the stream is detected, or an exception is thrown.
   * 
   * @param buffer
   * @throws RuntimeIOException
   */
  public abstract void readFully(byte[] buffer) throws RuntimeIOException;

  /**
   * reads the actual position of this data source.
   * 
   * @return position count in bytes
   * @throws RuntimeIOException
   */
  public abstract long position() throws RuntimeIOException;

  /**
   * creates a data slice of this data input. This slice is a new instance of data, based on the
   * actual one, but only containing a part of it's content. Please ensure, that all changes done on
   * the slice data, are <u>not written back</u> to the source.
   * <p>
   * This <b>slice</b> methods allows to slice the data to be read, <b>starting from</b> the current
   * position of this object.
   * 
   * @return a data slice object
   * @throws RuntimeIOException
   */
  public TrueTypeDataInput slice() throws RuntimeIOException;

  /**
   * creates a data slice of this data input. This slice is a new instance of data, based on the
   * actual one, but only containing a part of it's content. Please ensure, that all changes done on
   * the slice data, are <u>not written back</u> to the source.
   * <p>
   * This <b>slice</b> methods allows to slice the data to be read, <b>starting from</b> the current
   * position of this object.
   * 
   * @param length
   *          of the data slice in bytes
   * @return a data slice object
   * @throws RuntimeIOException
   */
  public TrueTypeDataInput slice(long length) throws RuntimeIOException;

  /**
   * reads the length of this data input.
   * 
   * @return length in bytes
   * @throws RuntimeIOException
   */
  public long length() throws RuntimeIOException;

  /**
   * reads a <b>F2Dot14</b> from the actual position and shifts the position, because the value is
   * treated as a 2-Byte one.
   * 
   * @return a double value for the F2Dot14 representation
   */
  public double readF2Dot14() throws RuntimeIOException;

  // ******************************************************************************
  // delegated methods from InputStream
  // ******************************************************************************

  /**
   * See {@link InputStream#read(byte[], int, int)}
   * 
   * @param buffer
   * @param off
   * @param len
   * @return
   */
  int read(byte[] buffer, int off, int len);

}
