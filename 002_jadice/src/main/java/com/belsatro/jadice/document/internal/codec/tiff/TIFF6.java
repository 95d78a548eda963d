/*
 * Lists TIFF tags as enum constants, each pairing a numeric tag code with the field types its
 * value may have and, for a few tags, a FieldHandler that converts the raw value. Constants built
 * without a handler go through the shorter constructor, which passes null. The Exif and GPS
 * pointer tags carry SubIFDFieldHandler instances that name the tag group their sub-IFD chain is
 * loaded with. The last three constants use code -1, the same value as Tag.SYNTHETIC. Declaration
 * order is not code order; Tag.BY_CODE_COMPARATOR sorts by code and breaks ties by ordinal, so the
 * three -1 tags sort as TileStreams, StripStreams, JPEG6Streams.
 */
package com.belsatro.jadice.document.internal.codec.tiff;

/**
 * Enumeration for all known tiff6 tags
 */
public enum TIFF6 implements Tag {

  /**
   * Code 0 with no types given, so its allowed-types array is empty and its handler is null.
   */
  UNKNOWN              (0),
  
  ProcessingSoftware                 (0x00b,  Field.FieldType.ASCII),

  NewSubfileType                     (0x0fe,  Field.FieldType.LONG),
  SubfileType                        (0x0ff,  Field.FieldType.SHORT),
  /**
   * Two allowed types, with LONG listed before SHORT; the stored array keeps this listed order.
   */
  ImageWidth                         (0x100,  Field.FieldType.LONG , Field.FieldType.SHORT),
  ImageLength                        (0x101,  Field.FieldType.LONG , Field.FieldType.SHORT),
  BitsPerSample                      (0x102,  Field.FieldType.SHORT),
  Compression                        (0x103,  Field.FieldType.SHORT),
  PhotometricInterpretation          (0x106,  Field.FieldType.SHORT),
  Thresholding                       (0x107,  Field.FieldType.SHORT),
  CellWidth                          (0x108,  Field.FieldType.SHORT),
  CellLength                         (0x109,  Field.FieldType.SHORT),
  FillOrder                          (0x10a,  Field.FieldType.SHORT),
  DocumentName                       (0x10d,  Field.FieldType.ASCII),
  ImageDescription                   (0x10e,  Field.FieldType.ASCII),
  Make                               (0x10f,  Field.FieldType.ASCII),
  Model                              (0x110,  Field.FieldType.ASCII),
  /**
   * Like the other strip and tile layout tags here, this accepts either a LONG or a SHORT value.
   */
  StripOffsets                       (0x111,  Field.FieldType.LONG,    Field.FieldType.SHORT),
  Orientation                        (0x112,  Field.FieldType.SHORT),
  SamplesPerPixel                    (0x115,  Field.FieldType.SHORT),
  RowsPerStrip                       (0x116,  Field.FieldType.LONG,    Field.FieldType.SHORT),
  StripByteCounts                    (0x117,  Field.FieldType.LONG,    Field.FieldType.SHORT),
  MinSampleValue                     (0x118,  Field.FieldType.SHORT),
  MaxSampleValue                     (0x119,  Field.FieldType.SHORT),
  XResolution                        (0x11a,  Field.FieldType.RATIONAL),
  YResolution                        (0x11b,  Field.FieldType.RATIONAL),
  PlanarConfiguration                (0x11c,  Field.FieldType.SHORT),
  PageName                           (0x11d,  Field.FieldType.ASCII),
  XPosition                          (0x11e,  Field.FieldType.RATIONAL),
  YPosition                          (0x11f,  Field.FieldType.RATIONAL),
  FreeOffsets                        (0x120,  Field.FieldType.LONG),
  FreeByteCounts                     (0x121,  Field.FieldType.LONG),
  GrayResponseUnit                   (0x122,  Field.FieldType.SHORT),
  GrayResponseCurve                  (0x123,  Field.FieldType.SHORT),
  T4Options                          (0x124,  Field.FieldType.LONG),
  T6Options                          (0x125,  Field.FieldType.LONG),
  ResolutionUnit                     (0x128,  Field.FieldType.SHORT),
  PageNumber                         (0x129,  Field.FieldType.SHORT),
  ColorResponseUnit                  (0x12c,  Field.FieldType.SHORT),
  ColorResponseCurve                 (0x12d,  Field.FieldType.SHORT),

