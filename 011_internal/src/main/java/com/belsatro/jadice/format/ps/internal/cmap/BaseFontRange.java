/*
 * Maps each code between the low and high source codes to a base font code in one of three ways: a
 * name destination gives the same name for every code, an array destination picks the element at
 * the code's offset, and a hex destination adds that offset to the last byte of the stored bytes.
 * The constructors reject null or empty destinations, and a lookup that finds no destination
 * yields BaseFontCode.NOTDEF_BASEFONTCODE.
 */
package com.belsatro.jadice.format.ps.internal.cmap;

import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSArrayObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;
import com.belsatro.jadice.format.ps.internal.objects.PSStringObject;

/**
 * A base font range maps source codes to a base font code, which holds values used for
 * character decoding.
 */
public class BaseFontRange extends MappingRange
{

  public static enum Type
  {
    ARRAY, HEX, NAME, NONE
  }

  /**
   * The default value if base font range destination value mappings are missing.
   */
  public static final byte[] DEFAULT_NOTDEF_TOUNICODE = new byte[]
  { (byte) 0xff, (byte) 0xfe };

  /**
   * Chooses how value is read in getDestinationForCode: a PSArrayObject for ARRAY, the raw byte[]
   * for HEX, a PSStringObject for NAME.
   */
  private BaseFontRange.Type type;
  private Object value;


  protected BaseFontRange()
  {
    type = BaseFontRange.Type.NONE;
  }


  public BaseFontRange(byte[] lowCode, byte[] highCode, PSArrayObject destinations)
  {
    // -1 is passed as the inherited destination value because base font ranges keep their
    // destination in value instead.
    super(lowCode, highCode, -1L);
    if (destinations == null || destinations.length() == 0)
      throw new PostscriptException(PostscriptException.Type.RANGECHECK,
          "base font range cannot contain a null or empty destination array");
    value = destinations;
    type = BaseFontRange.Type.ARRAY;
  }


  public BaseFontRange(byte[] lowCode, byte[] highCode, PSStringObject destinationName)
  {
    super(lowCode, highCode, -1L);
    if (destinationName == null)
      throw new PostscriptException(PostscriptException.Type.RANGECHECK,
          "base font range cannot contain a null destination name");
    // Hex strings are kept as raw bytes so a lookup can add the code offset to their last byte.
    if (destinationName.isHex())
    {
      value = destinationName.getData();
      type = BaseFontRange.Type.HEX;
    }
    else
    {
      value = destinationName;
      type = BaseFontRange.Type.NAME;
    }
  }


  public BaseFontCode getDestinationForCode(byte[] code)
  {
    return getDestinationForCode(code, 0, code.length);
  }


  public BaseFontCode getDestinationForCode(byte[] code, int offset, int length)
  {
    BaseFontCode destination = null;
    if (matchesRange(code, offset, length))
    {
      if (type == BaseFontRange.Type.NAME)
      {
        destination = new BaseFontCode((PSStringObject) value);
      }
      else
      {
        // The offset uses only the last bytes: with low code <20 00> and code <20 05>, offsetIndex
        // is 5.
        int offsetIndex = unsignedByteToInt(code[offset + length - 1])
            - unsignedByteToInt(srcCodeLow[srcCodeLow.length - 1]);

        if (type == BaseFontRange.Type.ARRAY)
        {
          // The offset selects the array element directly, so element 5 serves code <20 05>.
          PSObject obj = ((PSArrayObject) value).getObject(offsetIndex);
          if (obj == null)
          {
            throw new PostscriptException(PostscriptException.Type.RANGECHECK,
                "base font range contains a null destination for given lookup code");
          }
          else if (obj instanceof PSStringObject)
          {
            // Hex strings in the array become byte codes, and other strings become name codes.
            PSStringObject psString = (PSStringObject) obj;
            destination = psString.isHex() ? new BaseFontCode(psString.getData()) : new BaseFontCode(
                psString);
          }
          else
          {
            throw new PostscriptException(PostscriptException.Type.TYPECHECK,
                "base font range contains a an invalid or unsupported destination type for given lookup code: "
                    + obj.getClass().getName());
          }
        }
        else
        {
          // byte array (TYPE.HEX)
          byte[] baseFontDestination = (byte[]) value;

          // simple add the offset to the last byte - everything else must be equal
          byte[] resultDestination = new byte[baseFontDestination.length];
          // The stored bytes are copied so that every lookup starts from the unchanged
          // destination.
          System.arraycopy(baseFontDestination, 0, resultDestination, 0,
              baseFontDestination.length);
          int lastByte = unsignedByteToInt(baseFontDestination[baseFontDestination.length - 1]);
          // The sum must fit in one byte: destination <00 FE> with offset 5 gives 0x103 and a
          // RANGECHECK, while <00 41> with offset 5 gives <00 46>.
          if (lastByte + offsetIndex > 0xff)
            throw new PostscriptException(PostscriptException.Type.RANGECHECK,
                "base font destination exceeds range");
          resultDestination[resultDestination.length - 1] = (byte) (lastByte + offsetIndex);

          destination = new BaseFontCode(resultDestination);
        }
      }
    }

    // A code outside the range reaches this point with no destination and gets the notdef code.
    if (destination == null)
      destination = BaseFontCode.NOTDEF_BASEFONTCODE;

    return destination;
  }
}
