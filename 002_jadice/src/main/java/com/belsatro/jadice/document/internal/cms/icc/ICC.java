/*
 * Converts between Java values and the binary encodings used in ICC profiles: four-character
 * signatures packed into an int, and signed 15.16, unsigned 16.16 and unsigned 8.8 fixed-point
 * numbers. The read and write helpers move these encodings through image streams, whose byte order
 * the caller sets, while the conversion methods do the bit arithmetic on plain ints.
 */
package com.belsatro.jadice.document.internal.cms.icc;

import com.belsatro.util.base.Strings;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class ICC {
  /**
   * Bytes are taken from most to least significant (shifts 24, 16, 8, 0), so the top byte becomes
   * the first character.
   */
  static String intToSignature(int sig) {
    byte[] buf = new byte[4];
    int i;
    int shift;
    for (i = 0, shift = 24; i < 4; ++i, shift -= 8) {
      buf[i] = (byte) ((sig >> shift) & 0xFF);
    }
    return Strings.asciiString(buf);
  }

  /**
   * Java evaluates array initializers left to right, so the nine values fill the matrix row by row
   * in stream order.
   */
  static double[][] read3x3S15Fixed16Matrix(ImageInputStream source) throws IOException {
    double[][] matrix = new double[][] {
        {readS15Fixed16(source), readS15Fixed16(source), readS15Fixed16(source)},
        {readS15Fixed16(source), readS15Fixed16(source), readS15Fixed16(source)},
        {readS15Fixed16(source), readS15Fixed16(source), readS15Fixed16(source)}};
    return matrix;
  }

  /**
   * Writes in the same row-major order the reader uses, so a matrix round-trips by position.
   */
  static void write3x3S15Fixed16Matrix(ImageOutputStream destination, double[][] matrix) throws IOException {
    for (int i = 0; i < 3; ++i) {
      for (int j = 0; j < 3; ++j) {
        writeS15Fixed16(destination, matrix[i][j]);
      }
    }
  }

  public static double readS15Fixed16(ImageInputStream source) throws IOException {
    return s15Fixed16ToDouble(source.readInt());
  }

  static String readSignature(ImageInputStream source) throws IOException {
    byte[] buffer = new byte[4];
    source.readFully(buffer);
    return new String(buffer, "ASCII");
  }

  public static double readU16Fixed16(ImageInputStream source) throws IOException {
    return u16Fixed16ToDouble(source.readInt());
  }

  static double readU8Fixed8(ImageInputStream source) throws IOException {
    return u8Fixed8ToDouble(source.readUnsignedShort());
  }

  /**
   * Each byte is masked to 0..255 before being combined, so a byte above 0x7F does not sign-extend
   * over the earlier ones.
   */
  static int signatureToInt(String signature) {
    if (signature.length() != 4) {
      throw new IllegalArgumentException("A tag name must be exactly four characters long: >" + signature + "<");
    }
    byte[] buf = Strings.asciiBytes(signature);
    int sig = 0;
    for (byte b : buf) {
      sig = (sig << 8) | ((int) b & 0xFF);
    }
    return sig;
  }

  /**
   * Writes the floor as the high 16 bits and the fraction scaled by 65535 as the low 16 bits, e.g.
   * 1.5 gives 1, then round(32767.5) = 32768.
   */
  public static void writeS15Fixed16(ImageOutputStream stream, double value) throws IOException {
    double integer = Math.floor(value);
    double fract   = (value - integer) * 65535;
    stream.writeShort((int) Math.round (integer));
    stream.writeShort((int) Math.round (fract));
  }
  
  /**
   * Always writes four characters: longer signatures are cut to their first four.
   */
  static void writeSignature(ImageOutputStream out, String signature) throws IOException {
    if (signature.length() > 4) {
      signature = signature.substring(0, 4);
    } else if (signature.length() < 4) {
      // pad with blanks to four characters
      signature = signature +  "    ".substring(0, 4 - signature.length());
    }
    out.write(signature.getBytes("ASCII"));
  }

  static void writeU16Fixed16(ImageOutputStream stream, double value) throws IOException {
    double integer = Math.floor(value);
    double fract   = (value - integer) * 65535;
    stream.writeShort((int) Math.round(Math.abs(integer)));
    stream.writeShort((int) Math.round(fract));
  }

  /**
   * The arithmetic shift keeps the sign of the integer part, and the low half adds a non-negative
   * fraction, e.g. 0xFFFF8000 gives -1 + 0.5 = -0.5.
   */
  static double s15Fixed16ToDouble(int v) {
    return (double) (v >> 16) + (v & 0xFFFF) / 65536.0f;
  }

  static double u16Fixed16ToDouble(int v) {
    return (double) ((v >> 16) & 0xFFFF) + (v & 0xFFFF) / 65536.0f;
  }
  
  /**
   * E.g. 0x0180 gives 1 + 128/256 = 1.5.
   */
  static double u8Fixed8ToDouble(int value) {
    return ((value >> 8) & 0xFF) + (value & 0xFF) / 256.0f;
  }

  /**
   * floor keeps the fraction in [0, 1), e.g. -0.5 becomes -1 and 0.5, then (-1 << 16) | ceil(0.5 *
   * 65535) = 0xFFFF8000.
   */
  static int doubleToS15Fixed16(double d) {
    double integer = Math.floor(d);
    double fract   = d - integer;
    return (((int) Math.round(integer)) << 16) | (int) Math.ceil(fract * 65535);
  }

  static int doubleToU16Fixed16(double d) {
    double integer = Math.floor(d);
    double fract   = d - integer;
    return (((int) Math.abs(integer) << 16) | (int) Math.ceil(fract * 65535)) & 0xFFFFFFFF;
  }
  
  static int doubleToU8Fixed8(double d) {
    double integer = Math.floor(d);
    double fract   = d - integer;
    return ((((int) Math.abs(integer)) << 8) | (int) Math.ceil(fract * 255));
  }
  
  /**
   * Scales by 32768 and rounds half up, e.g. 0.5 gives floor(16384.5) = 16384.
   */
  static int xyzToEncoded(double value) {
    return (int) (Math.floor(value * 32768.0 + 0.5));
  }
}
