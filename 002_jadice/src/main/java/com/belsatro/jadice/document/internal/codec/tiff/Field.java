/*
 * Models one entry of a TIFF image file directory: a tag, a field type, a value count, and either
 * an inline value or a pointer to an external value area. The private constructor parses the
 * twelve-byte entry from a seekable stream. It decodes values of up to four bytes at once and
 * otherwise records the pointer, so that assertValueLoaded can fetch the value on first access.
 * The nested ValueType constants both decode raw values from a stream and convert stored arrays
 * into other Java shapes, and each FieldType lists which of them apply. Writing is split between
 * writeEntry for the directory entry and writeData for the external area, and a tag handler can
 * replace normalising, validating, unmarshalling and writing.
 */
package com.belsatro.jadice.document.internal.codec.tiff;

import com.belsatro.jadice.document.JadiceRuntimeException;
import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.io.SubfileSeekableInputStream;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.Arrays;

import javax.imageio.stream.ImageOutputStream;

/**
 * A field represents an IFD tag that is stored in an IFD.
 * <p>
 * The field itself does provide no strong typing of its contained data. The tag
 * itself defines and restricts the data types for storage (see
 * {@link com.belsatro.jadice.document.internal.codec.tiff.Tag}),
 * but here very few assumptions are made.
 * </p>
 * <p>
 * This tag consists of a data type and a set of count values of this type. The
 * data type is identified by the {@link FieldType}. Values are kept as
 * primitive arrays, ASCII values as Strings. The values may be converted into
 * other types by using {@link #getValueAs(ValueType)}.
 * </p>
 */
public final class Field {
  /**
   * Strategy for one Java representation R of a field value. convert reshapes an already decoded
   * value whose runtime array type is fixed by the FieldType, and read decodes count raw values
   * from a stream. Each constant is its own anonymous subclass, so a constant is equal only to
   * itself.
   */
  public static abstract class ValueType<R> {
    /**
     * Represents each rational as a two-element long row of numerator and denominator. Only
     * RATIONAL and SRATIONAL values are accepted, and convert returns the stored array itself
     * through a cast.
     */
    public final static ValueType<long[][]> RATIONAL_LONG_ARRAY = new ValueType<long[][]>("RATIONAL_LONG_ARRAY ") {
      public long[][] convert(FieldType type, Object value) {
        switch (type) {
          case SRATIONAL:
          case RATIONAL:
            return (long[][]) value;

          default:
            throw new IllegalStateException("Value can not be converted into long[][].");
        }
      }

      @Override
      public long[][] read(FieldType type, SeekableInputStream stream, int count) throws IOException {
        // One row per value: for count 3 this allocates a 3x2 array, filled in stream order with
        // numerator then denominator.
        long[][] result = new long[count][2];
        switch (type) {
          case SRATIONAL:
            for (int i = 0; i < count; i++) {
              // Signed 32-bit reads keep negative numerators and denominators negative in the long
              // slots.
              result[i][0] = stream.readInt();
              result[i][1] = stream.readInt();
            }
            return result;

          case RATIONAL:
            for (int i = 0; i < count; i++) {
              // Unsigned reads let a part above 0x7fffffff stay positive in the long slot, e.g.
              // 4294967295 instead of -1.
              result[i][0] = stream.readUnsignedInt();
              result[i][1] = stream.readUnsignedInt();
            }
            return result;

          default:
            throw new IllegalStateException(type.name() + " can not be read by " + getClass().getName());
        }
      }
    };

    /**
     * Widens any numeric stored array to long[]. Only LONG can be read from a stream with it, and
     * LONG_ARRAY is the first value type of the LONG field type.
     */
    public final static ValueType<long[]> LONG_ARRAY = new ValueType<long[]>("LONG_ARRAY ") {
      public long[] convert(FieldType type, Object value) {
        switch (type) {
          case SBYTE:
          case UNDEFINED:
          case UNKNOWN: {
            // Byte-typed values are stored as byte[], so widening sign-extends: a stored byte 0xF0
            // becomes -16, not 240.
            byte[] tmp = (byte[]) value;
            long[] result = new long[tmp.length];
            for (int i = 0; i < result.length; i++)
              result[i] = tmp[i];
            return result;
          }

          case BYTE:
          case SSHORT:
          case SHORT:
          case SLONG: {
            // BYTE, SSHORT, SHORT and SLONG all share int[] storage, so one copy loop covers all
            // four.
            int[] tmp = (int[]) value;
            long[] result = new long[tmp.length];
            for (int i = 0; i < result.length; i++)
              result[i] = tmp[i];
            return result;
          }

          case LONG:
            return (long[]) value;

          case FLOAT: {
            float[] tmp = (float[]) value;
            long[] result = new long[tmp.length];
            for (int i = 0; i < result.length; i++)
              result[i] = (long) tmp[i];
            return result;
          }

          case DOUBLE: {
            double[] tmp = (double[]) value;
            long[] result = new long[tmp.length];
            for (int i = 0; i < result.length; i++)
              result[i] = (long) tmp[i];
            return result;
          }

          default:
            throw new IllegalStateException("Value can not be converted into long[].");
        }
      }

      @Override
      public long[] read(FieldType type, SeekableInputStream stream, int count) throws IOException {
        switch (type) {
          case LONG: {
            long[] result = new long[count];
            for (int i = 0; i < count; i++) {
              // Unsigned 32-bit values need the long element to keep their full range up to
              // 4294967295.
              result[i] = stream.readUnsignedInt();
            }
            return result;
          }

          default:
            throw new IllegalStateException(type.name() + " can not be read by " + getClass().getName());
        }
      }
    };

    /**
     * int[] is both the storage format that BYTE, SSHORT, SHORT and SLONG are read into and a
     * conversion target for the other numeric types.
     */
    public final static ValueType<int[]> INT_ARRAY = new ValueType<int[]>("INT_ARRAY ") {
      public int[] convert(FieldType type, Object value) {
        switch (type) {
          case SBYTE:
          case UNDEFINED:
          case UNKNOWN: {
            byte[] tmp = (byte[]) value;
            int[] result = new int[tmp.length];
            for (int i = 0; i < result.length; i++)
              result[i] = tmp[i];
            return result;
          }

          case BYTE:
          case SSHORT:
          case SHORT:
          case SLONG:
            return (int[]) value;

          case LONG: {
            long[] tmp = (long[]) value;
            int[] result = new int[tmp.length];
            for (int i = 0; i < result.length; i++)
              result[i] = (int) (tmp[i] & 0xffffffffL);
            return result;
          }

          case FLOAT: {
            float[] tmp = (float[]) value;
            int[] result = new int[tmp.length];
            for (int i = 0; i < result.length; i++)
              result[i] = (int) tmp[i];
            // Truncates toward zero as for long; a float outside the int range saturates at
            // Integer.MIN_VALUE or Integer.MAX_VALUE.
            return result;
          }

          case DOUBLE: {
            double[] tmp = (double[]) value;
            int[] result = new int[tmp.length];
            for (int i = 0; i < result.length; i++)
              result[i] = (int) tmp[i];
            return result;
          }

          default:
            throw new IllegalStateException("Value can not be converted into int[].");
        }
      }

      @Override
      public int[] read(FieldType type, SeekableInputStream stream, int count) throws IOException {
        int[] result = new int[count];
        switch (type) {
          case BYTE:
            for (int i = 0; i < count; i++) {
              // BYTE is unsigned, so 0xFF reads as 255.
              result[i] = stream.readUnsignedByte();
            }
            return result;

          case SSHORT:
            for (int i = 0; i < count; i++) {
              // SSHORT sign-extends, so 0xFFFF reads as -1, while SHORT below reads the same bits
              // as 65535.
              result[i] = stream.readShort();
            }
            return result;

          case SHORT:
            for (int i = 0; i < count; i++) {
              result[i] = stream.readUnsignedShort();
            }
            return result;

          case SLONG:
            for (int i = 0; i < count; i++) {
              // SLONG is signed 32 bit and fits int directly.
              result[i] = stream.readInt();
            }
            return result;

          default:
            throw new IllegalStateException(type.name() + " can not be read by " + getClass().getName());
        }
      }
    };

