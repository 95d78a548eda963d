/*
 * Holds a prep table's program bytes as one short per byte, loading and writing them as unsigned
 * bytes. The table's length therefore equals the number of stored values.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

import java.util.Arrays;

public class PrepTable extends TrueTypeTable
{

  private short[] controlValueProgram;

  public PrepTable()
  {
    super(PREP_TABLE);
  }

  @Override
  protected void load(TrueTypeDataInput stream, long offset, long length)
      throws RuntimeIOException
  {
    // The length becomes an array size, so it must fit an int.
    if (length < 0 || length > Integer.MAX_VALUE)
    {
      throw new RuntimeIOException("Invalid prep table length: " + length);
    }

    int count = (int) length;
    // Starts with at most 4096 entries and doubles, capped at count, as bytes are read, so a large
    // declared length is not allocated before the data arrives; e.g. 10000 grows 4096, 8192,
    // 10000.
    short[] program = new short[Math.min(count, 4096)];
    for (int i = 0; i < count; i++)
    {
      if (i == program.length)
      {
        program = Arrays.copyOf(program,
            (int) Math.min((long) count, 2L * program.length));
      }
      // A short holds each unsigned byte value 0..255 unchanged.
      program[i] = stream.readUnsignedByte();
    }
    controlValueProgram = program;
  }

  @Override
  protected void write(TrueTypeDataOutput stream) throws RuntimeIOException
  {
    for (short cvp : controlValueProgram)
    {
      stream.writeUnsignedByte(cvp);
    }
  }

  public short getControlValueProgram(int i)
  {
    return controlValueProgram[i];
  }

  public short[] getControlValuePrograms()
  {
    return controlValueProgram;
  }

  public int getControlValueProgramsCount()
  {
    return controlValueProgram != null ? controlValueProgram.length : 0;
  }

  public void setControlValuePrograms(short[] controlValuePrograms)
  {
    this.controlValueProgram = controlValuePrograms;
  }

  @Override
  protected long getLength()
  {
    return controlValueProgram != null ? controlValueProgram.length : 0;
  }
}