  Software                           (0x131,  Field.FieldType.ASCII),
  DateTime                           (0x132,  Field.FieldType.ASCII),
  Artist                             (0x13b,  Field.FieldType.ASCII),
  HostComputer                       (0x13c,  Field.FieldType.ASCII),
  Predictor                          (0x13d,  Field.FieldType.SHORT),
  WhitePoint                         (0x13e,  Field.FieldType.RATIONAL),
  PrimaryChromatics                  (0x13f,  Field.FieldType.RATIONAL),
  ColorMap                           (0x140,  Field.FieldType.SHORT),
  HalftoneHints                      (0x141,  Field.FieldType.SHORT),
  TileWidth                          (0x142,  Field.FieldType.LONG,    Field.FieldType.SHORT),
  TileLength                         (0x143,  Field.FieldType.LONG,    Field.FieldType.SHORT),
  TileOffsets                        (0x144,  Field.FieldType.LONG),
  TileByteCounts                     (0x145,  Field.FieldType.LONG,    Field.FieldType.SHORT),
  InkSet                             (0x14c,  Field.FieldType.SHORT),
  InkNames                           (0x14d,  Field.FieldType.ASCII),
  NumberOfInks                       (0x14e,  Field.FieldType.SHORT),
  DotRange                           (0x150,  Field.FieldType.SHORT,   Field.FieldType.BYTE),
  TargetPrinter                      (0x151,  Field.FieldType.ASCII),
  ExtraSamples                       (0x152,  Field.FieldType.SHORT,   Field.FieldType.BYTE),
  SampleFormat                       (0x153,  Field.FieldType.SHORT),
  /**
   * Built with no type arguments, so getAllowedTypes returns an empty array for this tag and the
   * next.
   */
  SMinSampleValue                    (0x154), // TODO: type undefined
  SMaxSampleValue                    (0x155), // TODO: type undefined
  TransferRange                      (0x156,  Field.FieldType.SHORT),

  /**
   * UNDEFINED is the only allowed type, and no handler is attached to interpret the value.
   */
  JPEGTables                         (0x15b,  Field.FieldType.UNDEFINED),
  
  OPIProxy                           (0x15f,  Field.FieldType.SHORT),

  //Advanced Photography Tags
  GlobalParametersIFD                (0x190,  Field.FieldType.LONG,    Field.FieldType.SHORT),
  ProfileType                        (0x191,  Field.FieldType.SHORT),
  FaxProfile                         (0x192,  Field.FieldType.SHORT),
  CodingMethods                      (0x193,  Field.FieldType.SHORT),
  VersionYear                        (0x194,  Field.FieldType.SHORT),
  ModeNumber                         (0x195,  Field.FieldType.SHORT),

  //Another oddly related tag
  Decode                             (0x1b1,  Field.FieldType.SHORT),
  DefaultImageColor                  (0x1b2,  Field.FieldType.SHORT),

  // JPEG Tags
  JPEGProc                        (0x200,  Field.FieldType.SHORT),
  JPEGInterchangeFormat           (0x201,  Field.FieldType.LONG),
  JPEGInterchangeFormatLength     (0x202,  Field.FieldType.LONG),
  JPEGRestartInterval             (0x203,  Field.FieldType.SHORT),
  JPEGLosslesPredictors           (0x205,  Field.FieldType.SHORT),    // TODO: binary representation
  JPEGPointTransforms             (0x206,  Field.FieldType.SHORT),    // TODO: binary representation
  JPEGQTables                     (0x207,  Field.FieldType.LONG),
  JPEGDCTables                    (0x208,  Field.FieldType.LONG),
  JPEGACTables                    (0x209,  Field.FieldType.LONG),

