package com.belsatro.jadice.format.ps.internal.cmap;

import com.belsatro.jadice.format.ps.internal.objects.PSStringObject;
import com.belsatro.util.base.Strings;

import java.io.UnsupportedEncodingException;

/**
 * A base font code represents a value from the destination type of a
 * base font range. It is a possibly multi byte value which can be used
 * for lookup in the base font resource. It also contains a flag to identify
 * the used lookup method (either by code or by name).
 */
public class BaseFontCode
{

  /**
   * How a value is looked up in the base font resource: NAME holds a PSStringObject, CODE holds
   * raw bytes.
   */
  public static enum Type
  {
    NAME, CODE
  }

  /**
   * The default value if base font range destination value mappings are missing.
   */
  public static BaseFontCode NOTDEF_BASEFONTCODE = new BaseFontCode(
      BaseFontRange.DEFAULT_NOTDEF_TOUNICODE);

  /**
   * Set once by the constructor; it decides which of getName and getCode returns a non-null value.
   */
  private final BaseFontCode.Type type;
  private final Object value;


  public BaseFontCode(PSStringObject name)
  {
    this.type = BaseFontCode.Type.NAME;
    this.value = name;
  }


  /**
   * Hex string destinations and offset codes computed by BaseFontRange end up here as byte codes.
   */
  public BaseFontCode(byte[] code)
  {
    this.type = BaseFontCode.Type.CODE;
    this.value = code;
  }


  public BaseFontCode.Type getType()
  {
    return type;
  }


  public boolean isName()
  {
    return type == BaseFontCode.Type.NAME;
  }


  public boolean isCode()
  {
    return type == BaseFontCode.Type.CODE;
  }


  /**
   * Returns null for a code, so callers check isName first.
   */
  public PSStringObject getName()
  {
    return isName() ? (PSStringObject) value : null;
  }


  public byte[] getCode()
  {
    return isCode() ? (byte[]) value : null;
  }


  /**
   * Create String from byte array. If length is one use the single byte, else
   * always use big endian UTF-16.
   * 
   * If input is null null is returned too.
   */
  public static String createStringFromBytes(byte[] input)
  {
    if (input == null)
      return null;

    String result;

    // A single byte goes through the UTF-8 helper. Any other length, including zero, is read as
    // big endian UTF-16, so an empty array yields an empty string.
    if (input.length == 1)
    {
      result = Strings.utf8String(input);
    }
    else
    {
      try
      {
        result = new String(input, "UTF-16BE");
      }
      catch (UnsupportedEncodingException e)
      {
        // Should never be reached
        e.printStackTrace();
        result = null;
      }
    }

    return result;
  }
}