    /**
     * Decodes ASCII fields to a String, with trailing NUL bytes stripped.
     */
    public final static ValueType<String> STRING = new ValueType<String>("STRING ") {
      public String convert(FieldType type, Object value) {
        switch (type) {
          case ASCII:
            return (String) value;

          default:
            throw new IllegalStateException("Value can not be converted into String.");
        }
      }

      @Override
      public String read(FieldType type, SeekableInputStream stream, int count) throws IOException {
        switch (type) {
          case ASCII:
            byte[] data = new byte[count];
            stream.readFully(data);
            // Scans back over NUL padding from the last byte. For bytes 'A','B',0,0, len ends at 1
            // and the string is "AB". The loop stops at index 0, so the first byte is always kept.
            // With count 0, len starts at -1 and the result is empty.
            int len = data.length - 1;
            while (len > 0 && data[len] == 0)
              len--;
            try {
              // Length len + 1 includes the last non-NUL byte found by the scan.
              return new String(data, 0, len + 1, "ASCII");
            } catch (UnsupportedEncodingException e) {
              if (log.isErrorEnabled())
                log.error(IFDLogMessages.TIFF_TAG_UNSUPPORTED_ENCODING, new Object[] { "ASCII" });
            }

          default:
            throw new IllegalStateException(type.name() + " can not be read by " + getClass().getName());
        }
      }
    };

    /**
     * Scalar view of the first stored element, using the same narrowing rules as INT_ARRAY. At
     * least one stored element is required for the index lookup.
     */
    public final static ValueType<Integer> INT = new ValueType<Integer>("INT ") {
      public Integer convert(FieldType type, Object value) {
        switch (type) {
          case SBYTE:
          case UNDEFINED:
          case UNKNOWN:
            return (int) ((byte[]) value)[0];

          case BYTE:
          case SSHORT:
          case SHORT:
          case SLONG:
            // int[]-backed types return the first element unchanged.
            return ((int[]) value)[0];

          case LONG:
            return (int) ((long[]) value)[0];

          case FLOAT:
            return (int) ((float[]) value)[0];

          case DOUBLE:
            return (int) ((double[]) value)[0];

          default:
            throw new IllegalStateException("Value can not be converted into int.");
        }
      }

      @Override
      public Integer read(FieldType type, SeekableInputStream stream, int count) throws IOException {
        // Scalar types are conversion targets only; reading always goes through the array type
        // listed first for the field type.
        throw new UnsupportedOperationException(type.name() + " can not be read. " + getClass().getName()
            + " can be used just for conversion purposes.");
      }
    };

    /**
     * Scalar long from the first element, accepted only for SHORT and LONG storage. SHORT storage
     * is int[] and is widened.
     */
    public final static ValueType<Long> LONG = new ValueType<Long>("LONG ") {
      public Long convert(FieldType type, Object value) {
        switch (type) {
          case SHORT:
            return (long) ((int[]) value)[0];
          case LONG:
            return ((long[]) value)[0];

          default:
            throw new IllegalStateException("Value can not be converted into long.");
        }
      }

      @Override
      public Long read(FieldType type, SeekableInputStream stream, int count) throws IOException {
        throw new UnsupportedOperationException(type.name() + " can not be read. " + getClass().getName()
            + " can be used just for conversion purposes.");
      }
    };

    /**
     * Only FLOAT data maps to float[], and convert returns the stored array itself.
     */
    public final static ValueType<float[]> FLOAT_ARRAY = new ValueType<float[]>("FLOAT_ARRAY ") {
      public float[] convert(FieldType type, Object value) {
        switch (type) {
          case FLOAT:
            return (float[]) value;

          default:
            throw new IllegalStateException("Value can not be converted into float[].");
        }
      }

      @Override
      public float[] read(FieldType type, SeekableInputStream stream, int count) throws IOException {
        switch (type) {
          case FLOAT: {
            float[] result = new float[count];
            for (int i = 0; i < count; i++) {
              // intBitsToFloat reinterprets the raw 32 bits as an IEEE 754 value, so 0x3F800000
              // yields 1.0f.
              result[i] = Float.intBitsToFloat(stream.readInt());
            }
            return result;
          }

          default:
            throw new IllegalStateException(type.name() + " can not be read by " + getClass().getName());
        }
      }
    };

    public final static ValueType<double[]> DOUBLE_ARRAY = new ValueType<double[]>("DOUBLE_ARRAY ") {
      public double[] convert(FieldType type, Object value) {
        switch (type) {
          case DOUBLE:
            return (double[]) value;

          default:
            throw new IllegalStateException("Value can not be converted into double[].");
        }
      }

      @Override
      public double[] read(FieldType type, SeekableInputStream stream, int count) throws IOException {
        switch (type) {
          case DOUBLE: {
            double[] result = new double[count];
            for (int i = 0; i < count; i++) {
              // Each DOUBLE occupies eight bytes, read as one long and reinterpreted, so
              // 0x3FF0000000000000 yields 1.0.
              result[i] = Double.longBitsToDouble(stream.readLong());
            }
            return result;
          }

          default:
            throw new IllegalStateException(type.name() + " can not be read by " + getClass().getName());
        }
      }
    };

