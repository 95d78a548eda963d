/*
 * Names the tag sets an IFD can be read with, each tied to the enum class listing its tags.
 * SubIFDFieldHandler passes one of these to TIFFStream.loadIFDs.
 */
package com.belsatro.jadice.document.internal.codec.tiff;

public enum TagGroup {
  TIFF6("http://ns.adobe.com/tiff/1.0/", "tiff", TIFF6.class),
  EXIF(null, null, EXIF.class),
  GPS(null, null, GPS.class),
  INTEROP(null, null, INTEROP.class);

  /**
   * Enum class whose constants are this group's tags, for example TIFF6.class.
   */
  private final Class<? extends Enum<? extends Tag>> tagEnumClass;

  private TagGroup(String namespaceUri, String namespacePrefix, Class<? extends Enum<? extends Tag>> tagEnumClass) {
    this.tagEnumClass = tagEnumClass;
  }

  public Class<? extends Enum<? extends Tag>> getTagEnumClass() {
    return tagEnumClass;
  }

}
