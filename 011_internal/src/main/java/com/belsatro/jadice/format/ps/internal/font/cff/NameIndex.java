package com.belsatro.jadice.format.ps.internal.font.cff;

/**
 * <p>The Name INDEX contains a set of names corresponding to the font names packed in
 * the CFF array and provides access to the data using a natural numbering of the fonts.</p>
 */
public class NameIndex extends StringBasedIndex {
  
  @Override
  public String toString() {
    String[] nameArray = this.getStrings();
    String result = "### Name INDEX" + "\n";
    for (int i = 0; i < nameArray.length; i++) {
      result += "[" + i + "]={" + nameArray[i] + "}";
      result += "\n";
    }
    return result;
  }
}