    /**
     * Narrowing to byte[] keeps only the low eight bits: an int 300 becomes 44 and 255 becomes -1.
     */
    public final static ValueType<byte[]> BYTE_ARRAY = new ValueType<byte[]>("BYTE_ARRAY ") {
      public byte[] convert(FieldType type, Object value) {
        switch (type) {
          case SBYTE:
          case UNDEFINED:
          case UNKNOWN:
            return (byte[]) value;

          case BYTE:
          case SSHORT:
          case SHORT:
          case SLONG: {
            int[] tmp = (int[]) value;
            byte[] result = new byte[tmp.length];
            for (int i = 0; i < result.length; i++)
              result[i] = (byte) tmp[i];
            return result;
          }

          case LONG: {
            long[] tmp = (long[]) value;
            byte[] result = new byte[tmp.length];
            for (int i = 0; i < result.length; i++)
              result[i] = (byte) tmp[i];
            return result;
          }

          case FLOAT: {
            float[] tmp = (float[]) value;
            byte[] result = new byte[tmp.length];
            for (int i = 0; i < result.length; i++)
              result[i] = (byte) tmp[i];
            // A float is cast to int first and then to byte, so 300.7f also ends up as 44.
            return result;
          }

          case DOUBLE: {
            double[] tmp = (double[]) value;
            byte[] result = new byte[tmp.length];
            for (int i = 0; i < result.length; i++)
              result[i] = (byte) tmp[i];
            return result;
          }

          default:
            throw new IllegalStateException("Value can not be converted into byte[].");
        }
      }

      @Override
      public byte[] read(FieldType type, SeekableInputStream stream, int count) throws IOException {
        switch (type) {
          case SBYTE:
          case UNDEFINED:
          case UNKNOWN:
            // Byte-like types are read raw with readFully, with no per-byte conversion.
            byte[] result = new byte[count];
            stream.readFully(result);
            return result;

          default:
            throw new IllegalStateException(type.name() + " can not be read by " + getClass().getName());
        }
      }
    };

    /**
     * Scalar byte from the first element of byte[] storage; no other storage shape is accepted.
     */
    public final static ValueType<Byte> BYTE = new ValueType<Byte>("BYTE ") {
      public Byte convert(FieldType type, Object value) {
        switch (type) {
          case SBYTE:
          case UNDEFINED:
          case UNKNOWN:
            return ((byte[]) value)[0];

          default:
            throw new IllegalStateException("Value can not be converted into byte.");
        }
      }

      @Override
      public Byte read(FieldType type, SeekableInputStream stream, int count) throws IOException {
        throw new UnsupportedOperationException(type.name() + " can not be read. " + getClass().getName()
            + " can be used just for conversion purposes.");
      }
    };

    /**
     * Identity conversion that returns the stored value. Every FieldType lists it, so
     * getValueAs(OBJECT) works for any loaded field, but unlike getValue it skips the tag
     * handler's unmarshalling.
     */
    public final static ValueType<Object> OBJECT = new ValueType<Object>("OBJECT ") {
      public Object convert(FieldType type, Object value) {
        return value;
      }

      @Override
      public Object read(FieldType type, SeekableInputStream stream, int count) throws IOException {
        throw new UnsupportedOperationException(type.name() + " can not be read. " + getClass().getName()
            + " can be used just for conversion purposes.");
      }
    };

    /**
     * Label used only by toString; its trailing space separates it from the default object text.
     */
    private final String valueTypeName;

    /**
     * Package-private, so the constants above and code in this package can define value types.
     */
    ValueType(String valueTypeName) {
      this.valueTypeName = valueTypeName;
    }

    public abstract R convert(FieldType type, Object data);

    public abstract R read(FieldType type, SeekableInputStream stream, int count) throws IOException;

    @Override
    public boolean equals(Object obj) {
      if (obj == null)
        return false;

      return this.getClass() == obj.getClass();
    }

    @Override
    public int hashCode() {
      // Derived from the runtime class so that it stays consistent with equals.
      return getClass().hashCode();
    }

    @Override
    public String toString() {
      // Appends the default Object text, which is the class name and hash code, after the label.
      return valueTypeName + super.toString();
    }
  }

  /**
   * The constants storing possible Field Types, each having some
   * meta-information, e.g. the associated {@link ValueType}s,
   * the size in bytes per count, and possible allowed values.
   */
  public static enum FieldType {
    // format: size, minValue, maxValue, supported valueTypes
    BYTE(1, 0, 0xff, ValueType.INT_ARRAY, ValueType.INT, ValueType.OBJECT),
    /**
     * Declaration order defines code(): BYTE is 1, ASCII 2, SHORT 3, and so on up to DOUBLE 12 and
     * UNKNOWN 13. The constants therefore must not be reordered. The first listed value type is
     * the one readValue uses to decode. The zero bounds of ASCII, UNDEFINED and UNKNOWN are never
     * consulted by validateValueDefault.
     */
    ASCII(1, 0, 0, ValueType.STRING, ValueType.OBJECT),
    SHORT(2, 0, 0xffff, ValueType.INT_ARRAY, ValueType.INT, ValueType.LONG_ARRAY, ValueType.LONG, ValueType.OBJECT),
    /**
     * LONG also lists INT_ARRAY and INT, so unsigned 32-bit values can be read as int, wrapping
     * above 0x7fffffff.
     */
    LONG(4, 0, 0xffffffffl, ValueType.LONG_ARRAY, ValueType.LONG, ValueType.INT_ARRAY, ValueType.INT, ValueType.OBJECT),
    /**
     * Size 8 covers a four-byte numerator plus a four-byte denominator. Validation checks only the
     * numerator against these bounds.
     */
    RATIONAL(8, 0, 0xffffffffl, ValueType.RATIONAL_LONG_ARRAY, ValueType.OBJECT),
    SBYTE(1, -128, 0x7f, ValueType.BYTE_ARRAY, ValueType.BYTE, ValueType.INT_ARRAY, ValueType.INT, ValueType.OBJECT),
    UNDEFINED(1, 0, 0, ValueType.BYTE_ARRAY, ValueType.BYTE, ValueType.INT_ARRAY, ValueType.INT, ValueType.OBJECT),
    SSHORT(2, -32768, 0x7fff, ValueType.INT_ARRAY, ValueType.INT, ValueType.OBJECT),
    SLONG(4, -2147483648, 0x7fffffff, ValueType.INT_ARRAY, ValueType.INT, ValueType.OBJECT),
    SRATIONAL(8, -2147483648, 0x7fffffff, ValueType.RATIONAL_LONG_ARRAY, ValueType.OBJECT),
    /**
     * The bounds given for FLOAT and DOUBLE are not consulted when float[] or double[] values are
     * validated.
     */
    FLOAT(4, -2147483648, 0x7fffffff, ValueType.FLOAT_ARRAY, ValueType.INT_ARRAY, ValueType.INT, ValueType.OBJECT),
    DOUBLE(8, -2147483648, 0x7fffffff, ValueType.DOUBLE_ARRAY, ValueType.INT_ARRAY, ValueType.INT, ValueType.OBJECT),
    /**
     * UNKNOWN is also what byCode returns for unrecognised type codes. It is read as raw bytes,
     * one per count.
     */
    UNKNOWN(1, 0, 0, ValueType.BYTE_ARRAY, ValueType.BYTE, ValueType.INT_ARRAY, ValueType.INT, ValueType.OBJECT);

    private FieldType(int size, long minValue, long maxValue, ValueType<?>... valueTypes) {
      this.size = size;
      this.minValue = minValue;
      this.maxValue = maxValue;
      this.valueTypes = valueTypes;
    }

    /**
     * The size in bytes per count.
     */
    public final int size;

    /**
     * The minimum value which can be represented with this field type.
     */
    public final long minValue;

    /**
     * The maximum value which can be represented with this field type.
     */
    public final long maxValue;

    /**
     * The supported Value Types for this field type.
     */
    public final ValueType<?>[] valueTypes;

    /**
     * @return the code assigned to the field type (1 based for TIFF
     *         conformance).
     */
    public int code() {
      // TIFF type codes start at 1, so ordinal 0 (BYTE) maps to 1.
      return ordinal() + 1;
    }

