/*
 * Stores text per Locale for an ICC multi-localized Unicode tag. read parses the records from a
 * stream into the map, write lays them out again as records followed by UTF-16BE strings, and
 * enrichMetadata adds one "string" node per entry. Both read and write expect the 4-byte type
 * signature to have been consumed already, and they measure offsets from its start.
 */
package com.belsatro.jadice.document.internal.cms.icc;

import com.belsatro.jadice.document.metadata.MetadataEnricher;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;
import com.belsatro.util.base.Strings;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * This is a representation of the MultiLocalizedUnicode tag type.
 * <p>
 * This class merely stores the passed or read data.
 * </p>
 */
public class MultiLocalizedUnicode implements TagData, MetadataEnricher {

  /**
   * The map is keyed by locale, so a second record for the same locale replaces the earlier one.
   */
  private final Map<Locale, String> names = new HashMap<>();

  public MultiLocalizedUnicode() {
    // empty
  }

  public MultiLocalizedUnicode(final String name) {
    // The single name is filed under the JVM's default locale.
    names.put(Locale.getDefault(), name);
  }

  /** @see com.belsatro.jadice.document.internal.cms.icc.TagData#getType() */
  @Override  
  public TagType getType() {
    return TagType.MultiLocalizedUnicode;
  }

  /** @see com.belsatro.jadice.document.internal.cms.icc.TagData#read(ICCProfile, Tag, ImageInputStream, TagType) */
  @Override  
  public void read(final ICCProfile profile, Tag tag, final ImageInputStream iis, TagType type) throws IOException {
    // Record offsets are relative to the start of the tag, 4 bytes before the current position,
    // where the type signature was.
    long base = iis.getStreamPosition() - 4;
    iis.skipBytes(4);

    // Each record is at least 12 bytes (language, country, length, offset), which is why the check
    // covers count * 12.
    final int recordCount = (int) iis.readUnsignedInt();
    final int recordSize = (int) iis.readUnsignedInt();
    checkAvailable(iis, recordCount * 12.0);
    for (int i = 0; i < recordCount; i++) {
      final long position = iis.getStreamPosition();

      final byte[] twoBytes = new byte[2];
      iis.readFully(twoBytes);
      final String languageCode = new String(twoBytes, "ASCII").toLowerCase();

      iis.readFully(twoBytes);
      final String countryCode = new String(twoBytes, "ASCII").toLowerCase();

      final int length = (int) iis.readUnsignedInt();
      final int offset = (int) iis.readUnsignedInt();
      // The string may lie anywhere in the tag, so the reader jumps there and later returns to the
      // record table.
      iis.seek(base + offset);

      checkAvailable(iis, length);
      final byte[] byteString = new byte[length];
      iis.readFully(byteString);
      final String string = new String(byteString, "UTF-16BE");

      names.put(new Locale(languageCode, countryCode), string);
      // Moving on by the declared record size, instead of the 12 bytes just read, skips any extra
      // bytes in larger records.
      iis.seek(position + recordSize);
    }
  }

  private static void checkAvailable(ImageInputStream iis, double byteCount) throws IOException {
    long length = iis.length();
    if (byteCount < 0 || byteCount > Integer.MAX_VALUE
        || (length >= 0 && byteCount > length - iis.getStreamPosition())) {
      throw new IOException("Record size exceeds the available data: " + byteCount);
    }
  }

  /** @see com.belsatro.jadice.document.internal.cms.icc.TagData#write(ICCProfile, Tag, ImageOutputStream) */
  @Override  
  public void write(ICCProfile profile, Tag tag, ImageOutputStream ios) throws IOException {
    long base = ios.getStreamPosition() - 4;
    ios.skipBytes(4);

    // add byte definition size (12 bytes)
    ios.writeInt(names.size());
    // Records are written with the fixed 12-byte layout that read steps through.
    ios.writeInt(12);

    // Strings start after the 16-byte header and all records; with two names, the first string is
    // at 16 + 24 = 40.
    int position = 16 + 12 * names.size(); // 16 bytes are taken by the tag element itself
    for (Map.Entry<Locale, String> entry : names.entrySet()) {
      // Arrays.copyOf pads with zero bytes or truncates, so every code takes exactly 2 bytes, even
      // an empty country.
      ios.write(Arrays.copyOf(Strings.asciiBytes(entry.getKey().getLanguage()), 2), 0, 2);
      ios.write(Arrays.copyOf(Strings.asciiBytes(entry.getKey().getCountry()), 2), 0, 2);

      final byte[] byteString = entry.getValue().getBytes("UTF-16BE");
      ios.writeInt(byteString.length);
      ios.writeInt(position);

      // mark and reset bring the stream back to the record table after the string is written at
      // its offset.
      ios.mark();
      ios.seek(base + position);
      ios.write(byteString);
      ios.reset();

      position += byteString.length;
    }
  }

  /** @see com.belsatro.jadice.document.metadata.MetadataEnricher#enrichMetadata(MutableMetadataNode) */
  @Override  
  public void enrichMetadata(MutableMetadataNode node) {
    for (Map.Entry<Locale, String> entry : names.entrySet()) {
      node.addNode("string").addAttribute("locale", entry.getKey().toString()).setText(entry.getValue());
    }
  }
  
  @Override  
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ( (names == null) ? 0 : names.hashCode());
    return result;
  }

  @Override  
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    MultiLocalizedUnicode other = (MultiLocalizedUnicode) obj;
    if (names == null) {
      if (other.names != null) {
        return false;
      }
    } else if (!names.equals(other.names)) {
      return false;
    }
    return true;
  }
}
