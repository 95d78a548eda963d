package com.belsatro.jadice.format.ps.internal.font.cff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The STRINGS Index
 *
 */
public final class StringIndex extends StringBasedIndex {
	/**
	 * The number of standard strings in the font
	 */
	private static final int NUM_OF_STANDARD_STRINGS = 391;

	private final HashMap<Integer, String> sid2name = new HashMap<Integer, String>();

	private final HashMap<String, Integer> name2sid = new HashMap<String, Integer>();

	private final List<String> sid2nameList = new ArrayList<String>();

	public StringIndex() {
		this.sid2nameList.addAll(StandardStrings.getSID2Name());
		this.name2sid.putAll(StandardStrings.getName2SID());
		final int size = StandardStrings.getSID2Name().size();
		for (int i = 0; i < size; i++) {
			this.sid2name.put(i, StandardStrings.getSID2Name().get(i));
		}
	}

	@Override
         void processComplete() {
		final String[] strings = getStrings();

		for (int i = 0; i < strings.length; i++) {
			final Integer key = i + NUM_OF_STANDARD_STRINGS;
			this.sid2name.put(key, strings[i]);
			this.name2sid.put(strings[i], key);
			this.sid2nameList.add(strings[i]);
		}
	}

	public String toString() {
		final String[] strings = getStrings();
		String s = "### String INDEX" + "\n";
		final int size = strings.length;
		for (int i = 0; i < size; i++) {
			final String ss = strings[i];
			s += new String("[" + (i + NUM_OF_STANDARD_STRINGS) + "]={" + ss + "}");
			s += "\n";
		}
		return s;
	}

	protected HashMap<Integer, String> getSid2name() {
		return this.sid2name;
	}

	protected List<String> getSid2nameList() {
		return this.sid2nameList;
	}

	protected HashMap<String, Integer> getName2sid() {
		return this.name2sid;
	}
	
	/**
	 * Get the string with the given id.  The id is the raw index in
	 * the CFF glyph, not the raw index in this class.
	 * @param aIndex the index of the string to get
	 * @return the found string
	 */
	public String getString(int aIndex){
		return this.sid2name.get(aIndex);
	}

}
