package com.belsatro.jadice.format.truetype.internal.structure;

/**
 * <p>
 * A class representing the Font Program table: instruction bytes, kept as 0..255 in shorts like
 * those of the {@link PrepTable}.
 * </p>
 */
public class FpgmTable extends TrueTypeTable {

	private short[] instructions = new short[0];

	public FpgmTable() {
		super(FPGM_TABLE);
	}

	@Override
	protected void load(final TrueTypeDataInput dataInput, final long tableOffset, final long tableLength) throws RuntimeIOException {
		short[] program = new short[(int) tableLength];
		for (int i = 0; i < program.length; i++) {
			program[i] = dataInput.readUnsignedByte();
		}
		this.instructions = program;
	}

	@Override
	protected void write(final TrueTypeDataOutput output) throws RuntimeIOException {
		for (short instruction : this.instructions) {
			output.writeUnsignedByte(instruction);
		}
	}

	@Override
	protected long getLength() {
		return this.instructions.length;
	}

	public short[] getInstructions() {
		return this.instructions;
	}

	public void setInstructions(short[] instructions) {
		this.instructions = instructions;
	}
}