    /**
     * @param typeCode 1 based type code
     * @return the FieldType with the given type code, {@link #UNKNOWN} if there
     *         exists no such FieldType.
     */
    public static FieldType byCode(int typeCode) {
      // Codes outside 1..13 fall back to UNKNOWN; code 13 also yields UNKNOWN because it is the
      // last constant.
      if (typeCode < 1 || typeCode > FieldType.values().length)
        return UNKNOWN;
      return FieldType.values()[typeCode - 1];
    }
  }

  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(Field.class);

  /**
   * The associated tag.
   */
  private final Tag tag;

  /**
   * Taken from the stored type code when reading, or chosen by validateValue for a field built in
   * memory.
   */
  private final FieldType type;

  /**
   * Number of values in the associated array for the given type.
   */
  private final int count;

  /**
   * Offset of the value area. If no external data is necessary, this is -1.
   */
  private final int dataPointer;

  /**
   * The field value as primitive array or String; null while not yet loaded.
   */
  private Object value;

  private final boolean valueUpdated = false;

  /**
   * stores the actual field length in bytes, or '-1' if length did not change.
   */
  private int dataWritten = -1;

  /**
   * The stream that is used for lazily loading the field value if the size of
   * the value exceeds 4 Bytes. Otherwise all field data is stored in the
   * <code>value</code> attribute.
   */
  private final SeekableInputStream stream;

  /**
   * Entry point for parsing. The stream must be positioned at the start of a directory entry, and
   * it is left twelve bytes later, at the next entry.
   */
  static Field read(TagGroup tagGroup, SeekableInputStream sis) throws IOException {
    return new Field(tagGroup, sis);
  }

  /**
   * Reads one directory entry; only values that fit the four-byte slot are decoded now.
   */
  private Field(TagGroup tagGroup, SeekableInputStream sis) throws IOException {
    this.stream = sis;

    // Reads the tag code, then the type code, then the 32-bit count, which is the order of a TIFF
    // directory entry.
    this.tag = TagGroups.lookupTag(tagGroup, sis.readUnsignedShort());
    this.type = FieldType.byCode(sis.readUnsignedShort());
    long length = sis.readUnsignedInt();
    // Counts above Integer.MAX_VALUE are rejected because count is held as an int.
    if (length < 0 || length > Integer.MAX_VALUE) {
      String tagName = this.tag.name() + "(0x" + Integer.toHexString(this.tag.getCode()) + ")";
      if (log.isErrorEnabled())
        log.error(IFDLogMessages.TIFF_TAG_INVALID_LENGTH, new Object[] { tagName });
      throw new IOException("Invalid tag length of " + tagName);
    }
    this.count = (int) length;
    // Position of the four-byte value-or-offset slot; the restore in finally is measured from
    // here.
    final long dataAreaOffset = sis.getStreamPosition();

    int offsetDataPointer = -1;
    try {
      // Multiplying in long avoids int overflow: a DOUBLE field with count 0x20000000 needs
      // 4294967296 bytes, which would wrap to 0 in int and be taken as inline. Values over four
      // bytes live elsewhere, so only their offset is read here.
      if ((long) this.type.size * this.count > 4)
        offsetDataPointer = (int) sis.readUnsignedInt();
      else {
        try {
          // Inline values, including a count of zero, are decoded straight from the slot.
          readValue(sis);
        } catch (Exception e) {
          // Wraps any decoding failure so that callers see a single IOException naming the tag and
          // its hex code.
          throw new IOException("Caught an exception during loading tag field: " + this.tag.name() + "(0x"
              + Integer.toHexString(this.tag.getCode()) + ")", e);
        }
      }
    } finally {
      // Runs even on failure. Values shorter than four bytes leave the stream inside the slot; one
      // SHORT, for example, leaves it two bytes in. The stream is therefore moved to the slot end,
      // ready for the next entry.
      if (sis.getStreamPosition() != dataAreaOffset + 4) {
        // set stream to right position again after loading data
        sis.seek(dataAreaOffset + 4);
      }

      // -1 marks an inline value that is already held in value.
      this.dataPointer = offsetDataPointer;
    }
  }

  /**
   * Decodes count values at the current stream position using the field type's first value type,
   * which gives the storage shape that all conversions expect.
   */
  private void readValue(SeekableInputStream sis) throws IOException {
    if (type.valueTypes == null || type.valueTypes.length == 0 || type.valueTypes[0] == null) {
    }
    this.value = type.valueTypes[0].read(type, sis, count);
  }

  /**
   * Makes sure the stream holds the complete value area starting at the given
   * offset before any storage for the value is allocated. The stream is left
   * positioned at the given offset.
   */
  private void ensureDataAvailable(SeekableInputStream sis, long offset) throws IOException {
    // Touches the last byte of the area before anything is allocated. For offset 1000 and five
    // RATIONALs (40 bytes) it reads byte 1039, so a truncated stream fails before readValue
    // allocates arrays sized by count.
    long length = (long) this.type.size * this.count;
    // A zero-length area has no last byte to probe, and the stream is left where it was.
    if (length > 0) {
      sis.seek(offset + length - 1);
      sis.readUnsignedByte();
      sis.seek(offset);
    }
  }

  /**
   * Create a new tag.
   * 
   * @param theTag {@link #getTag()}
   * @param theValue the value to be set for this field.
   */
  Field(Tag theTag, Object theValue) {
    // Builds a field for writing. There is no backing stream, so the value is always held in
    // memory.
    if (null == theTag)
      throw new NullPointerException("Tag must not be null");
    if (null == theValue)
      throw new NullPointerException("Value must not be null");

    this.tag = theTag;
    this.stream = null;
    this.dataPointer = -1;

    // Order matters: the value is first normalised to a primitive array or String, validation then
    // picks the field type from that shape, and count is derived from both.
    this.value = normalizeValue(theValue);

    this.type = validateValue(value);
    this.count = determineCount();
  }

  /**
   * For array-backed types, count is the array length, so an int[] of three SHORTs gives 3. A
   * value that is not such an array counts as 1.
   */
  private int determineCount() {
    switch (this.type) {
      case SRATIONAL:
      case RATIONAL:
      case SBYTE:
      case UNDEFINED:
      case BYTE:
      case SSHORT:
      case SHORT:
      case SLONG:
      case LONG: {
        // length of an array (no arrays of arrays)
        if (this.value != null && value.getClass().isArray()) {
          Class<?> componentType = this.value.getClass().getComponentType();
          // Arrays of boolean or char are not counted by length and give 1.
          if (componentType.isPrimitive() && boolean.class != componentType && char.class != componentType) {
            return Array.getLength(this.value);
          }
        }

        return 1;
      }
      // A String "AB" gives count 3, which matches the NUL that writeDataDefault appends.
      case ASCII: {
        // The count for ASCII is the string length plus the terminating NUL.
        return this.value instanceof String ? ((String) this.value).length() + 1 : 1;
      }
      case UNKNOWN:
      case DOUBLE:
      case FLOAT: {
        return 1;
      }
    }
    return 1;
  }

