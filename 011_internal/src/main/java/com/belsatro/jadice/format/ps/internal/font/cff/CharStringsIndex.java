package com.belsatro.jadice.format.ps.internal.font.cff;

import java.io.IOException;
import java.util.ArrayList;

/**
 * <p>The CharStrings INDEX contains the CharStrings for the font set.
 * There must be at least one, corresponding to the .notdef character.</p>
 * <p>The CharStrings INDEX for each font set is stored in a single CFF array structure.</p>
 * @see SubrIndex
 */
public class CharStringsIndex extends AbstractIndex {
  private final ArrayList<byte[]> charStrings = new ArrayList<byte[]>();

  @Override
  void processData(final int i, final byte[] data) throws IOException {
    charStrings.ensureCapacity(getCount());
    charStrings.add(data);
  }
  
  /**
   * <p>Returns an Type 2 CharString by an given index</p>
   * <p>Returns <code>null</code> if there is no Type 2 Charstring with the
   * given <code>index</code>.</p>
   * @param index
   * @return a Type 2 Charstring
   */
  public byte[] getType2CharString(final int index) {
    if (index < charStrings.size()) {
      return charStrings.get(index);
    }
    return null;
  }
}
