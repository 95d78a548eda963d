package com.belsatro.jadice.format.ps.internal.objects;

import com.belsatro.jadice.format.ps.internal.AbstractPostscriptBasedLexer;
import com.belsatro.jadice.format.ps.internal.DefaultPostscriptLexer;
import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.TokenPSObject;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;

import java.io.UnsupportedEncodingException;

/**
 * Encapsulates a postscript string, backed by a byte array with an offset and a length.
 */
public class PSStringObject extends PSObject implements Comparable<PSObject>
{
  /**
   * type names of postscript types for typeName() operator.
   */
  public static final PSStringObject NOSTRINGVAL = PSUtils.getPSStringFromString("--nostringval--"),
      ARRAYTYPE = PSUtils.getPSStringFromString("arraytype"),
      PACKEDARRAYTYPE = PSUtils.getPSStringFromString("packedarraytype"),
      BOOLTYPE = PSUtils.getPSStringFromString("booleantype"),
      DICTTYPE = PSUtils.getPSStringFromString("dicttype"),
      FILETYPE = PSUtils.getPSStringFromString("filetype"),
      INTEGERTYPE = PSUtils.getPSStringFromString("integertype"),
      MARKTYPE = PSUtils.getPSStringFromString("marktype"),
      REALTYPE = PSUtils.getPSStringFromString("realtype"),
      STRINGTYPE = PSUtils.getPSStringFromString("stringtype"),
      OPERATORTYPE = PSUtils.getPSStringFromString("operatortype"),
      NULLTYPE = PSUtils.getPSStringFromString("nulltype"),
      FONTID = PSUtils.getPSStringFromString("fontidtype"),
      NAMETYPE = PSUtils.getPSStringFromString("nametype");

  /**
   * the data of the string
   */
  private byte data[];

  /**
   * the number of valid entries
   */
  private int length;

  /**
   * the offset of this string object within the data array.
   */
  private int offset;

  /**
   * caches the hashcode or zero
   */
  private int hash;

  private boolean isHex = false;

  // sundry constructors

  protected PSStringObject()
  {
  }

  /**
   * Creates a string backed by the given bytes.
   */
  public PSStringObject(final byte _data[])
  {
    this(_data, false);
  }

  public PSStringObject(final byte _data[], boolean hex)
  {
    type = TYPE_STRING;
    // This rejects null with a message before setData reads _data.length.
    if (_data == null)
    {
      throw new NullPointerException("a string may not be initalized with null");
    }
    setData(_data);
    this.isHex = hex;
  }

  public PSStringObject(final PSStringObject str, final int beginIndex, final int length)
  {
    type = TYPE_STRING;
    // The backing array is shared and not copied, so writes through either object show in both;
    // beginIndex and length are not checked against str.
    this.data = str.data;
    this.offset = beginIndex + str.offset;
    this.length = length;
  }

  /**
   * The buffer is zero-filled, and its length equals its capacity.
   */
  public PSStringObject(final int length)
  {
    type = TYPE_STRING;
    this.data = new byte[length];
    this.offset = 0;
    this.length = length;
  }

  /**
   * sets the content of the object to the given data
   * 
   * @param _data
   */
  protected void setData(final byte _data[])
  {
    this.data = _data;
    this.offset = 0;
    this.length = _data.length;
    this.hash = 0;
  }

  /**
   * sets the content of the object to the given data
   * 
   * @param data
   */
  public void setData(final byte data[], final int offset, final int length)
  {
    this.data = data;
    this.offset = offset;
    this.length = length;
    this.hash = 0;
  }

  /**
   * determines the value of the object at the given index. The return value is an unsigned int value between 0 an 255.
   * 
   * @param index
   */
  public int getValueAt(final int index)
  {
    if (index < 0 || index >= length)
    {
      throw new PostscriptException(PostscriptException.Type.RANGECHECK);
    }
    // Indices are relative to offset, and the 0xff mask turns a signed byte such as -1 into 255.
    return 0xff & data[index + offset];
  }

  /**
   * Sets an entity of the object to the given integer.
   * 
   * @param index
   * @param value
   */
  public void setValueAt(final int index, final int value)
  {
    // check array bounds
    if (index < 0 || index >= length)
    {
      // Unlike getValueAt, a bad index here raises a Java exception rather than a RANGECHECK
      // PostscriptException.
      throw new StringIndexOutOfBoundsException(index);
    }

    data[index + offset] = (byte) value;
    hash = 0;
    if (this.length <= index)
    {
      this.length = index + 1;
    }
  }

  /**
   * Copies the given values into the string, starting at the given index.
   */
  public void setValuesAt(final int index, final byte values[])
  {
    // There is no bounds check of its own; arraycopy throws IndexOutOfBoundsException if values
    // would run past the backing array.
    System.arraycopy(values, 0, this.data, index + offset, values.length);
    hash = 0;
    if (index + values.length > this.length)
    {
      this.length = index + values.length;
    }
  }

  public byte[] getBytes()
  {
    // This returns a fresh copy of only the offset/length window.
    final byte[] bytes = new byte[length()];
    for (int i = 0; i < this.length(); i++)
    {
      bytes[i] = (byte) this.getValueAt(i);
    }
    return bytes;
  }

  public byte[] getData()
  {
    // This returns the whole backing array, including bytes outside this string's window.
    return data;
  }

  public int length()
  {
    return length;
  }

  @Override
  public int maxLength()
  {
    // For a substring this counts the whole shared array, not just the bytes after offset.
    return data.length;
  }