  /**
   * A tag handler, when present, replaces the default normalisation entirely.
   */
  private Object normalizeValue(Object theValue) {
    if (tag.getHandler() != null) {
      return tag.getHandler().normalizeValue(this, theValue);
    }
    return normalizeValueDefault(theValue);
  }

  /**
   * Converts boxed scalars, Strings and arrays into the storage shape the tag's allowed types
   * need, or throws IllegalArgumentException.
   */
  Object normalizeValueDefault(Object theValue) {
    if (getTag().getCode() == Tag.SYNTHETIC) {
      // values of tags with code -1 are taken as they are
      return theValue;
    }
    // convert everything to a primitive array
    if (theValue instanceof Float) {
      // A boxed scalar is wrapped into a one-element array. If the tag does not allow the matching
      // type, the array continues to the array handling below. For example, a Float for a
      // SHORT-only tag becomes float[]{f} and is then narrowed to int[].
      theValue = new float[] { ((Float) theValue).floatValue() };
      if (isTypeAllowed(FieldType.FLOAT))
        return theValue;
    }
    if (theValue instanceof Double) {
      theValue = new double[] { ((Double) theValue).doubleValue() };
      if (isTypeAllowed(FieldType.DOUBLE))
        return theValue;
    }
    if (theValue instanceof Long) {
      theValue = new long[] { ((Long) theValue).longValue() };
      if (isTypeAllowed(FieldType.LONG))
        return theValue;
    }
    // Any remaining Number, such as Integer, Short or Byte, becomes int[]. The loop only asks
    // whether some integer type is allowed and leaves the exact choice to validation.
    if (theValue instanceof Number) {
      theValue = new int[] { ((Number) theValue).intValue() };
      for (FieldType ft : ALLOWED_INT_TYPES) {
        if (isTypeAllowed(ft))
          return theValue;
      }
    }
    // A String that the tag cannot hold as ASCII drops through to the array checks and ends in the
    // exception.
    if (theValue instanceof String) {
      if (isTypeAllowed(FieldType.ASCII)) {
        return theValue;
      }
    }

    // From here on, theValue is an array or an unsupported object, and the tag's first allowed
    // type decides the target shape.
    Class<?> valueClass = theValue.getClass();
    if (valueClass.isArray()) {
      Class<?> componentType = valueClass.getComponentType();
      if (componentType.isPrimitive()) {
        // encoding of short[] -> int[]
        FieldType[] allowedTypes = this.tag.getAllowedTypes();
        FieldType type = allowedTypes.length == 0 ? FieldType.UNKNOWN : allowedTypes[0]; // theType is used as
                                                                                          // indication which type
                                                                                          // we want to use

        if (type == FieldType.ASCII) {
          // char[] and byte[] values for an ASCII-first tag become Strings; other component types
          // find no match and reach the exception.
          if (componentType == Character.TYPE) {
            theValue = new String((char[]) theValue);
            return theValue;
          }
          if (componentType == Byte.TYPE) {
            try {
              theValue = new String((byte[]) theValue, "ASCII");
              return theValue;
            } catch (UnsupportedEncodingException e) {
              if (log.isErrorEnabled())
                log.error(IFDLogMessages.TIFF_TAG_UNSUPPORTED_ENCODING, new Object[] { "ASCII" });
            }
          }
        }

        // Byte-storage targets narrow wider arrays to their low eight bits by reusing
        // BYTE_ARRAY.convert. The FieldType passed names the storage shape of the source array,
        // e.g. BYTE because BYTE stores int[].
        if (type == FieldType.SBYTE || type == FieldType.UNDEFINED || type == FieldType.UNKNOWN) {
          if (componentType == Byte.TYPE) {
            return theValue;
          }
          if (componentType == Short.TYPE) {
            short[] tmp = (short[]) theValue;
            theValue = new byte[tmp.length];
            for (int i = 0; i < tmp.length; i++) {
              ((byte[]) theValue)[i] = (byte) tmp[i];
            }
            return theValue;
          }
          if (componentType == Integer.TYPE) {
            return theValue = ValueType.BYTE_ARRAY.convert(FieldType.BYTE, theValue);
          }
          if (componentType == Long.TYPE) {
            return theValue = ValueType.BYTE_ARRAY.convert(FieldType.LONG, theValue);
          }
          if (componentType == Double.TYPE) {
            return theValue = ValueType.BYTE_ARRAY.convert(FieldType.DOUBLE, theValue);
          }
          if (componentType == Float.TYPE) {
            return theValue = ValueType.BYTE_ARRAY.convert(FieldType.FLOAT, theValue);
          }
        }

        // Integer-storage targets widen byte[] with sign extension (passing SBYTE) and narrow
        // long, float and double arrays through INT_ARRAY.
        if (type == FieldType.BYTE || type == FieldType.SSHORT || type == FieldType.SHORT || type == FieldType.SLONG) {
          if (componentType == Byte.TYPE) {
            return theValue = ValueType.INT_ARRAY.convert(FieldType.SBYTE, theValue);
          }
          if (componentType == Short.TYPE) {
            short[] tmp = (short[]) theValue;
            theValue = new int[tmp.length];
            for (int i = 0; i < tmp.length; i++) {
              ((int[]) theValue)[i] = tmp[i];
            }
            return theValue;
          }
          if (componentType == Integer.TYPE) {
            return theValue;
          }
          if (componentType == Long.TYPE) {
            return theValue = ValueType.INT_ARRAY.convert(FieldType.LONG, theValue);
          }
          if (componentType == Double.TYPE) {
            return theValue = ValueType.INT_ARRAY.convert(FieldType.DOUBLE, theValue);
          }
          if (componentType == Float.TYPE) {
            return theValue = ValueType.INT_ARRAY.convert(FieldType.FLOAT, theValue);
          }
        }

        // An int[] for a LONG-first tag is widened by passing SHORT, a FieldType stored as int[],
        // to LONG_ARRAY.convert.
        if (type == FieldType.LONG) {
          if (componentType == Integer.TYPE) {
            return theValue = ValueType.LONG_ARRAY.convert(FieldType.SHORT, theValue);
          }
          if (componentType == Long.TYPE) {
            return theValue;
          }
        }
      } else {
        // Two-dimensional primitive arrays are accepted only when the first allowed type is
        // RATIONAL or SRATIONAL.
        if (componentType.isArray() && componentType.getComponentType().isPrimitive()) {
          // encoding of int[][] -> long[][]
          Class<?> t = componentType.getComponentType();
          FieldType[] allowedTypes = this.tag.getAllowedTypes();
          FieldType type = allowedTypes.length == 0 ? FieldType.UNKNOWN : allowedTypes[0]; // theType is used as
                                                                                            // indication which type
                                                                                            // we want to use

          if (type == FieldType.RATIONAL || type == FieldType.SRATIONAL) {
            if (t == Long.TYPE) {
              // A long[][] is returned as given.
              return theValue = ValueType.RATIONAL_LONG_ARRAY.convert(type, theValue);
            }
            if (t == Integer.TYPE) {
              // Each row is widened element by element and keeps its own length.
              int[][] tmp = (int[][]) theValue;
              theValue = new long[tmp.length][];
              for (int i = 0; i < tmp.length; i++) {
                ((long[][]) theValue)[i] = new long[tmp[i].length];
                for (int j = 0; j < tmp[i].length; j++)
                  ((long[][]) theValue)[i][j] = tmp[i][j];
              }
              return theValue;
            }
          }
        }
      }
    }

    // Reached for non-array values of an unsupported kind, and for arrays whose shape does not fit
    // the first allowed type.
    throw new IllegalArgumentException("The field " + this.tag + " cannot be used with value " + theValue);
  }

