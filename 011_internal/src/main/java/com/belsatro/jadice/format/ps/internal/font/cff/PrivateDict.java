/*
 * Reads a Private DICT and keeps its entries as a map from key string to an array of numbers.
 * parse checks the offset and size, copies that byte range out of the shared stream while holding
 * its lock, then hands the copy to processData. processData walks the bytes, pushing each decoded
 * integer or real operand onto a stack until an operator byte arrives, then stores the stacked
 * operands under that operator's key. The width getters return 0 until parse has stored the
 * matching key.
 */
package com.belsatro.jadice.format.ps.internal.font.cff;

import com.belsatro.jadice.document.io.ByteUtils;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.ps.internal.font.cff.Type2CharStringParser.DecRes;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * The Private Dict
 * 
 * Table 23 Private Dict Operator Entries
 *
 */

public class PrivateDict {
	/**
	 * Used only to report unknown two-byte operators.
	 */
	private static final Logger log = LoggerFactory.getLogger(PrivateDict.class);

	//Arrayvalues
	/**
	 * [number number number number 6 BlueValues]
	 */
	public static final String KEY_BLUE_VALUES = "BlueValues";
	/**
	 * [number number... number number 7 OtherBlues]
	 */
	public static final String KEY_OTHER_BLUES = "OtherBlues";
	/**
	 * [number number...number number 8 FamilyBlues]
	 */
	public static final String KEY_FAMILY_BLUES = "FamilyBlues";
	/**
	 * [number number .. number number 9 FamilyOtherBlues]
	 */
	public static final String KEY_FAMILY_OTHER_BLUES = "FamilyOtherBlues";
	/**
	 * [real 12 9 BlueScale]
	 */

	//Other values
	public static final String KEY_BLUE_SCALE ="BlueScale";
	public static final String KEY_BLUE_SHIFT = "BlueShift";
	public static final String KEY_BLUE_FUZZ = "BlueFuzz";
	/** 
	 * [number 10 StdHW]
	 */ 
	public static final String KEY_STD_HW = "StdHW";
	/**
	 * [number 11 StdVW]
	 */
	public static final String KEY_STD_VW = "StdVW";
	/**
	 * [number . . number 12 12 StemSnapH]
	 */
	public static final String KEY_STEM_SNAP_H = "StemSnapH";
	/**
	 * [number . . number 12 13 StemSnapV]
	 */
	public static final String KEY_STEM_SNAP_V = "StemSnapV";
	/**
	 * [bool 12 14 ForceBold]
	 */
	public static final String KEY_FORCE_BOLD = "ForceBold";
	
	public static final String KEY_LANGUAGE_GROUP = "LanguageGroup";
	public static final String KEY_EXPANSION_FACTOR = "ExpansionFactor";
	public static final String KEY_INITIAL_RANDOM_SEED = "initialRandomSeed";
	
	/**
	 * [offset 19 Subrs]
	 */
	public static final String KEY_SUBRS = "Subrs";
	/**
	 * [number 20 defaultWidthX]
	 */
	public static final String KEY_DEFAULT_WIDTH_X = "defaultWidthX";
	/**
	 * [number 21 nominalWidthX]
	 */
	public static final String KEY_NOMINAL_WIDTH_X = "nominalWidthX";
	/**
	 * The dictionary mapping keys to number-arrays.
	 */
	private final Map<String, Number[]> dict = new HashMap<String, Number[]>();

	/**
	 * Constructs an empty Private DICT.
	 */
	PrivateDict() throws IOException {
		// Nothing to do
	}
        
	/**
	 * Reads the Private DICT from the CFF-File.
	 * 
	 * @param aPrivateDictOffset
	 * @param aPrivateDictSize
	 * @throws IOException
	 */
	void parse(long aPrivateDictOffset, long aPrivateDictSize, SeekableInputStream aIn) throws IOException {
		// The size becomes an array length, so it must fit in an int. A negative offset or size is
		// rejected before any allocation or seek takes place.
		if (aPrivateDictSize < 0 || aPrivateDictSize > Integer.MAX_VALUE || aPrivateDictOffset < 0) {
			throw new IOException("invalid Private DICT offset or size: " + aPrivateDictOffset + "/" + aPrivateDictSize);
		}
		final byte[] data = new byte[(int)aPrivateDictSize];
		
		// Seek and readFully hold the stream's monitor together, so other code that also locks the
		// stream cannot move its position between the two calls.
		synchronized (aIn) {
			aIn.seek(aPrivateDictOffset);
			aIn.readFully(data);
		}

		processData(data);
	}
	
        /**
         * Get the dictionary for the private dict.
         * 
         * @return the dictionary
         */
	public Map<String, Number[]> getDictionary(){
            // The live map is returned, so a caller's changes to it also change what the width
            // getters report.
            return this.dict;
        }
        
