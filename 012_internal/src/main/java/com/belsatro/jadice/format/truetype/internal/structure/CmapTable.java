package com.belsatro.jadice.format.truetype.internal.structure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * <p>
 * A class representing the Character To Glyph Index Mapping table: one {@link CmapSubtable} per
 * platform and encoding. Subtables of formats that {@link AbstractCMap} cannot read are left out.
 * </p>
 */
public class CmapTable extends TrueTypeTable {

	/**
	 * A subtable together with the platform and platform specific encoding it serves.
	 */
	public static class CmapSubtable {
		private final int platformID;
		private final int platformSpecificID;
		private final AbstractCMap cmap;

		CmapSubtable(int platformID, int platformSpecificID, AbstractCMap cmap) {
			this.platformID = platformID;
			this.platformSpecificID = platformSpecificID;
			this.cmap = cmap;
		}

		public int getPlatformID() {
			return this.platformID;
		}

		public int getPlatformSpecificID() {
			return this.platformSpecificID;
		}
	}

	private final List<CmapSubtable> subtables = new ArrayList<CmapSubtable>();

	public CmapTable() {
		super(CMAP_TABLE);
	}

	@Override
	protected void load(final TrueTypeDataInput dataInput, final long tableOffset, final long tableLength) throws RuntimeIOException {
		dataInput.readUnsignedShort(); // version
		final int numTables = dataInput.readUnsignedShort();
		final int[][] records = new int[numTables][];
		final long[] offsets = new long[numTables];
		for (int i = 0; i < numTables; i++) {
			records[i] = new int[] { dataInput.readUnsignedShort(), dataInput.readUnsignedShort() };
			offsets[i] = dataInput.readUnsignedInt();
		}
		for (int i = 0; i < numTables; i++) {
			final AbstractCMap cmap = AbstractCMap.loadCMap(dataInput, tableOffset + offsets[i]);
			if (cmap != null) {
				addCMap(records[i][0], records[i][1], cmap);
			}
		}
	}

	@Override
	protected void write(final TrueTypeDataOutput output) throws RuntimeIOException {
		output.writeUnsignedShort(0); // version
		output.writeUnsignedShort(this.subtables.size());
		// the subtables follow the encoding records in the same order
		long offset = 4 + 8 * this.subtables.size();
		for (CmapSubtable subtable : this.subtables) {
			output.writeUnsignedShort(subtable.platformID);
			output.writeUnsignedShort(subtable.platformSpecificID);
			output.writeUnsignedInt(offset);
			offset += subtable.cmap.getLength() & 0xFFFF;
		}
		for (CmapSubtable subtable : this.subtables) {
			subtable.cmap.writeData(output);
		}
	}

	@Override
	protected long getLength() {
		long length = 4 + 8 * this.subtables.size();
		for (CmapSubtable subtable : this.subtables) {
			length += subtable.cmap.getLength() & 0xFFFF;
		}
		return length;
	}

	public List<CmapSubtable> getSubtables() {
		return this.subtables;
	}

	/**
	 * @return the mapping for the platform and encoding, or null if there is none
	 */
	public CMap getCMap(int platformID, int platformSpecificID) {
		for (CmapSubtable subtable : this.subtables) {
			if (subtable.platformID == platformID && subtable.platformSpecificID == platformSpecificID) {
				return subtable.cmap;
			}
		}
		return null;
	}

	/**
	 * Adds a mapping, replacing the one for the same platform and encoding.
	 */
	public void addCMap(int platformID, int platformSpecificID, AbstractCMap cmap) {
		this.subtables.removeIf(s -> s.platformID == platformID && s.platformSpecificID == platformSpecificID);
		this.subtables.add(new CmapSubtable(platformID, platformSpecificID, cmap));
		// the encoding records are sorted by platform and encoding
		this.subtables.sort(Comparator.comparingInt(CmapSubtable::getPlatformID).thenComparingInt(CmapSubtable::getPlatformSpecificID));
	}
}
