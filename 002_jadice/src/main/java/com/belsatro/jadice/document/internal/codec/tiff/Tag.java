package com.belsatro.jadice.document.internal.codec.tiff;

import java.util.Comparator;

public interface Tag {
  /**
   * A {@link Comparator} to sort tags in tag code order
   */
  public static final Comparator<Tag> BY_CODE_COMPARATOR = new Comparator<Tag>() {
    public int compare(Tag t, Tag s) {
      // Subtracting cannot overflow for the codes used here, which run from -1 to 0x8825.
      final int codeCompare = t.getCode() - s.getCode();
      if (codeCompare != 0) {
        return codeCompare;
      }

      // Equal codes, such as the -1 virtual tags, are ordered by declaration. Ordinals are only
      // meaningful within one enum.
      return t.ordinal() - s.ordinal();
    }
  };

  /**
   * Constant for tags that are "synthetic", i.e. not written to or read from data streams.
   */
  public static final int SYNTHETIC = -1;

  public int getCode();

  public String name();

  public int ordinal();

  public Field.FieldType[] getAllowedTypes();

  public FieldHandler getHandler();
}