  // YCbCr Tags
  YCbCrCoefficients                  (0x211,  Field.FieldType.RATIONAL),
  YCbCrSubsampling                   (0x212,  Field.FieldType.SHORT),
  YCbCrPositioning                   (0x213,  Field.FieldType.SHORT),
  /**
   * Only LONG is listed, unlike the RATIONAL coefficients just above.
   */
  ReferenceBlackWhite                (0x214,  Field.FieldType.LONG),

  StripRowCounts                  (0x22f,  Field.FieldType.LONG,    Field.FieldType.SHORT),

  /**
   * Adobe XMP metadata.
   */
  XMP                             (0x2bc,  new XMPFieldHandler(),  Field.FieldType.LONG,    Field.FieldType.SHORT),

  /** ICC color profile. */
  ICCProfile                      (0x8773, new ICCProfileFieldHandler(), Field.FieldType.UNDEFINED),

  /** Pointers to the Exif and GPS sub-IFDs. */
  ExifIFDPointer                  (0x8769, new SubIFDFieldHandler(TagGroup.EXIF), Field.FieldType.LONG,    Field.FieldType.SHORT),
  /**
   * Its handler loads the sub-IFD chain at the stored offset using TagGroup.GPS. That handler's
   * validateValue reports LONG for an IFD or IFD[] value.
   */
  GPSInfoIFDPointer               (0x8825, new SubIFDFieldHandler(TagGroup.GPS),  Field.FieldType.LONG,    Field.FieldType.SHORT),

  /**
   * Declared after 0x8773 and 0x8825 although its code is lower, so output in code order comes
   * from sorting with Tag.BY_CODE_COMPARATOR, not from ordinal order.
   */
  WANG_ANNO_1                        (0x80a4, Field.FieldType.UNDEFINED),
  WANG_ANNO_2                        (0x80a6, Field.FieldType.UNDEFINED),

  IPTC                            (0x83bb, Field.FieldType.UNDEFINED), // IPTC binary data.

  /** Copyright tag. */
  Copyright                          (0x8298, Field.FieldType.ASCII),


  /** embedded Photoshop image resource information, might contain additional XMP data. */
  Photoshop                          (0x8649, Field.FieldType.BYTE),

  // ---------- Virtual Tags ----------
  /**
   * Virtual tag used by the codecs to access the compressed tiles of this IFD.
   */
  TileStreams    (-1, new TilesFieldHandler()),

  /**
   * Virtual tag used by the codecs to access the compressed strips of this IFD.
   */
  StripStreams    (-1, new StripsFieldHandler()),

  /**
   * Virtual tag used by the codec to access the compressed strips of this IFD.
   */
  JPEG6Streams    (-1, new JPEG6FieldHandler());

  /**
   * Tag number as read from or written to the stream; -1 for the three virtual tags.
   */
  private final int code;
  /**
   * Types a value of this tag may have, in the order passed to the constructor; empty when none
   * were passed.
   */
  private final Field.FieldType[] allowedTypes;
  /**
   * Set only for XMP, ICCProfile, the two sub-IFD pointers and the three virtual tags; null for
   * every other constant.
   */
  private final FieldHandler handler;

  /**
   * Delegates with a null handler. A call with no type arguments yields an empty varargs array,
   * not null.
   */
  private TIFF6(int code, Field.FieldType... allowed) {
    this(code, null, allowed);
  }
  /**
   * Keeps the varargs array as passed, without copying it.
   */
  private TIFF6(int code, FieldHandler handler, Field.FieldType... allowed) {
    this.code = code;
    this.handler = handler;
    this.allowedTypes = allowed;
  }

  /**
   * Returns the stored array itself, so a change made by one caller is seen by every later caller
   * for this tag.
   */
  public Field.FieldType[] getAllowedTypes() {
    return allowedTypes;
  }

  public int getCode() {
    return code;
  }
  
  /**
   * May be null, for constants declared without a handler.
   */
  public FieldHandler getHandler() {
    return handler;
  }
}