  /**
   * Order sets precedence: validation returns the first allowed type whose range holds all values,
   * so BYTE wins over SHORT when both are allowed and every value lies in 0..255.
   */
  private static final FieldType[] ALLOWED_INT_TYPES = { FieldType.BYTE, FieldType.SSHORT, FieldType.SHORT,
      FieldType.SLONG };
  /**
   * Preference order for byte[] values.
   */
  private static final FieldType[] ALLOWED_BYTE_TYPES = { FieldType.SBYTE, FieldType.UNDEFINED, FieldType.UNKNOWN };

  /**
   * A tag handler, if present, picks the field type instead of the default rules.
   */
  private FieldType validateValue(Object theValue) {
    if (null != tag.getHandler()) {
      return tag.getHandler().validateValue(this, theValue);
    }
    return validateValueDefault(theValue);
  }

  FieldType validateValueDefault(Object theValue) {
    // Tags that declare no allowed types accept any value as UNKNOWN.
    if (tag.getAllowedTypes().length == 0) {
      return FieldType.UNKNOWN;
    }
    // byte[] gets the first allowed byte-like type, regardless of the byte values.
    if (theValue instanceof byte[]) {
      // return byte
      for (FieldType ft : ALLOWED_BYTE_TYPES) {
        if (isTypeAllowed(ft))
          return ft;
      }
      throw new IllegalArgumentException("The field " + this.tag + " cannot be used with a value of type byte[]");
    }

    if (theValue instanceof short[]) {
      short[] tmp = (short[]) theValue;
      // min and max start inverted so that the first element sets both. An empty array is treated
      // as the single value 0.
      int max = Short.MIN_VALUE;
      int min = Short.MAX_VALUE;
      if (tmp.length == 0) {
        min = max = 0; // no values
      } else {
        for (short i : tmp) {
          max = Math.max(max, i);
          min = Math.min(min, i);
        }
      }

      // Values {-5, 100} fail BYTE (minimum 0) and select SSHORT if it is allowed, since SSHORT is
      // checked before SHORT.
      for (FieldType ft : ALLOWED_INT_TYPES) {
        if (isTypeAllowed(ft)) {
          if (ft.minValue <= min && ft.maxValue >= max) {
            return ft;
          }
        }
      }

      throw new IllegalArgumentException("The field " + this.tag + " cannot be used with a value of type short[]");
    }

    if (theValue instanceof int[]) {
      int[] tmp = (int[]) theValue;
      int max = Integer.MIN_VALUE;
      int min = Integer.MAX_VALUE;
      if (tmp.length == 0) {
        min = max = 0; // no values
      } else {
        for (int i : tmp) {
          max = Math.max(max, i);
          min = Math.min(min, i);
        }
      }

      // Values {0, 70000} fit neither BYTE, SSHORT nor SHORT, so only SLONG can accept them.
      for (FieldType ft : ALLOWED_INT_TYPES) {
        if (isTypeAllowed(ft) && ft.minValue <= min && ft.maxValue >= max) {
          return ft;

        }
      }

      throw new IllegalArgumentException("The field " + this.tag + " cannot be used with a value of type int[]");
    }

    if (theValue instanceof long[]) {
      long[] tmp = (long[]) theValue;
      long max = Long.MIN_VALUE;
      long min = Long.MAX_VALUE;
      if (tmp.length == 0) {
        min = max = 0; // no values
      } else {
        for (long i : tmp) {
          max = Math.max(max, i);
          min = Math.min(min, i);
        }
      }
      // long[] maps only to LONG, so any negative element, or one above 4294967295, is rejected.
      if (isTypeAllowed(FieldType.LONG) && FieldType.LONG.minValue <= min && FieldType.LONG.maxValue >= max) {
        return FieldType.LONG;
      }
      throw new IllegalArgumentException("The field " + this.tag + " cannot be used with a value of type long[]");
    }

    // Ranges are tracked for numerators (index 0) and denominators (index 1), but only the
    // numerator range decides. Every row must have at least two elements.
    if (theValue instanceof long[][]) {
      long[][] tmp = (long[][]) theValue;
      long max1 = Long.MIN_VALUE;
      long min1 = Long.MAX_VALUE;
      long max2 = Long.MIN_VALUE;
      long min2 = Long.MAX_VALUE;
      if (tmp.length == 0) {
        min1 = max1 = min2 = max2 = 0; // no values
      } else {
        for (long[] i : tmp) {
          max1 = Math.max(max1, i[0]);
          min1 = Math.min(min1, i[0]);
          max2 = Math.max(max2, i[1]);
          min2 = Math.min(min2, i[1]);
        }
      }
      // SRATIONAL is tried first, so a tag allowing both gets SRATIONAL whenever every numerator
      // fits a signed int, e.g. 72/1.
      if (isTypeAllowed(FieldType.SRATIONAL) && FieldType.SRATIONAL.minValue <= min1
          && FieldType.SRATIONAL.maxValue >= max1) {
        return FieldType.SRATIONAL;
      }

      if (isTypeAllowed(FieldType.RATIONAL) && FieldType.RATIONAL.minValue <= min1 && FieldType.RATIONAL.maxValue >= max1) {
        return FieldType.RATIONAL;
      }

      throw new IllegalArgumentException("The field " + this.tag + " cannot be used with a value of type long[][]");
    }

    // float[], double[] and String need their exact type to be allowed; otherwise they continue to
    // the UNDEFINED and UNKNOWN fallbacks.
    if (theValue instanceof float[]) {
      if (isTypeAllowed(FieldType.FLOAT))
        return FieldType.FLOAT;
    }
    if (theValue instanceof double[]) {
      if (isTypeAllowed(FieldType.DOUBLE))
        return FieldType.DOUBLE;
    }

    if (theValue instanceof String) {
      if (isTypeAllowed(FieldType.ASCII))
        return FieldType.ASCII;
    }

    // Any value not matched above is accepted as UNDEFINED or UNKNOWN when the tag allows one of
    // them.
    if (isTypeAllowed(FieldType.UNDEFINED))
      return FieldType.UNDEFINED;
    if (isTypeAllowed(FieldType.UNKNOWN))
      return FieldType.UNKNOWN;

    throw new IllegalArgumentException("The field " + this.tag + " cannot be used with a value of type " + theValue.getClass() + ". Allowed types are " + Arrays.toString(tag.getAllowedTypes()));
  }

  /**
   * Linear scan by identity over the tag's allowed types; enum constants are singletons, so ==
   * suffices.
   */
  private boolean isTypeAllowed(FieldType ft) {
    FieldType[] allowedTypes = this.tag.getAllowedTypes();
    for (FieldType t : allowedTypes) {
      if (t == ft)
        return true;
    }

    return false;
  }

