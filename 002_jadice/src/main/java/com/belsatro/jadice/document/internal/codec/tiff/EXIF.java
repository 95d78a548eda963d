/*
 * Lists EXIF tags, each pairing a numeric tag code with the field types it accepts and an optional
 * FieldHandler, and exposes these through the Tag interface for code that reads and writes IFD
 * fields. Every constant except InteroperabilityIFDPointer uses the types-only constructor, which
 * leaves the handler null.
 */
package com.belsatro.jadice.document.internal.codec.tiff;

/**
 * Enumeration of the EXIF tags.
 */
public enum EXIF implements com.belsatro.jadice.document.internal.codec.tiff.Tag {
  
  CopyrightHolder(0x8298, Field.FieldType.ASCII),
  
  ExposureTime(0x829A, Field.FieldType.RATIONAL),
  
  FNumber(0x829D, Field.FieldType.RATIONAL),
  
  ExposureProgram(0x8822, Field.FieldType.SHORT),
  
  SpectralSensitivity(0x8824, Field.FieldType.ASCII),
  
  ISOSpeedRatings(0x8827, Field.FieldType.SHORT),
  
  OECF(0x8828, Field.FieldType.UNDEFINED),
  
  ExifVersion(0x9000, Field.FieldType.UNDEFINED),

  DateTimeOriginal(0x9003, Field.FieldType.ASCII),
  
  DateTimeDigitized(0x9004, Field.FieldType.ASCII),
  
  ComponentsConfiguration(0x9101, Field.FieldType.UNDEFINED),
  
  CompressedBitsPerPixel(0x9102, Field.FieldType.RATIONAL),
  
  ShutterSpeedValue(0x9201, Field.FieldType.SRATIONAL),
  
  ApertureValue(0x9202,  Field.FieldType.RATIONAL),
  
  BrightnessValue(0x9203,Field.FieldType.SRATIONAL),

  ExposureBiasValue(0x9204,Field.FieldType.SRATIONAL),
  
  MaxApertureValue(0x9205,Field.FieldType.RATIONAL),
  
  SubjectDistance(0x9206,Field.FieldType.RATIONAL),
  
  MeteringMode(0x9207,Field.FieldType.SHORT),

  LightSource(0x9208, Field.FieldType.SHORT),
  
  Flash(0x9209,Field.FieldType.SHORT),
  
  FocalLength(0x920A, Field.FieldType.RATIONAL),
  
  SubjectArea(0x9214, Field.FieldType.SHORT),
  
  MakerNote(0x927C, Field.FieldType.UNDEFINED),
  
  UserComment(0x9286, Field.FieldType.UNDEFINED),
  
  SubSecTime(0x9290,Field.FieldType.ASCII),
  
  SubSecTimeOriginal(0x9291,Field.FieldType.ASCII),
  
  SubSecTimeDigitized(0x9292,Field.FieldType.ASCII),
  
  FlashpixVersion(0xA000,Field.FieldType.UNDEFINED),
  
  ColorSpace(0xA001,Field.FieldType.SHORT),
  
  /**
   * One of two constants here listing two accepted types, LONG first and then SHORT.
   */
  PixelXDimension(0xA002,Field.FieldType.LONG, Field.FieldType.SHORT),
  
  PixelYDimension(0xA003,Field.FieldType.LONG, Field.FieldType.SHORT),
  
  RelatedSoundFile(0xA004,Field.FieldType.ASCII),
  
  /**
   * Passes a handler and no field types, so getAllowedTypes returns an empty array for this tag;
   * the SubIFDFieldHandler is bound to the INTEROP tag group.
   */
  InteroperabilityIFDPointer(0xA005,new SubIFDFieldHandler(TagGroup.INTEROP)),
  
  FlashEnergy(0xA20B,Field.FieldType.RATIONAL),
  
  SpatialFrequencyResponse(0xA20C,Field.FieldType.UNDEFINED),
  
  FocalPlaneXResolution(0xA20E,Field.FieldType.RATIONAL),
  
  FocalPlaneYResolution(0xA20F,Field.FieldType.RATIONAL),
  
  FocalPlaneResolutionUnit(0xA210,Field.FieldType.SHORT),
  
  SubjectLocation(0xA214,Field.FieldType.SHORT),
  
  ExposureIndex(0xA215,Field.FieldType.RATIONAL),
  
  SensingMethod(0xA217,Field.FieldType.SHORT),
  
  FileSource(0xA300,Field.FieldType.UNDEFINED),
  
  SceneType(0xA301,Field.FieldType.UNDEFINED),
  
  CFAPattern(0xA302,Field.FieldType.UNDEFINED),
  
  CustomRendered(0xA401,Field.FieldType.SHORT),
  
  ExposureMode(0xA402,Field.FieldType.SHORT),
  
  WhiteBalance(0xA403,Field.FieldType.SHORT),
  
  DigitalZoomRatio(0xA404,Field.FieldType.RATIONAL),
  
  FocalLengthIn35mmFilm(0xA405,Field.FieldType.SHORT),
  
  SceneCaptureType(0xA406,Field.FieldType.SHORT),
  
  GainControl(0xA407,Field.FieldType.SHORT),
  
  Contrast(0xA408,Field.FieldType.SHORT),
  
  Saturation(0xA409,Field.FieldType.SHORT),
  
  Sharpness(0xA40A,Field.FieldType.SHORT),
  
  DeviceSettingDescription(0xA40B,Field.FieldType.UNDEFINED),
  
  SubjectDistanceRange(0xA40C,Field.FieldType.SHORT),
  
  ImageUniqueID(0xA420,Field.FieldType.ASCII);

  /**
   * Codes are unique within this enum, and the constants are declared in ascending code order,
   * from 0x8298 to 0xA420.
   */
  private final int code;
  /**
   * Returned as is by getAllowedTypes, so every caller shares this one array.
   */
  private final Field.FieldType[] allowedTypes;
  private final FieldHandler handler;
  
  private EXIF(int code, Field.FieldType... allowedTypes) {
	  // The cast routes the call explicitly to the constructor taking a handler, which then stores
	  // null.
	  this(code,(FieldHandler)null,allowedTypes);
  }

  /**
   * Every field is assigned once here and the enum has no setters, so code and handler stay fixed
   * after class loading.
   */
  private EXIF(int code, FieldHandler handler, Field.FieldType... allowedTypes) {
    this.code = code;
    this.handler = handler;
    // The varargs array is kept directly; for the constants declared here it is never null, and a
    // constant listing no types gets a zero-length array.
    this.allowedTypes = allowedTypes;
  }


  @Override
  public Field.FieldType[] getAllowedTypes() {
    return this.allowedTypes;
  }

  @Override
  public int getCode() {
    return this.code;
  }

  @Override
  public FieldHandler getHandler() {
    return this.handler;
  }
  
}
