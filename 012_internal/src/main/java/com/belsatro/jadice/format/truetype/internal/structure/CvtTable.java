/*
 * Keeps the control value table as signed 16-bit values: load sizes the array from the table's
 * byte length, write emits one value at a time, and getLength is twice the count.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

/**
 * <p>
 * A class representing the Control Value table: a list of FWORD values used by the instructions.
 * </p>
 */
public class CvtTable extends TrueTypeTable {

	private short[] controlValues = new short[0];

	public CvtTable() {
		super(CVT__TABLE);
	}

	@Override
	protected void load(final TrueTypeDataInput dataInput, final long tableOffset, final long tableLength) throws RuntimeIOException {
		// An odd table length drops its last byte: 7 bytes give 3 values.
		short[] values = new short[(int) (tableLength / 2)];
		for (int i = 0; i < values.length; i++) {
			values[i] = dataInput.readSignedShort();
		}
		this.controlValues = values;
	}

	@Override
	protected void write(final TrueTypeDataOutput output) throws RuntimeIOException {
		for (short value : this.controlValues) {
			output.writeSignedShort(value);
		}
	}

	@Override
	protected long getLength() {
		return this.controlValues.length * 2;
	}

	public short[] getControlValues() {
		return this.controlValues;
	}

	public void setControlValues(short[] controlValues) {
		this.controlValues = controlValues;
	}
}
