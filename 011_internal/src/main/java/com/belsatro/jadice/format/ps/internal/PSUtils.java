package com.belsatro.jadice.format.ps.internal;

import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSArrayObject;
import com.belsatro.jadice.format.ps.internal.objects.PSBooleanObject;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSFileObject;
import com.belsatro.jadice.format.ps.internal.objects.PSIntegerObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNumberObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;
import com.belsatro.jadice.format.ps.internal.objects.PSRealObject;
import com.belsatro.jadice.format.ps.internal.objects.PSStringObject;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Static helpers that convert between Java values and PostScript objects; a wrong object type
 * raises a PostscriptException of type TYPECHECK.
 */
public class PSUtils {

  /**
   * Get a PSNumberObject from the given PSObject. If the Object is not a PSNumberObject raise
   * a PostscriptException with a Type.TYPECHECK.
   *
   * @return PSNumberObject
   */
  public static final PSNumberObject getNumber(PSObject obj) throws PostscriptException {
    // obj must not be null; a null argument fails with a NullPointerException before the type
    // check is made.
    if (!obj.isNumber()) {
      throw new PostscriptException(PostscriptException.Type.TYPECHECK, "number expected");
    }
    return (PSNumberObject) obj;
  }

  /**
   * Get a PSIntegerObject from the given PSObject. If the Object is not a PSIntegerObject raise
   * a PostscriptException with a Type.TYPECHECK.
   *
   * @return PSIntegerObject
   */
  public static final PSIntegerObject getInteger(PSObject obj) throws PostscriptException {
    if (!obj.isInteger()) {
      throw new PostscriptException(PostscriptException.Type.TYPECHECK, "integer expected");
    }
    return (PSIntegerObject) obj;
  }

  /**
   * Get a PSRealObject from the given PSObject. If the Object is not a PSRealObject raise
   * a PostscriptException with a Type.TYPECHECK.
   *
   * @return PSRealObject
   */
  public static final PSRealObject getReal(PSObject obj) throws PostscriptException {
    if (!obj.isReal()) {
      throw new PostscriptException(PostscriptException.Type.TYPECHECK, "real expected");
    }
    return (PSRealObject) obj;
  }

  /**
   * Get a PSFileObject from the given PSObject. If the Object is not a PSFileObject raise
   * a PostscriptException with a Type.TYPECHECK.
   *
   * @return PSFileObject
   */
  public static final PSFileObject getFile(PSObject obj) {
    // No throws clause is needed because PostscriptException is unchecked; on the other getters
    // the clause only documents it.
    if (obj.isFile())
      return (PSFileObject) obj;
    else
      throw new PostscriptException(PostscriptException.Type.TYPECHECK, "file expected");
  }

  /**
   * Get a PSBooleanObject from the given PSObject. If the Object is not a PSBooleanObject raise
   * a PostscriptException with a Type.TYPECHECK.
   *
   * @return PSBooleanObject
   */
  public static final PSBooleanObject getBoolean(PSObject obj) {
    if (obj.isBoolean())
      return (PSBooleanObject) obj;
    else
      throw new PostscriptException(PostscriptException.Type.TYPECHECK, "boolean expected");
  }

  /**
   * Get a PSArrayObject from the given PSObject. If the Object is not a PSArrayObject raise
   * a PostscriptException with a Type.TYPECHECK.
   *
   * @return PSArrayObject
   */
  public static final PSArrayObject getArray(PSObject obj) throws PostscriptException {
    if (!obj.isArray()) {
      throw new PostscriptException(PostscriptException.Type.TYPECHECK, "array expected");
    }
    return (PSArrayObject) obj;
  }

  /**
   * Get a PSDictionaryObject from the given PSObject. If the Object is not a PSDictionaryObject raise
   * a PostscriptException with a Type.TYPECHECK.
   *
   * @return PSDictionaryObject
   */
  public static final PSDictionaryObject getDictionary(PSObject obj) {
    if (obj.isDictionary())
      return (PSDictionaryObject) obj;
    else
      throw new PostscriptException(PostscriptException.Type.TYPECHECK, "dictionary expected");
  }

  /**
   * Get a PSNameObject from the given PSObject. If the Object is not a PSNameObject raise
   * a PostscriptException with a Type.TYPECHECK.
   *
   * @return PSNameObject
   */
  public static final PSNameObject getNameObject(PSObject obj) {
    if (obj.isName())
      return (PSNameObject) obj;
    else
      throw new PostscriptException(PostscriptException.Type.TYPECHECK, "name object expected");
  }

  /**
   * Get a PSStringObject from the given PSObject. If the Object is not a PSStringObject raise
   * a PostscriptException with a Type.TYPECHECK.
   *
   * @return PSStringObject
   */
  public static final PSStringObject getString(PSObject obj) {
    if (obj.isString())
      return (PSStringObject) obj;
    else
      throw new PostscriptException(PostscriptException.Type.TYPECHECK, "string expected");
  }

  /**
   * Create a PSNameObject from the values of the given String.
   *
   * @return PSNameObject
   */
  public static final PSNameObject getNameFromString(String value) {
    return new PSNameObject(PSUtils.getBytesFromString(value));
  }

