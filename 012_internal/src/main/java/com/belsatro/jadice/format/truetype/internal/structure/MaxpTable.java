/*
 * Reads and writes the maximum profile record, whose shape depends on its version: version 0.5
 * stops after the glyph count, while any other version carries thirteen further limits. load,
 * write and getLength each test the same version field, so the version decides the byte count as
 * well as which fields appear. Values are kept as read and not recomputed here from the glyphs. A
 * newly built table starts at version 1.0.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

/**
 * <p>
 * A class representing the Maximum Profile table.
 * </p>
 */
public class MaxpTable extends TrueTypeTable {
	/** Version 0.5, used by CFF outlines, holds only numGlyphs. */
	private static final int VERSION_0_5 = 0x00005000;

	/**
	 * Fields follow the on-disk maxp record; all but the version are unsigned 16-bit values.
	 */
	private int version;
	private int numGlyphs;
	private int maxPoints;
	private int maxContours;
	private int maxComponentPoints;
	private int maxComponentContours;
	private int maxZones;
	private int maxTwilightPoints;
	private int maxStorage;
	private int maxFunctionDefs;
	private int maxInstructionDefs;
	private int maxStackElements;
	private int maxSizeOfInstructions;
	private int maxComponentElements;
	private int maxComponentDepth;

	public MaxpTable() {
		super(MAXP_TABLE);

		// 0x00010000 is 1.0 in 16.16 fixed point, so a fresh table writes the full 32-byte form.
		this.setVersion(0x00010000);
	}

	@Override
	protected void load(final TrueTypeDataInput dataInput, final long tableOffset, final long tableLength) throws RuntimeIOException {
		// The version is compared exactly against 0x00005000; every other value, unknown versions
		// included, takes the full branch.
		this.setVersion(dataInput.readSignedInt());
		// Read unsigned, so counts up to 65535 fit.
		this.setNumGlyphs(dataInput.readUnsignedShort());
		// Returning here leaves the remaining limits at their previous values, which is 0 for a
		// new table.
		if (this.version == VERSION_0_5) {
			return;
		}
		// The thirteen limits follow in fixed record order, and write emits them in the same
		// order.
		this.setMaxPoints(dataInput.readUnsignedShort());
		this.setMaxContours(dataInput.readUnsignedShort());
		this.setMaxComponentPoints(dataInput.readUnsignedShort());
		this.setMaxComponentContours(dataInput.readUnsignedShort());
		this.setMaxZones(dataInput.readUnsignedShort());
		this.setMaxTwilightPoints(dataInput.readUnsignedShort());
		this.setMaxStorage(dataInput.readUnsignedShort());
		this.setMaxFunctionDefs(dataInput.readUnsignedShort());
		this.setMaxInstructionDefs(dataInput.readUnsignedShort());
		this.setMaxStackElements(dataInput.readUnsignedShort());
		this.setMaxSizeOfInstructions(dataInput.readUnsignedShort());
		this.setMaxComponentElements(dataInput.readUnsignedShort());
		this.setMaxComponentDepth(dataInput.readUnsignedShort());
	}

	@Override
	protected void write(final TrueTypeDataOutput output) throws RuntimeIOException {
		// Mirrors load() field for field.
		output.writeSignedInt(this.version);
		output.writeUnsignedShort(this.numGlyphs);
		// Tests the field as it stands now, so a version changed with setVersion after load
		// switches the written form: 0.5 drops the limits, and anything else writes them, as 0 if
		// never set.
		if (this.version == VERSION_0_5) {
			return;
		}
		output.writeUnsignedShort(this.maxPoints);
		output.writeUnsignedShort(this.maxContours);
		output.writeUnsignedShort(this.maxComponentPoints);
		output.writeUnsignedShort(this.maxComponentContours);
		output.writeUnsignedShort(this.maxZones);
		output.writeUnsignedShort(this.maxTwilightPoints);
		output.writeUnsignedShort(this.maxStorage);
		output.writeUnsignedShort(this.maxFunctionDefs);
		output.writeUnsignedShort(this.maxInstructionDefs);
		output.writeUnsignedShort(this.maxStackElements);
		output.writeUnsignedShort(this.maxSizeOfInstructions);
		output.writeUnsignedShort(this.maxComponentElements);
		output.writeUnsignedShort(this.maxComponentDepth);
	}

	/**
	 * Version 0.5 gives 4 + 2 = 6; any other version gives 4 + 2 for the glyph count plus 13 * 2
	 * for the limits, 32 in all.
	 */
	@Override
	protected long getLength() {
		// 6 bytes for version 0.5, else 32: the version and fourteen shorts.
		return this.version == VERSION_0_5 ? 6 : 4 + 14 * 2;
	}

	public int getVersion() {
		return this.version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getNumGlyphs() {
		return this.numGlyphs;
	}

	public void setNumGlyphs(int numGlyphs) {
		this.numGlyphs = numGlyphs;
	}

	public void setMaxPoints(int maxPoints) {
		this.maxPoints = maxPoints;
	}

	public void setMaxContours(int maxContours) {
		this.maxContours = maxContours;
	}

	public void setMaxComponentPoints(int maxComponentPoints) {
		this.maxComponentPoints = maxComponentPoints;
	}

	public void setMaxComponentContours(int maxComponentContours) {
		this.maxComponentContours = maxComponentContours;
	}

	public int getMaxZones() {
		return this.maxZones;
	}

	public void setMaxZones(int maxZones) {
		this.maxZones = maxZones;
	}

	public int getMaxTwilightPoints() {
		return this.maxTwilightPoints;
	}

	public void setMaxTwilightPoints(int maxTwilightPoints) {
		this.maxTwilightPoints = maxTwilightPoints;
	}

	public int getMaxStorage() {
		return this.maxStorage;
	}

	public void setMaxStorage(int maxStorage) {
		this.maxStorage = maxStorage;
	}

	public void setMaxFunctionDefs(int maxFunctionDefs) {
		this.maxFunctionDefs = maxFunctionDefs;
	}

	public void setMaxInstructionDefs(int maxInstructionDefs) {
		this.maxInstructionDefs = maxInstructionDefs;
	}

	public int getMaxStackElements() {
		return this.maxStackElements;
	}

	public void setMaxStackElements(int maxStackElements) {
		this.maxStackElements = maxStackElements;
	}

	public void setMaxSizeOfInstructions(int maxSizeOfInstructions) {
		this.maxSizeOfInstructions = maxSizeOfInstructions;
	}

	public void setMaxComponentElements(int maxComponentElements) {
		this.maxComponentElements = maxComponentElements;
	}

	public void setMaxComponentDepth(int maxComponentDepth) {
		this.maxComponentDepth = maxComponentDepth;
	}
}
