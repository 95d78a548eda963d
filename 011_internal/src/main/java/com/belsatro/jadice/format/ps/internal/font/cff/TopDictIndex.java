/*
 * Parses the Top DICT entries of a compact font: each processData call decodes one dictionary's
 * bytes into a TopDict, a map from operator name to its operand numbers, stored at the given slot
 * of an array sized by getCount. Operand bytes are decoded through CFFUtils and collected on a
 * stack until an operator byte arrives, which names the key and takes all pending operands.
 * TopDict's typed getters then read those arrays, fall back to defaults and resolve string IDs
 * through the shared StringIndex. processData or processZeroSize must run before getDictionary,
 * dumpDictionary or toString touch the array.
 */
package com.belsatro.jadice.format.ps.internal.font.cff;

import com.belsatro.jadice.document.io.ByteUtils;
import com.belsatro.jadice.format.ps.internal.font.cff.Type2CharStringParser.DecRes;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class TopDictIndex extends AbstractIndex {
  private static final Logger log = LoggerFactory.getLogger(TopDictIndex.class);

  public static final String KEY_VERSION = "version";

  public static final String KEY_NOTICE = "Notice";

  public static final String KEY_COPYRIGHT = "Copyright";

  public static final String KEY_FULLNAME = "FullName";

  public static final String KEY_FAMILYNAME = "FamilyName";

  public static final String KEY_WEIGHT = "Weight";

  public static final String KEY_IS_FIXED_PITCH = "isFixedPitch";

  public static final String KEY_ITALICANGLE = "ItalicAngle";

  public static final String KEY_UNDERLINE_POSITION = "UnderlinePosition";

  public static final String KEY_UNDERLINE_THICKNESS = "UnderlineThickness";

  public static final String KEY_PAINT_TYPE = "PaintType";

  public static final String KEY_CHARSTRING_TYPE = "CharstringType";

  public static final String KEY_FONT_MATRIX = "FontMatrix";

  public static final String KEY_UNIQUE_ID = "UniqueID";

  public static final String KEY_FONT_BBOX = "FontBBox";

  public static final String KEY_STROKE_WIDTH = "StrokeWidth";

  public static final String KEY_XUID = "XUID";

  public static final String KEY_CHARSET = "Charset";

  public static final String KEY_ENCODING = "Encoding";

  public static final String KEY_CHAR_STRINGS = "CharStrings";

  public static final String KEY_PRIVATE = "Private";

  public static final String KEY_SYNTHETIC_BASE = "SyntheticBase";

  public static final String KEY_POST_SCRIPT = "PostScript";

  public static final String KEY_BASE_FONT_NAME = "BaseFontName";

  public static final String KEY_BASE_FONT_BLEND = "BaseFontBlend";

  // Keys to support CID font format

  public static final String KEY_CID_ROS = "ROS";

  public static final String KEY_CID_FONT_VERSION = "CIDFontVersion";

  public static final String KEY_CID_FONT_REVISION = "CIDFontRevision";

  public static final String KEY_CID_FONT_TYPE = "CIDFontType";

  public static final String KEY_CID_COUNT = "CIDCount";

  public static final String KEY_CID_UIDBase = "UIDBase";

  public static final String KEY_CID_FDARRAY = "FDArray";

  public static final String KEY_CID_FDSELECT = "FDSelect";

  public static final String KEY_CID_FONT_NAME = "CIDFontName";

  /**
   * Value getCharstringType falls back to when the dictionary holds no CharstringType entry.
   */
  public static final Integer DEFVAL_CHARSTRING_TYPE = new Integer(2);

  /**
   * One dictionary per index entry; stays null until processData allocates it with getCount slots
   * or processZeroSize sets it to an empty array.
   */
  private TopDict[] dicts;

  /**
   * Shared with every TopDict so the SID getters can turn a string ID into text.
   */
  private final StringIndex stringIndex;

  /**
   * <p>
   * This Map-Implementation represents a single top dictionary.
   * </p>
   * <p>
   * Even though this implementation allows mutation like a Map, please NOTE that it is intended to
   * be used as a read-only Map.
   * </p>
   */
  public final class TopDict implements Map<String, Number[]> {
    /**
     * A value is null when its operator came with no operands, otherwise an array with one element
     * per operand in the order they appeared, Integer for integer and Double for real operands.
     */
    private final Map<String, Number[]> map = new HashMap<String, Number[]>();

    /**
     * Only the enclosing index creates dictionaries, which is what gives each one access to
     * stringIndex.
     */
    private TopDict() {
    }

    /**
     * @return 2 if no such operand is found.
     */
    public int getCharstringType() {
      return getFirstIntOrDefault(KEY_CHARSTRING_TYPE, DEFVAL_CHARSTRING_TYPE.intValue());
    }

    /**
     * The entry must be present: getFirstLong returns null otherwise, and unboxing it throws a
     * NullPointerException.
     */
    public long getCharStrings() {
      return getFirstLong(KEY_CHAR_STRINGS).longValue();
    }

    /**
     * Returns 0 when the entry is absent or stored without operands, else the first operand.
     */
    public long getCharset() {
      final Long val = getFirstLong(KEY_CHARSET);

      return val != null
             ? val.longValue()
             : 0;
    }

    public long getEncoding() {
      final Long val = getFirstLong(KEY_ENCODING);

      return val != null
             ? val.longValue()
             : 0;
    }

    /**
     * Returns operand 0 (read as offset) followed by operand 1 (read as size), or null when the
     * entry is absent or stored without operands; the entry needs at least two operands, since
     * index 1 is read directly.
     */
    public long[] getPrivate() {
      final Long size = getLong(KEY_PRIVATE, 1 /*size*/);
      final Long offset = getLong(KEY_PRIVATE, 0 /*offset*/);

      if (size != null && offset != null) {
        return new long[] { offset.longValue(), size.longValue() };
      } else {
        return null;
      }
    }

    /**
     * The Map methods below delegate straight to the backing map, so put can still replace entries
     * after parsing; an array put this way may be empty, which getFloat and getBoolean check for
     * while getFirstIntOrDefault and getLong read values[0] directly.
     */
    public void clear() {
      map.clear();
    }

    public boolean containsKey(final Object key) {
      return map.containsKey(key);
    }

    public boolean containsValue(final Object value) {
      return map.containsValue(value);
    }

    public Set<Entry<String, Number[]>> entrySet() {
      return map.entrySet();
    }

    public Number[] get(final Object key) {
      return map.get(key);
    }

    public boolean isEmpty() {
      return map.isEmpty();
    }

    public Set<String> keySet() {
      return map.keySet();
    }

    public Number[] put(final String key, final Number[] value) {
      return map.put(key, value);
    }

    public void putAll(final Map<? extends String, ? extends Number[]> t) {
      map.putAll(t);
    }

    public Number[] remove(final Object key) {
      return map.remove(key);
    }

    public int size() {
      return map.size();
    }

    public Collection<Number[]> values() {
      return map.values();
    }

    /**
     * Reads only the first operand, truncated by intValue, so a stored Double 2.7 yields 2; an
     * absent key or a key mapped to null yields def.
     */
    private int getFirstIntOrDefault(final String key, final int def) {
      final Number[] values = get(key);
      if (values != null) {
        return values[0].intValue();
      } else {
        return def;
      }
    }

    private Long getFirstLong(final String key) {
      return getLong(key, 0);
    }

    /**
     * Returns null for an absent key or a null array; the index must lie within the array, so
     * index 1 needs two operands.
     */
    private Long getLong(final String key, final int index) {
      final Number[] values = get(key);
      if (values != null) {
        return new Long(values[index].longValue());
      } else {
        return null;
      }
    }

    public String getWeight() {
      return getSID(KEY_WEIGHT, "unknown");
    }

    /**
     * Uses -1 as the missing marker: an absent entry or a negative first operand returns def,
     * while a non-negative operand such as 391 is passed on as stringIndex.getString(391).
     */
    private String getSID(final String key, final String def) {
      final int val = getFirstIntOrDefault(key, -1);

      if (val >= 0) {
        return stringIndex.getString(val);
      } else {
        return def;
      }
    }

    public float getItalicAngle() {
      return getFloat(KEY_ITALICANGLE, 0);
    }

    private float getFloat(final String key, final float def) {
      final Number[] numbers = get(key);

      if (null != numbers && numbers.length > 0) {
        return numbers[0].floatValue();
      }

      return def;
    }

    public boolean isFixedPitch() {
      return getBoolean(KEY_IS_FIXED_PITCH, false);
    }

    /**
     * Any non-zero first operand counts as true, so 1 and -1 give true; intValue truncation makes
     * 0.5 give false.
     */
    private boolean getBoolean(final String key, final boolean def) {
      final Number[] numbers = get(key);
      if (null != numbers && numbers.length > 0) {
        return numbers[0].intValue() != 0;
      }
      return def;
    }

    public String getFamilyName() {
      return getSID(KEY_FAMILYNAME, "unknown");
    }

    public String getPostScript() {
      return getSID(KEY_POST_SCRIPT, "unknown");
    }

    public String getFullName() {
      return getSID(KEY_FULLNAME, "unknown");
    }
  }

  public TopDictIndex(final StringIndex stringIndex) {
    this.stringIndex = stringIndex;
  }

  /**
   * Throws NullPointerException before any dictionary is processed and
   * ArrayIndexOutOfBoundsException outside 0 to getCount()-1; a slot not yet filled by processData
   * yields null.
   */
  public TopDict getDictionary(final int index) {
    return dicts[index];
  }

  void processData(final int index, final byte[] data) throws IOException {
    // Allocated lazily on the first call, so every later index must fit the count known at that
    // time.
    if (dicts == null) {
      dicts = new TopDict[getCount()];
    }

    final TopDict dictionary = new TopDict();
    dicts[index] = dictionary;

    final Stack<DecRes> operands = new Stack<DecRes>();

    for (int i = 0; i < data.length; i++) {
      // Converted to unsigned so bytes 128 to 255 compare as positive values in the checks and
      // switch below.
      int val = ByteUtils.signedByteToUnsignedInt(data[i]);

      String key = null;
      // Each operator closes an entry: it picks the key, takes every operand gathered since the
      // previous operator, and then the stack is emptied.
      if (CFFUtils.isOperator(val)) {
        switch (val) {
          case 0:
            key = KEY_VERSION;
            break;
          case 1:
            key = KEY_NOTICE;
            break;
          case 2:
            key = KEY_FULLNAME;
            break;
          case 3:
            key = KEY_FAMILYNAME;
            break;
          case 4:
            key = KEY_WEIGHT;
            break;
          case 5:
            key = KEY_FONT_BBOX;
            break;
          // Escape byte: the operator spans two bytes, so i advances to the second byte, which
          // selects the key; the escape therefore must not be the last byte of data.
          case 12:
            i++;
            val = ByteUtils.signedByteToUnsignedInt(data[i]);

            switch (val) {
              case 0:
                key = KEY_COPYRIGHT;
                break;
              case 1:
                key = KEY_IS_FIXED_PITCH;
                break;
              case 2:
                key = KEY_ITALICANGLE;
                break;
              case 3:
                key = KEY_UNDERLINE_POSITION;
                break;
              case 4:
                key = KEY_UNDERLINE_THICKNESS;
                break;
              case 5:
                key = KEY_PAINT_TYPE;
                break;
              case 6:
                key = KEY_CHARSTRING_TYPE;
                break;
              case 7:
                key = KEY_FONT_MATRIX;
                break;
              case 8:
                key = KEY_STROKE_WIDTH;
                break;
              case 20:
                key = KEY_SYNTHETIC_BASE;
                break;
              case 21:
                key = KEY_POST_SCRIPT;
                break;
              // Keys to support CID font format

              case 30:
                key = KEY_CID_ROS;
                break;
              case 31:
                key = KEY_CID_FONT_VERSION;
                break;
              case 32:
                key = KEY_CID_FONT_REVISION;
                break;
              case 33:
                key = KEY_CID_FONT_TYPE;
                break;
              case 34:
                key = KEY_CID_COUNT;
                break;
              case 35:
                key = KEY_CID_UIDBase;
                break;
              case 36:
                key = KEY_CID_FDARRAY;
                break;
              case 37:
                key = KEY_CID_FDSELECT;
                break;
              case 38:
                key = KEY_CID_FONT_NAME;
                break;

              // Key stays null here, so nothing is stored for this operator.
              default:
                if (log.isInfoEnabled()) {
                  log.info("unknown subkey in compact font: " + Integer.toHexString(data[i]));
                }

                // the operands of an unknown operator are discarded
                operands.clear();
            }

            break;
          case 13:
            key = KEY_UNIQUE_ID;
            break;
          case 14:
            key = KEY_XUID;
            break;
          case 15:
            key = KEY_CHARSET;
            break;
          case 16:
            key = KEY_ENCODING;
            break;
          case 17:
            key = KEY_CHAR_STRINGS;
            break;
          case 18:
            key = KEY_PRIVATE;
            break;
          // An unknown single-byte operator aborts the whole parse, unlike an unknown escaped one.
          default:
            throw new RuntimeException("unhandled key in CFF");
        }

        if (key != null) {
          Number[] operandNumbers = null;

          // With no pending operands operandNumbers stays null, so the key is stored mapped to
          // null, which the getters treat like an absent key.
          if (operands.size() > 0) {
            // Stack's toArray lists elements bottom to top, so index 0 is the operand that came
            // first in the data.
            final DecRes[] opRes = operands.toArray(new DecRes[operands.size()]);

            operandNumbers = new Number[opRes.length];

            for (int j = 0; j < opRes.length; j++) {
              switch (opRes[j].getType()) {
                case INT:
                  operandNumbers[j] = new Integer(opRes[j].getIntVal());
                  break;
                case REAL:
                  operandNumbers[j] = new Double(opRes[j].getRealVal());
                  break;
                // Any other type leaves a null element at that position.
                default:
                  // no action
                  break;
              }
            }
          }

          dictionary.put(key, operandNumbers);
        }

        // Clearing here keeps operands from carrying over into the next operator's entry.
        operands.clear();
      } else {
        DecRes integer = null;

        // decodeInt and decodeReal read from position i and report through getCount how many bytes
        // the operand used.
        if (CFFUtils.isInt(val)) {
          integer = CFFUtils.decodeInt(i, data);
        } else if (CFFUtils.isReal(val)) {
          integer = CFFUtils.decodeReal(i, data);
        } else {
          throw new RuntimeException("Illegal format of the CFF");
        }

        operands.push(integer);
        // The loop adds one more, so subtracting one lands on the byte after the operand; a 3-byte
        // integer at i = 4 sets i to 6 and the next pass reads byte 7.
        i += (integer.getCount() - 1);
      }
    }
  }

  /**
   * Leaves an empty array so dicts is no longer null; getDictionary then throws for any index.
   */
  void processZeroSize() {
    dicts = new TopDict[0];
  }

  public final String dumpDictionary(final int index) {
    return dumpDictionary(dicts[index]);
  }

  /**
   * Writes each entry as key-> [operands], joined by commas, e.g. Dictionary {CharStrings->
   * [1234], version-> [null]}; the entry order follows the HashMap's unspecified iteration order.
   */
  private final String dumpDictionary(final Map<String, Number[]> map) {
    StringBuffer result = new StringBuffer("Dictionary {");

    for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext();) {
      final String key = iterator.next();

      result.append(key + "-> [");

      final Number[] nums = map.get(key);
      if (nums == null) {
        result.append("null");
      } else {
        for (int i = 0; i < nums.length; i++) {
          result.append(nums[i].toString());

          if (i < nums.length - 1) {
            result.append(", ");
          }
        }
      }

      result.append("]");

      if (iterator.hasNext()) {
        result.append(", ");
      }
    }

    result.append("}");

    return result.toString();
  }

  @Override
  public String toString() {
    // One dumped dictionary per line under a header; every slot up to getCount must be filled,
    // since dumpDictionary dereferences each one.
    String result = "### Top DICT INDEX" + "\n";

    for (int i = 0; i < getCount(); i++) {
      result += dumpDictionary(i);

      result += "\n";
    }

    return result;
  }

}
