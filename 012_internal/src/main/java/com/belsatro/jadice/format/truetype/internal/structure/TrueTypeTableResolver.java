package com.belsatro.jadice.format.truetype.internal.structure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * This can be used to resolve a table tag value into a table class and vice
 * versa.
 * 
 */
public class TrueTypeTableResolver {
	/**
	 * LinkedHashMap keeps insertion order, so keySet and values iterate in the order registered
	 * below; sortedTags gives numeric order instead.
	 */
	private static LinkedHashMap<Integer, Class<? extends TrueTypeTable>> tables;
	static {
		tables = new LinkedHashMap<Integer, Class<? extends TrueTypeTable>>();
		tables.put(TrueTypeTable.HEAD_TABLE, HeadTable.class);
		tables.put(TrueTypeTable.HHEA_TABLE, HheaTable.class);
		tables.put(TrueTypeTable.MAXP_TABLE, MaxpTable.class);
		tables.put(TrueTypeTable.HMTX_TABLE, HmtxTable.class);
		tables.put(TrueTypeTable.CMAP_TABLE, CmapTable.class);
		tables.put(TrueTypeTable.FPGM_TABLE, FpgmTable.class);
		tables.put(TrueTypeTable.PREP_TABLE, PrepTable.class);
		tables.put(TrueTypeTable.CVT__TABLE, CvtTable.class);
		tables.put(TrueTypeTable.LOCA_TABLE, LocaTable.class);
		tables.put(TrueTypeTable.GLYF_TABLE, GlyfTable.class);
		tables.put(TrueTypeTable.NAME_TABLE, NameTable.class);
		tables.put(TrueTypeTable.OS_2_TABLE, OS_2Table.class);
		tables.put(TrueTypeTable.POST_TABLE, PostTable.class);
	}

	/**
	 * Retrieves the table class for the given <code>tag</code>.
	 * 
	 * @param tag The tag to resolve.
	 * 
	 * @return The corresponding class or <code>null</code> if the tag is unknown.
	 */
	public static Class<? extends TrueTypeTable> getClass(final int tag) {
		return tables.get(tag);
	}

	/**
	 * Retrieves the tag for the given class <code>type</code>.
	 * 
	 * @param type The class to resolve tag for.
	 * 
	 * @return The corresponding tag. If the tag was unknown 0x00000000 is
	 *         returned.
	 */
	public static int getTag(final Class<? extends TrueTypeTable> type) {
		// Matches by class identity only, so a subclass of a registered table resolves to 0. If a
		// class were registered twice, the first inserted tag wins.
		for (final int tag : tables.keySet()) {
			if (tables.get(tag) == type) {
				return tag;
			}
		}
		// 0 doubles as "unknown"; no registered tag is 0.
		return 0;
	}

	/**
	 * Counts the number of tables that are resolvable with this resolver.
	 * 
	 * @return An integer >= 0.
	 */
	public static int size() {
		return tables.size();
	}

	/**
	 * Returns all {@link TrueTypeTable} classes.
	 * 
	 * @return The non-<tt>null</tt> collection of {@link TrueTypeTable} classes
	 *         supported by this resolver.
	 */
	public static Collection<Class<? extends TrueTypeTable>> values() {
		// Returns the map's own view rather than a copy, so removals through it affect all
		// callers.
		return tables.values();
	}

	public static Set<Integer> keySet() {
		return tables.keySet();
	}

	public static List<Integer> sortedTags() {
		final List<Integer> sorted = new ArrayList<Integer>(keySet());
		// Integer sorts signed; every tag here is below 0x80000000, so this order matches unsigned
		// byte order.
		Collections.sort(sorted);
		return sorted;
	}
}