  /**
   * Create a PSIntegerObject from the values of the given long.
   *
   * @return PSIntegerObject
   */
  public static final PSIntegerObject getIntegerFromLong(long value) {
    return new PSIntegerObject(value);
  }

  /**
   * Create a PSNameObject from the given  PSStringObject.
   *
   * @return PSNameObject
   */
  public static final PSNameObject getNameFromPSString(PSStringObject stringObject) {
    // A name object is returned as it is; any other string is wrapped in a new name built from its
    // data.
    if (stringObject.isName())
      return (PSNameObject) stringObject;
    else
      return new PSNameObject(stringObject.getData());
  }

  /**
   * Create a PSStringObject from the values of the given String.
   *
   * @return PSStringObject
   */
  public static final PSStringObject getPSStringFromString(String stringObject) {
    return new PSStringObject(PSUtils.getBytesFromString(stringObject));
  }

  /**
   * Concatenates all given Strings into a new PSStringObject. The resulting
   * String will be as long as the added Strings. If all Strings concatenated exceed the
   * maxLength of the resulting String, then the added String will be cut.
   *
   * @param concatStrings the byte-array-objects containing the strings to add to the resulting String.
   * @return the string-object made of the provided bytes.
   */
  public static final PSStringObject getConcatString(PSStringObject[] concatStrings) {

    // The target length is the sum of all input lengths: strings of 3 and 5 bytes give 8. An empty
    // array gives a zero-length string.
    int len = 0;
    for (int i = 0; i < concatStrings.length; i++) {
      len += concatStrings[i].length();
    }

    // The target string is sized to the total length of the given strings.
    PSStringObject newString = new PSStringObject(len);

    int pos = 0;
    for (int i = 0; i < concatStrings.length; i++) {
      byte[] stringBytes = concatStrings[i].getBytes();
      if (pos + stringBytes.length > newString.maxLength()) {
        byte[] cuttedBytes = new byte[newString.maxLength() - (pos + stringBytes.length)];
        System.arraycopy(stringBytes, 0, cuttedBytes, 0, cuttedBytes.length);
        stringBytes = cuttedBytes;
      }
      // Empty inputs write nothing and leave pos unchanged.
      if (stringBytes.length > 0) {
        newString.setValuesAt(pos, stringBytes);
        pos += stringBytes.length;
      }
    }

    return newString;
  }

  private static final byte[] getBytesFromString(String value) {
    try {
      // Latin-1 gives one byte per char, and chars above U+00FF become '?'. The charset is
      // required on every JVM, so the null return is not reached in practice.
      return value.getBytes("ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      return null;
    }
  }

  /**
   * Create a PSStringObject from Hexadecimal values.
   * Each two characters will be packed into one byte. A trailing odd character
   * is treated as if followed by a zero.
   */
  public static final PSStringObject getPSStringFromHexData(byte[] bytes) {
    // Rounds up so an odd digit count still gets a byte: 5 hex digits give 2 + 1 = 3 bytes, 0
    // digits give an empty string.
    int length = (bytes.length / 2) + (bytes.length % 2);

    byte[] data = new byte[length];
    for (int i = 0; i < (bytes.length / 2); i++) {
      byte first = (byte) getByteFromHexCharacter(bytes[i * 2]);
      byte second = (byte) getByteFromHexCharacter(bytes[(i * 2) + 1]);

      // Two hex digits form one byte, high nibble first: "4" and "1" give 4 << 4 | 1 = 0x41.
      data[i] = (byte) ((first << 4) | second);
    }
    if (bytes.length % 2 == 1) {
      byte last = (byte) getByteFromHexCharacter(bytes[bytes.length - 1]);
      // A trailing odd digit becomes the high nibble of a final byte with a zero low nibble: "A"
      // gives 0xA0.
      data[data.length - 1] = (byte) (last << 4);
    }
    return new PSStringObject(data, true);
  }

  /**
   * Maps one ASCII hex digit, upper or lower case, to 0..15; for example 'c' gives 12. Any other
   * byte, whitespace included, raises SYNTAXERROR, so callers must pass only hex digits.
   */
  public static final int getByteFromHexCharacter(byte hexCharacter) {

    if (hexCharacter >= 'A' && hexCharacter <= 'F') {
      return 10 + ((hexCharacter & 0xFF) - 'A');
    }
    if (hexCharacter >= 'a' && hexCharacter <= 'f') {
      return 10 + ((hexCharacter & 0xFF) - 'a');
    }
    if (hexCharacter >= '0' && hexCharacter <= '9') {
      return (hexCharacter & 0xFF) - '0';
    }

    throw new PostscriptException(PostscriptException.Type.SYNTAXERROR, "illegal character in hex string" + (char) hexCharacter);
  }

  /**
   * The array is sized to the list and filled in list order, then marked executable so that it
   * acts as a procedure.
   */
  public static PSArrayObject getExecutableArrayFromList(List<PSObject> endList) {
    int size = endList.size();
    PSArrayObject block = new PSArrayObject(size);
    for (int i = 0; i < size; i++) {
      block.add(endList.get(i));
    }
    block.makeExecutable();
    return block;
  }

}
