package com.belsatro.jadice.format.truetype.internal.structure;

/**
 * An interface that defines the basic data output stream functions within this package.<br>
 * <br>
 * ALL methods that are defined within that interface must throw {@link RuntimeIOException} (not
 * {@link IOException})<br>
 */
public interface TrueTypeDataOutput {

  /**
   * Typed short so it can hold 255, which a signed byte cannot. value & MASK_BYTE_UNSIGNED keeps
   * the low 8 bits; for example, 300 becomes 44.
   */
  public static final short MASK_BYTE_UNSIGNED  = 0xFF;
  public static final int   MASK_SHORT_UNSIGNED = 0xFFFF;
  /**
   * The L suffix makes this a 32-bit mask held in a long. The int literal 0xFFFFFFFF is -1 and
   * would widen to a mask with all 64 bits set.
   */
  public static final long  MASK_INT_UNSIGNED   = 0xFFFFFFFFL;
  /**
   * This is one unit in F2Dot14: the raw 16-bit value is value * 0x4000. So 1.0 is 0x4000, 0.5 is
   * 0x2000, and -1.0 is -16384, written as 0xC000. Only values from -2.0 up to about 1.99994 fit
   * in 16 bits.
   */
  public static final short F2DOT14_BASE        = 0x4000;

  // ******************************************************************************
  // data output methods
  // ******************************************************************************

  // ------------------------------------------------------------------------------
  // unisgned data types
  //

  /**
   * Writes the passed parameter as <b>unisgned</b> 8-Bit value.
   * 
   * @param value
   *          the short value (shall be in the ranged of 0..255 (0xFF))
   * @throws RuntimeIOException
   */
  public abstract void writeUnsignedByte(short value) throws RuntimeIOException;

  /**
   * Writes the passed parameter as <b>signed</b> 8-Bit value.
   * 
   * @param value
   *          the byte value (shall be in the ranged of -128 ... 0 ... +127)
   * @throws RuntimeIOException
   */
  public abstract void writeSignedByte(byte value) throws RuntimeIOException;

  /**
   * Writes the passed parameter as <b>unsigned</b> 16-Bit value.
   * 
   * @param value
   *          the int value (shall be in the ranged of 0..65535)
   * @throws RuntimeIOException
   */
  public abstract void writeUnsignedShort(int value) throws RuntimeIOException;

  /**
   * Writes the passed parameter as <b>signed</b> 16-Bit value.
   * 
   * @param value
   *          the short value (shall be in the ranged of -32768 ... +32767)
   * @throws RuntimeIOException
   */
  public abstract void writeSignedShort(short value) throws RuntimeIOException;

  /**
   * Writes the passed parameter as <b>unsigned</b> 32-Bit value.
   * 
   * @param value
   *          the long value (shall be in the ranged of 0..4294967295 (0xFFFFFFFF))
   * @throws RuntimeIOException
   */
  public abstract void writeUnsignedInt(long value) throws RuntimeIOException;

  /**
   * Writes the passed parameter as <b>signed</b> 32-Bit value.
   * 
   * @param value
   *          the int value (shall be in the ranged of -(2^31) ... +(2^31)-1)
   * @throws RuntimeIOException
   */
  public abstract void writeSignedInt(int value) throws RuntimeIOException;

  /**
   * Writes the passed parameter as <b>signed</b> 64-Bit value.
   * 
   * @param value
   *          the long value
   * @throws RuntimeIOException
   */
  public abstract void writeSignedLong(long value) throws RuntimeIOException;

  /**
   * Writes the passed number, that is a <b>16 bit signed fixed</b> (2 digits) as
   * <b>interpreted double</b> to this output stream.
   * 
   * @param value
   *          the normal double value that is converted to F2Dot14
   */
  public abstract void writeF2Dot14(double value) throws RuntimeIOException;

  // ------------------------------------------------------------------------------
  // access this data object

  /**
   * get the actual position
   * 
   * @return the actual position
   * @throws RuntimeIOException
   */
  public abstract long position() throws RuntimeIOException;

  /**
   * Setter for the position that position() reports. skipBytes instead moves by a number of bytes.
   */
  public abstract void position(long position) throws RuntimeIOException;

  // ------------------------------------------------------------------------------
  // access this data object

  /**
   * reads a number of bytes to the byte array. The number of bytes equals the given length.
   * 
   * @param offset
   *          in bytes
   * @param length
   *          in bytes
   * @return an byte array that contains the data from this data object
   * @throws RuntimeIOException
   */
  public abstract byte[] read(int offset, int length) throws RuntimeIOException;

  /**
   * reads ALL bytes of this data object to the byte array
   * 
   * @return an byte array that contains all data from this data object
   * @throws RuntimeIOException
   */
  public abstract byte[] readAll() throws RuntimeIOException;

  /**
   * Method length.
   * 
   * @return the length
   */
  public abstract long length() throws RuntimeIOException;

  // ------------------------------------------------------------------------------
  // skipping data

  /**
   * Skips the given number of bytes.
   * 
   * @param position
   * @throws RuntimeIOException
   */
  public abstract void skipBytes(long position) throws RuntimeIOException;

  // ******************************************************************************
  // management methods
  // ******************************************************************************

  // ------------------------------------------------------------------------------
  // output finalisation

  /**
   * Close this data output and release the underlying IO resource.
   * 
   * @throws RuntimeIOException
   */
  public abstract void close() throws RuntimeIOException;

}