  @Override
  public String toString() {
    // Does not load a lazy value, so toString never touches the stream.
    String t = getPrettyPrintedValue();
    // Produces the tag text, its hex code, the value, and the type with count in brackets, e.g.
    // "=640, [SHORT(1)]" for a single SHORT 640.
    return tag + "(0x" + Integer.toHexString(tag.getCode()) + ")=" + t + " [" + this.type + "(" + this.count + ")]";
  }

  private String getPrettyPrintedValue() {
    StringBuffer result = new StringBuffer();
    int len;

    // An unloaded external value prints as its offset, e.g. -value@1024-.
    if (null == value) {
      if (this.dataPointer > 0) {
        result.append("-value@").append(this.dataPointer).append("-");
      } else {
        result.append("null");
      }
    } else if (this.value instanceof long[][]) {
      long[][] t = (long[][]) this.value;
      // Prints at most 100 rationals as numerator/denominator pairs, each followed by a comma, and
      // marks truncation with ...
      len = Math.min(t.length, 100);
      for (int i = 0; i < len; i++) {
        result.append(t[i][0]).append("/").append(t[i][1]).append(",");
      }
      if (len != t.length)
        result.append("...");
    } else if (this.value instanceof float[]) {
      float[] t = (float[]) this.value;
      // The same 100-element cap and trailing-comma format applies to each primitive array type
      // below.
      len = Math.min(t.length, 100);
      for (int i = 0; i < len; i++)
        result.append(t[i]).append(",");
      if (len != t.length)
        result.append("...");
    } else if (this.value instanceof double[]) {
      double[] t = (double[]) this.value;
      len = Math.min(t.length, 100);
      for (int i = 0; i < len; i++) {
        result.append(t[i]).append(",");
      }
      if (len != t.length)
        result.append("...");
    } else if (this.value instanceof int[]) {
      int[] t = (int[]) this.value;
      len = Math.min(t.length, 100);
      for (int i = 0; i < len; i++)
        result.append(t[i]).append(",");
      if (len != t.length)
        result.append("...");
    } else if (this.value instanceof long[]) {
      long[] t = (long[]) this.value;
      len = Math.min(t.length, 100);
      for (int i = 0; i < len; i++)
        result.append(t[i]).append(",");
      if (len != t.length)
        result.append("...");
    } else if (this.value instanceof byte[]) {
      byte[] t = (byte[]) this.value;
      len = Math.min(t.length, 100);
      for (int i = 0; i < len; i++)
        result.append(t[i]).append(",");
      if (len != t.length)
        result.append("...");
    } else {
      // Strings and any other object print through their own toString.
      result.append(this.value);
    }

    return result.toString();
  }

  /**
   * @return the length of this tag's data sum in bytes.
   */
  int getLength() {
    // Byte size of the value, e.g. three SHORTs give 6 bytes, which exceeds the four-byte slot, so
    // the value goes to the data area.
    return this.type.size * this.count;
  }

  /**
   * Write the field as tag field of TIFF IFD.
   * 
   * @param destinationFile the file to save to
   * @param dataAreaOffset Offset of the data area, or '0' if the data can be
   *          stored directly in the directory entry.
   * @throws IOException if something bad happens
   */
  void writeEntry(ImageOutputStream destinationFile, long dataAreaOffset) throws IOException {
    // write tag code
    destinationFile.writeShort(this.tag.getCode());

    // write data type (1-based code)
    destinationFile.writeShort(this.type.code());

    // write count
    destinationFile.writeInt(this.dataWritten != -1 ? this.dataWritten : this.count);

    // A positive offset means the value lives in the data area; otherwise the value itself fills
    // the four-byte slot.
    if (dataAreaOffset > 0) {
      // write data area pointer to directory entry
      destinationFile.writeInt((int) dataAreaOffset);
    } else {
      // directly write the value
      long startPos = destinationFile.getStreamPosition();
      try {
        // The finally pads with zero bytes until at least four bytes follow startPos. One SHORT,
        // for example, writes two bytes and gets two zeros, so the next entry starts in the right
        // place even if writing fails.
        writeDataDefault(destinationFile);
      } finally {
        while (destinationFile.getStreamPosition() - startPos < 4) {
          destinationFile.write(0);
        }
      }
    }
  }

  /**
   * Serialises the stored value in the output stream's byte order. Each case casts to the storage
   * shape for its type, e.g. int[] for SHORT and long[][] for RATIONAL.
   */
  void writeDataDefault(ImageOutputStream destinationFile) throws IOException {
    switch (this.type) {
      case SRATIONAL:
      case RATIONAL:
        // data size: count * (2 entries a 4 Bytes) = count * (8 Bytes)
        long[][] writeArray = (long[][]) this.value;
        for (long[] v : writeArray) {
          // Both parts are cast to int, so an unsigned part of 4294967295 is written as the bit
          // pattern FFFFFFFF.
          destinationFile.writeInt((int) v[0]);
          destinationFile.writeInt((int) v[1]);
        }
        break;
      // UNKNOWN is not listed here, so a field of that type reaches the default branch.
      case SBYTE:
      case UNDEFINED:
        // data size: count * (1 Byte)
        destinationFile.write((byte[]) this.value);
        break;
      case BYTE: {
        // data size: count * (1 Byte)
        int[] writeArr = (int[]) this.value;
        for (int b : writeArr) {
          // writeByte keeps the low eight bits, so 255 is written as FF.
          destinationFile.writeByte(b);
        }
      }
        break;
      case SSHORT:
      case SHORT: {
        // data size: count * (1 Short = 2 Byte)
        int[] shorts = (int[]) this.value;
        for (int v : shorts) {
          // writeShort keeps the low 16 bits, so both 65535 for SHORT and -1 for SSHORT become
          // FFFF.
          destinationFile.writeShort(v);
        }
      }
        break;
      case SLONG:
        // data size: count * (1 Int = 4 Byte)
        int[] ints = (int[]) this.value;
        for (int v : ints) {
          destinationFile.writeInt(v);
        }
        break;
      case LONG:
        // data size: count * (1 Int = 4 Byte)
        long[] longs = (long[]) this.value;
        for (long v : longs) {
          // The low 32 bits of each long are written, so unsigned values up to 4294967295
          // round-trip.
          destinationFile.writeInt((int) v);
        }
        break;
      case FLOAT: {
        // data size: count * (1 Float = 4 Bytes)
        float[] floats = (float[]) value;
        for (float f : floats) {
          // Writing the raw IEEE bits mirrors intBitsToFloat in FLOAT_ARRAY.read.
          destinationFile.writeInt(Float.floatToIntBits(f));
        }
      }
        break;
      case DOUBLE: {
        // data size: count * (1 Double = 8 Bytes)
        double[] doubles = (double[]) value;
        for (double d : doubles) {
          destinationFile.writeLong(Double.doubleToLongBits(d));
        }
      }
        break;
      case ASCII:
        // data size: count * (1 Char = 1 Byte)
        // end of string termination
        destinationFile.write(((String) this.value).getBytes("ASCII"));
        // The terminating NUL makes the written length equal count, the string length plus one.
        destinationFile.write('\0');
        break;
      default:
        throw new IllegalArgumentException("Can't encode a data area for this type: " + this.type);
    }
  }

