package com.belsatro.jadice.format.modca.internal.codec.modca;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Names of the structured field codes (taken from {@link MODCAConstants}) and where the triplets
 * of a field start in its data.
 */
public final class ModcaStructInfo {

	/** The field holds no triplets. */
	static final int NO_TRIPLETS = -1;

	/** The field holds repeating groups, each a two-byte length followed by triplets. */
	static final int REPEATING_GROUPS = -2;

	private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();

	private static final Map<Integer, Integer> TRIPLET_OFFSETS = new HashMap<Integer, Integer>();

	static {
		for (Field f : MODCAConstants.class.getFields())
			if (!f.getName().startsWith("ROTATION"))
				try {
					NAMES.putIfAbsent(f.getInt(null), f.getName());
				} catch (IllegalAccessException e) {
					// public constants
				}

		// Begin and end fields: an 8-byte name, then triplets; the exceptions follow
		offset(10, MODCAConstants.BDT, MODCAConstants.BRS);
		offset(9, MODCAConstants.BDM);
		offset(8, MODCAConstants.IMM, MODCAConstants.IDM);
		offset(27, MODCAConstants.IOB);
		offset(17, MODCAConstants.IPO);
		offset(14, MODCAConstants.IPS);
		offset(15, MODCAConstants.PGD);
		offset(23, MODCAConstants.OBP);
		offset(13, MODCAConstants.MDD);
		offset(12, MODCAConstants.CDD);
		offset(40, MODCAConstants.LND);
		offset(4, MODCAConstants.PFC);
		offset(2, MODCAConstants.PEC, MODCAConstants.PMC);
		offset(0, MODCAConstants.OBD, MODCAConstants.TLE, MODCAConstants.IEL);
		offset(REPEATING_GROUPS, MODCAConstants.MCF, MODCAConstants.MDR, MODCAConstants.MPO, MODCAConstants.MIO,
				MODCAConstants.MCD, MODCAConstants.MGO, MODCAConstants.MBC, MODCAConstants.MPG, MODCAConstants.MCA);
	}

	private static void offset(int offset, int... codes) {
		for (int code : codes)
			TRIPLET_OFFSETS.put(code, offset);
	}

	private ModcaStructInfo() {
	}

	/**
	 * @param code the two-byte structured field code, e.g. 0xA8AF
	 * @return the short name of the field, e.g. "BPG", or the code in hex if it is unknown
	 */
	public static String getNameByID(int code) {
		String name = NAMES.get(code);
		return name != null ? name : "0x" + Integer.toHexString(code).toUpperCase();
	}

	/**
	 * @return the offset of the triplets in the data, {@link #NO_TRIPLETS} or
	 *         {@link #REPEATING_GROUPS}
	 */
	static int getTripletOffset(int code) {
		Integer offset = TRIPLET_OFFSETS.get(code);
		if (offset != null)
			return offset;
		return isBeginOrEnd(code) ? 8 : NO_TRIPLETS;
	}

	/**
	 * Begin and end fields, the include fields and the invoke fields start with an 8-byte name.
	 */
	static boolean hasName(int code) {
		return isBeginOrEnd(code) || (code & 0xFF00) == 0xAF00 || code == MODCAConstants.IMM || code == MODCAConstants.IDM;
	}

	private static boolean isBeginOrEnd(int code) {
		return (code & 0xFF00) == 0xA800 || (code & 0xFF00) == 0xA900;
	}
}