        /**
         * Process the data in this dict.
         * @param aData the data to process
         * @throws IOException if something goes wrong 
         */
	private void processData(byte[] aData) throws IOException {
		// Holds, in order, the operands decoded since the last operator.
		final Stack<DecRes> s = new Stack<Type2CharStringParser.DecRes>();
		for (int i=0; i<aData.length; i++) {
			// Converts to 0..255 so the operator and operand range checks compare unsigned values.
			int b = ByteUtils.signedByteToUnsignedInt(aData[i]);
			String val = null;
			if(CFFUtils.isOperator(b)){
				switch (b) {
					case 6: val = KEY_BLUE_VALUES; break;
					case 7: val = KEY_OTHER_BLUES; break;
					case 8: val =KEY_FAMILY_BLUES; break;
					case 9: val = KEY_FAMILY_OTHER_BLUES; break;
					case 10: val=KEY_STD_HW; break;
					case 11: val =KEY_STD_VW; break;
					// Operator 12 is an escape whose next byte selects the real operator, so i
					// moves onto that byte. For example, the bytes 12 9 select BlueScale.
					case 12:
						i++;
						switch (ByteUtils.signedByteToUnsignedInt(aData[i])) {
							case 9: val=KEY_BLUE_SCALE; break;
							case 10: val = KEY_BLUE_SHIFT; break;
							case 11: val=KEY_BLUE_FUZZ;break;
							case 12: val = KEY_STEM_SNAP_H; break;
							case 13: val=KEY_STEM_SNAP_V; break;
							case 14: val=KEY_FORCE_BOLD; break;
							case 17: val=KEY_LANGUAGE_GROUP; break;
							case 18: val=KEY_EXPANSION_FACTOR;break;
							case 19: val=KEY_INITIAL_RANDOM_SEED; break;
							// For an unknown second byte, val stays null, so nothing is stored and
							// the pending operands are discarded.
							default: 
								if (log.isInfoEnabled()) {
									log.info("unknown subkey in compact font: "+Integer.toHexString(aData[i]));
								}
								s.clear();
						}
						break;
					case 19: val = KEY_SUBRS; break;
					case 20: val = KEY_DEFAULT_WIDTH_X; break;
					case 21: val = KEY_NOMINAL_WIDTH_X; break;
					// Any other one-byte operator aborts the parse with an unchecked exception.
					default: throw new RuntimeException("unhandled key in CFF");
				}

				if (val != null) {
					Number[] valarr = null;
					// An operator with no operands stores null under its key. The getters treat
					// that as absent, and the dump prints it as "null".
					if (s.size() > 0) {
						// toArray keeps the order from bottom to top, so the operand pushed first
						// lands at index 0.
						final DecRes[] da = s.toArray(new DecRes[s.size()]);
						valarr = new Number[da.length];
						for (int k=0;k<da.length;k++){
							switch (da[k].getType()) {
								case INT: valarr[k] = new Integer(da[k].getIntVal()); break;
								case REAL: valarr[k] = new Double(da[k].getRealVal()); break;
								// Operand types other than INT and REAL leave a null slot in the
								// array.
								default:
							}
						}
					}
					this.dict.put(val, valarr);
				}
				// Operands are cleared after every operator, so each key receives only the
				// operands written directly before it.
				s.clear();
			}else{
				DecRes result=null;
				if(CFFUtils.isInt(b)){
					// The decoders start at the operand's first byte and report through getCount
					// how many bytes the operand used.
					result=CFFUtils.decodeInt(i, aData);
				}else if(CFFUtils.isReal(b)){
					result=CFFUtils.decodeReal(i, aData);
				}else{
					throw new RuntimeException("Illegal format of the CFF");
				}
				s.push(result);
				// The minus one offsets the loop's own i++. For example, a 3-byte operand at i=5
				// leaves i at 7, and the loop then moves to 8.
				i+=(result.getCount()-1);
			}
		}
	}
	
	/**
	 * Builds text such as "Dictionary {StdHW-> [40], Subrs-> [null]}" in the map's iteration
	 * order.
	 */
	private final String dumpDictionary() {
		final StringBuffer sb = new StringBuffer("Dictionary {");
		final Set<String> keyset = this.dict.keySet();
		final Iterator<String> it = keyset.iterator();
		while (it.hasNext()) {
			final String key = it.next();
			sb.append(key + "-> [");
			final Number[] arr = this.dict.get(key);
			if (arr == null) {
				sb.append("null");
			} else {
				for (int i = 0; i < arr.length; i++) {
					sb.append(arr[i].toString());
					if (i < arr.length - 1) {
						sb.append(", ");
					}
				}
			}
			sb.append("]");
			if (it.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append("}");
		return sb.toString();
	}
	
	public String toString() {
		String ret = "### Private DICT" + "\n";
		ret += dumpDictionary();
		return ret;

	}
	
        /**
         * @return the default width for this font.
         */
	public float getDefaultWidthX(){
		Number[] arr;
		arr=this.dict.get(KEY_DEFAULT_WIDTH_X);
		// A missing key, null array or empty array gives 0. Otherwise the first operand is
		// returned as a float, so a stored Integer 500 yields 500.0f.
		if(null!=arr&&arr.length>0){
			return arr[0].floatValue();
		}else{
			return 0;
		}
	}
	
        /**
         * @return the nominal width for this font.
         */
	public float getNominalWidthX(){
		Number[] arr;
		arr=this.dict.get(KEY_NOMINAL_WIDTH_X);
		// Follows the same rule as getDefaultWidthX, but for nominalWidthX.
		if(null!=arr&&arr.length>0){
			return arr[0].floatValue();
		}else{
			return 0;
		}
	}
}