  @Override
  public void execute(final IPostscriptInterpreter i) throws PostscriptException
  {
    // first, check, if it's a literal => then push it to the operand stack
    if (isLiteral())
    {
      i.operandStackPush(this);
    }
    else
    { // second, check, if the string is a procedure
      // An executable string is first looked up as an operator name; it is tokenized only when the
      // lookup returns null.
      final PSObject operator = i.getOperator(this);
      if (operator != null)
      { // procedure found
        i.execute(operator);
      }
      else
      { // no procedure found

        // last, tokenize the string
        final AbstractPostscriptBasedLexer lex = new DefaultPostscriptLexer(this.getBytes());
        TokenPSObject token;
        while ((token = lex.getNextTokenPSObject()) != null)
        {
          if (token.isLiteral())
          {
            i.operandStackPush(token.getObj());
          }
          else
          {
            // Executable tokens are cast to PSStringObject and run through the interpreter again.
            i.executeString((PSStringObject) token.getObj());
          }
        }
      }
    }
  }

  /**
   * returns the index of the given substring
   */
  public int indexOf(final PSStringObject substring)
  {
    // The search always starts at index 0 of this string's window.
    return indexOf(this.data, this.offset, this.length, substring.data, substring.offset, substring.length, 0);
  }

  private int indexOf(final byte[] source, final int sourceOffset, final int sourceCount,
      final byte[] target, final int targetOffset, final int targetCount,
      int fromIndex)
  {
    if (fromIndex >= sourceCount)
    {
      // Past the end, an empty target still matches at sourceCount; anything else fails.
      return (targetCount == 0 ? sourceCount : -1);
    }
    if (fromIndex < 0)
    {
      fromIndex = 0;
    }
    if (targetCount == 0)
    {
      return fromIndex;
    }

    final int firstChar = target[targetOffset];
    // max is the last absolute start position at which the target still fits. Example: offset 0,
    // source "abcab", target "ab" gives max 3.
    final int max = sourceOffset + (sourceCount - targetCount);

    for (int i = sourceOffset + fromIndex; i <= max; i++)
    {
      /* Look for first character. */
      if (source[i] != firstChar)
      {
        while (++i <= max && source[i] != firstChar)
        {
          ;
        }
      }

      /* Found first character, now look at the rest of the target */
      if (i <= max)
      {
        int j = i + 1;
        final int end = j + targetCount - 1;
        for (int k = targetOffset + 1; j < end && source[j] == target[k]; j++, k++)
        {
          ;
        }

        if (j == end)
        {
          /* Found whole string. */
          return i - sourceOffset;
        }
      }
    }
    return -1;
  }

  @Override
  public boolean equals(final PSObject obj)
  {
    // A name is compared with a string by its bytes, like a string.
    if (obj != null && (obj instanceof PSStringObject || obj instanceof PSNameObject))
    {
      final byte[] comparedData = ((PSStringObject) obj).getBytes();
      // Different lengths never match, so the byte loop below only runs on equal lengths.
      if (length != comparedData.length)
      {
        return false;
      }
      for (int i = 0; i < comparedData.length; i++)
      {
        if (data[i + offset] != comparedData[i])
        {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  @Override
  public int compareTo(final PSObject obj)
  {
    if (obj instanceof PSStringObject)
    {
      final PSStringObject psstr = (PSStringObject) obj;
      // getValueAt compares bytes unsigned, so 0x80 sorts after 0x7f, and a prefix sorts first:
      // "ab" comes before "abc".
      final int max = Math.min(psstr.length(), this.length());

      // get char by char from both strings and compare them
      for (int i = 0; i < max; i++)
      {
        final int c1 = this.getValueAt(i);
        final int c2 = psstr.getValueAt(i);
        if (c1 > c2)
        {
          return 1;
        }
        else if (c1 < c2)
        {
          return -1;
        }
      }
      // the first max chars were equal, so check the lengths of both strings
      if (this.length() > psstr.length())
      {
        return 1;
      }
      else if (this.length() < psstr.length())
      {
        return -1;
      }
      else
      {
        // totally equal.
        return 0;
      }
    }
    else
    // the other object is not a string so there is a typecheck error
    {
      // Comparing with any non-string operand raises TYPECHECK.
      throw new PostscriptException(PostscriptException.Type.TYPECHECK, "string expected");
    }
  }

  @Override
  public String toString()
  {
    try
    {
      // The window is decoded as UTF-8, and malformed byte sequences become replacement
      // characters.
      return new String(data, offset, length, "UTF-8");
    }
    catch (final UnsupportedEncodingException e)
    {
      throw new RuntimeException("Encoding not supported.", e);
    }
  }

  /**
   * Computes the hashcode corresponding to the exakt value and length of the string.
   */
  @Override
  public int hashCode()
  {
    int h = hash;
    // Zero means "not yet computed", so a string whose hash really is 0, such as an empty one, is
    // rehashed on each call.
    if (h == 0)
    {
      h = 0;
      final byte[] val = getBytes();
      final int stop = length();

      for (int i = 0; i < stop; i++)
      {
        // Bytes are used unsigned. Example: "ab" gives 31 * 97 + 98 = 3105.
        h = 31 * h + (val[i] & 0xff);
      }
      hash = h;
    }
    return h;
  }

  @Override
  public PSStringObject textRepesentation()
  {
    // This returns the object itself, not a copy, so changes to it show through.
    return this;
  }

  @Override
  public PSStringObject syntacticRepresentation()
  {
    return PSUtils.getConcatString(new PSStringObject[]
    { new PSStringObject(new byte[]
    { 40 }), // (
        this,
        new PSStringObject(new byte[]
        { 41 }) // )
    });
  }

  @Override
  public PSStringObject typeName()
  {
    return STRINGTYPE;
  }

  public boolean isHex()
  {
    return isHex;
  }

  public void makeHex(boolean make)
  {
    this.isHex = make;
  }
}