  /**
   * @return the tag
   */
  public Tag getTag() {
    return this.tag;
  }

  /**
   * Get the array length as stored in the tags field attribute. For String type
   * fields, it is the string length including the terminating NUL. For array data types it is the array
   * components number.
   * 
   * @return the array length.
   */
  public int getCount() {
    return this.count;
  }

  /**
   * Return the value of this field, loading it lazily if necessary.
   * 
   * @return the value
   */
  public Object getValue() {
    // Loads an external value if needed, then lets a tag handler turn the stored primitive form
    // into its own representation. A handler IOException becomes an unchecked runtime exception.
    assertValueLoaded();
    if (tag.getHandler() != null) {
      try {
        return tag.getHandler().unmarshalFieldValue(this, value);
      } catch (IOException e) {
        throw new JadiceRuntimeException(IFDLogMessages.TAG_HANDLER_UNMARSHAL_FAILED, e);
      }
    }
    return this.value;
  }

  /**
   * Tries to convert the stored value into a primitive java object of the
   * demanded type.
   * 
   * @param <T> the type of the value
   * @param valueType The requested type of the value. The data type must be one
   *          of {@link ValueType}. The <code>valueType</code> may not be null.
   * @return the value converted into the requested type.
   */
  public <T> T getValueAs(ValueType<T> valueType) {
    if (valueType == null) {
      throw new IllegalArgumentException("valueType must not be null.");
    }

    // The support check also loads a lazily stored value, so value is populated before convert
    // reads it.
    if (!isValueTypeSupported(valueType)) {
      throw new IllegalArgumentException("demanded valueType not supported.");
    }

    // Conversion failures surface as IllegalStateException from convert.
    return valueType.convert(type, this.value);
  }

  /**
   * Tries to convert the stored value into a primitive java object of the
   * demanded type. If the conversion fails the requested default value is
   * returend.
   * 
   * @param <T> the type of the value
   * @param valueType The requested type of the value. The data type must be one
   *          of {@link ValueType}. The <code>valueType</code> may not be null.
   * @param defaultValue The default value which will be applied whenever the
   *          tag does not provide any values or the type is not supported.
   * @return the value converted into the requested type.
   */
  public <T> T getValueAs(ValueType<T> valueType, T defaultValue) {
    if (valueType == null) {
      throw new IllegalArgumentException("valueType must not be null.");
    }

    // The support check still loads the value, so a failed lazy load throws instead of returning
    // the default.
    if (!isValueTypeSupported(valueType)) {
      return defaultValue;
    }

    try {
      // Only IllegalStateException is mapped to the default; other runtime exceptions from convert
      // propagate.
      return valueType.convert(this.type, this.value);
    } catch (IllegalStateException ex) {
      if (log.isInfoEnabled()) {
        String tagName = tag + "(0x" + Integer.toHexString(tag.getCode()) + " can not be converted. Apply default value: " + defaultValue;
        log.info("Value of " + tagName);
      }
      return defaultValue;
    }
  }

  /**
   * @param valueType the value type to check the support for.
   * @return true if the requested valueType conversion is supported for this
   *         field
   */
  public boolean isValueTypeSupported(ValueType<?> valueType) {
    // Loads the value first, which makes this check the point where lazy-loading errors surface
    // for both getValueAs variants.
    assertValueLoaded();
    return isValueTypeSupported(this.type, valueType);
  }

  private static boolean isValueTypeSupported(FieldType fieldType, ValueType<?> valueType) {
    if (valueType == null) {
      throw new IllegalArgumentException("valueType must not be null.");
    }

    // A field type without value types supports nothing.
    if (fieldType == null || fieldType.valueTypes == null || fieldType.valueTypes.length == 0) {
      return false;
    }

    // check fieldType supports the demanded value type
    for (ValueType<?> vT : fieldType.valueTypes) {
      // Compares with ValueType.equals, i.e. by the constant's runtime class.
      if (vT.equals(valueType)) {
        return true;
      }
    }

    return false;
  }

  public SeekableInputStream getValueAsStream() {
    // An inline or in-memory value is wrapped from value as byte[], so this path needs byte
    // storage such as SBYTE, UNDEFINED or UNKNOWN.
    if (this.dataPointer <= 0) {
      return new MemoryInputStream((byte[]) this.value);
    } else {
      // External values are exposed as a view of count times size bytes starting at dataPointer,
      // without loading them; 10 UNDEFINED bytes at offset 2048 give a 10-byte view from 2048.
      return new SubfileSeekableInputStream(this.stream, this.dataPointer, this.count * this.type.size);
    }
  }

  /**
   * Loads an external value once; later calls return at the null check.
   */
  private void assertValueLoaded() {
    if (null != this.value) {
      return;
    }
    if (this.dataPointer > 0 && this.stream != null) {
      // Locking the stream keeps other fields that share it from moving its position between this
      // seek and read.
      synchronized (this.stream) {
        try {
          // The caller's position is restored afterwards, so a caller that is reading the stream
          // in sequence keeps its place.
          long current = this.stream.getStreamPosition();
          try {
            // for lazy loading we have to set the position explicitly
            this.stream.seek(this.dataPointer);
            // Probing the area's last byte first makes a truncated file fail before arrays sized
            // by count are allocated.
            ensureDataAvailable(this.stream, this.dataPointer);
            readValue(this.stream);
          } finally {
            // set stream back to previous position as before the access
            this.stream.seek(current);
          }
        } catch (Exception e) {
          // Any failure, including one from the end-of-area probe, is rethrown unchecked with the
          // tag attached.
          throw new JadiceRuntimeException(IFDLogMessages.LAZY_LOADING_FAILED, e, tag);
        }
      }
    } else {
      // A null value without a positive pointer and a stream cannot be loaded.
      throw new IllegalStateException("Value is null, but dataAreaOffset and/or stream are invalid");
    }
  }

  /**
   * Writes only the external data area; values of four bytes or less were written by writeEntry.
   */
  void writeData(IFD targetIFD, ImageOutputStream ios) throws IOException {
    assertValueLoaded();
    // A handler writes the data only for fields built in memory; fields read from a stream use the
    // default path even when their tag has a handler.
    if (null != tag.getHandler() && getStream() == null) {
      int length = tag.getHandler().writeData(this, targetIFD, ios);
      // A handler length that differs from count is kept in dataWritten, and -1 means unchanged.
      // writeData must therefore run before writeEntry for the entry to carry that count.
      if (length != -1 && length != this.count) {
        this.dataWritten = length;
      }
    } else {
      // Values of four bytes or less sit in the entry itself, so there is no data area to write.
      if (getLength() <= 4) {
        return;
      }
      writeDataDefault(ios);
    }
  }

  /**
   * @return the type
   */
  public FieldType getType() {
    return this.type;
  }

  /**
   * Return the stream that is used internally to laziliy load the Field value
   * from, or null.
   * 
   * @return stream
   */
  public SeekableInputStream getStream() {
    return stream;
  }

}
