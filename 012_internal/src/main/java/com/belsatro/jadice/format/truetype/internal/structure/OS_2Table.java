/*
 * Reads a font's OS/2 table into fields exposed by getters, and uses the fsType flags to answer
 * whether the font may be subset. load must consume the fields in their fixed order and widths,
 * since each read advances the stream. Signed 16-bit metrics go into short, unsigned 16-bit values
 * into int, and unsigned 32-bit values into long. Fields that only later table versions carry are
 * read only when the version read first allows them; otherwise they stay zero.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

public class OS_2Table extends TrueTypeTable
{

  private int version;
  private short xAvgCharWidth;
  private int usWeightClass;
  private int usWidthClass;
  private int fsType;
  private short ySubscriptXSize;
  private short ySubscriptYSize;
  private short ySubscriptXOffset;
  private short ySubscriptYOffset;
  private short ySuperscriptXSize;
  private short ySuperscriptYSize;
  private short ySuperscriptXOffset;
  private short ySuperscriptYOffset;
  private short yStrikeoutSize;
  private short yStrikeoutPosition;
  private short sFamilyClass;
  private byte[] panose;
  private long ulUnicodeRange1;
  private long ulUnicodeRange2;
  private long ulUnicodeRange3;
  private long ulUnicodeRange4;
  private char[] achVendID;
  private int fsSelection;
  private int usFirstCharIndex;
  private int usLastCharIndex;
  private short sTypoAscender;
  private short sTypoDescender;
  private short sTypoLineGap;
  private int usWinAscent;
  private int usWinDescent;
  private long ulCodePageRange1;
  private long ulCodePageRange2;
  private short sxHeight;
  private short sCapHeight;
  private int usDefaultChar;
  private int usBreakChar;
  private int usMaxContext;

  public OS_2Table()
  {
    super(OS_2_TABLE);

  }

  private static final int FSTYPE_EMBEDDING_INSTALLABLE = 0x0000;
  private static final int FSTYPE_EMBEDDING_RESTRICTED = 0x0002;
  private static final int FSTYPE_EMBEDDING_PREVIEW_PRINT = 0x0004;
  private static final int FSTYPE_EMBEDDING_EDITABLE = 0x0008;
  private static final int FSTYPE_EMBEDDING_BITMAP_ONLY = 0x0200;

  /**
   * fsType bit 0x0100 forbids subsetting and bit 0x0002 marks restricted embedding; the other
   * constants name further embedding bits.
   */
  private static final int FSTYPE_SUBSETTING_NO = 0x0100;

  public boolean subsettingAllowed()
  {
    // Both bits must be clear; e.g. fsType 0x0008 allows subsetting, while 0x0100 or 0x0002 alone
    // forbids it.
    return (fsType & FSTYPE_SUBSETTING_NO) == 0
        && (fsType & FSTYPE_EMBEDDING_RESTRICTED) == 0;
  }

  @Override
  protected void load(TrueTypeDataInput stream, long offset, long length)
      throws RuntimeIOException
  {
    // Read first because it decides how many trailing fields follow below.
    version = stream.readUnsignedShort();
    // Signed reads keep negative design-unit values negative, while unsigned 16-bit reads land in
    // int so that 65535 stays 65535.
    xAvgCharWidth = stream.readSignedShort();
    usWeightClass = stream.readUnsignedShort();
    usWidthClass = stream.readUnsignedShort();
    // This is the flag word tested by subsettingAllowed.
    fsType = stream.readUnsignedShort();
    ySubscriptXSize = stream.readSignedShort();
    ySubscriptYSize = stream.readSignedShort();
    ySubscriptXOffset = stream.readSignedShort();
    ySubscriptYOffset = stream.readSignedShort();
    ySuperscriptXSize = stream.readSignedShort();
    ySuperscriptYSize = stream.readSignedShort();
    ySuperscriptXOffset = stream.readSignedShort();
    ySuperscriptYOffset = stream.readSignedShort();
    yStrikeoutSize = stream.readSignedShort();
    yStrikeoutPosition = stream.readSignedShort();
    sFamilyClass = stream.readSignedShort();

    // The ten classification bytes are copied as read, without interpretation.
    panose = new byte[10];
    stream.readFully(panose);

    // Each unsigned 32-bit bit field is held in long so that a set top bit does not make it
    // negative.
    ulUnicodeRange1 = stream.readUnsignedInt();
    ulUnicodeRange2 = stream.readUnsignedInt();
    ulUnicodeRange3 = stream.readUnsignedInt();
    ulUnicodeRange4 = stream.readUnsignedInt();

    // The vendor tag is four raw bytes turned into chars one by one.
    byte[] achTag = new byte[4];
    stream.readFully(achTag);

    achVendID = new char[4];

    for (int i = 0; i < achTag.length; i++)
    {
      achVendID[i] = (char) (achTag[i] & 0xff);
    }

    fsSelection = stream.readUnsignedShort();
    usFirstCharIndex = stream.readUnsignedShort();
    usLastCharIndex = stream.readUnsignedShort();
    sTypoAscender = stream.readSignedShort();
    sTypoDescender = stream.readSignedShort();
    sTypoLineGap = stream.readSignedShort();
    usWinAscent = stream.readUnsignedShort();
    usWinDescent = stream.readUnsignedShort();

    // A version 0 table ends after usWinDescent, so reading further would run past it.
    if (version >= 1)
    {
      ulCodePageRange1 = stream.readUnsignedInt();
      ulCodePageRange2 = stream.readUnsignedInt();

      // Version 2 adds these five fields; nothing after usMaxContext is read for any version.
      if (version >= 2)
      {
        sxHeight = stream.readSignedShort();
        sCapHeight = stream.readSignedShort();
        usDefaultChar = stream.readUnsignedShort();
        usBreakChar = stream.readUnsignedShort();
        usMaxContext = stream.readUnsignedShort();
      }
    }
  }

  @Override
  protected void write(TrueTypeDataOutput stream) throws RuntimeIOException
  {
    throw new RuntimeException("OS_2Table write() not implemented yet");
  }

  @Override
  protected long getLength()
  {
    throw new RuntimeException("OS_2Table getLength() not implemented yet");
  }

  /**
   * Reads 0 before any load; the higher the value, the more of the optional fields below were
   * filled.
   */
  public int getVersion()
  {
    return version;
  }

  public short getXAvgCharWidth()
  {
    return xAvgCharWidth;
  }

  public int getUsWeightClass()
  {
    return usWeightClass;
  }

  public int getUsWidthClass()
  {
    return usWidthClass;
  }

  public int getFsType()
  {
    return fsType;
  }

  public short getYSubscriptXSize()
  {
    return ySubscriptXSize;
  }

  public short getYSubscriptYSize()
  {
    return ySubscriptYSize;
  }

  public short getYSubscriptXOffset()
  {
    return ySubscriptXOffset;
  }

  public short getYSubscriptYOffset()
  {
    return ySubscriptYOffset;
  }

  public short getYSuperscriptXSize()
  {
    return ySuperscriptXSize;
  }

  public short getYSuperscriptYSize()
  {
    return ySuperscriptYSize;
  }

  public short getYSuperscriptXOffset()
  {
    return ySuperscriptXOffset;
  }

  public short getYSuperscriptYOffset()
  {
    return ySuperscriptYOffset;
  }

  public short getYStrikeoutSize()
  {
    return yStrikeoutSize;
  }

  public short getYStrikeoutPosition()
  {
    return yStrikeoutPosition;
  }

  public short getSFamilyClass()
  {
    return sFamilyClass;
  }

  /**
   * Returns the array held by this table, so a caller's changes show here.
   */
  public byte[] getPanose()
  {
    return panose;
  }

  public long getUlUnicodeRange1()
  {
    return ulUnicodeRange1;
  }

  public long getUlUnicodeRange2()
  {
    return ulUnicodeRange2;
  }

  public long getUlUnicodeRange3()
  {
    return ulUnicodeRange3;
  }

  public long getUlUnicodeRange4()
  {
    return ulUnicodeRange4;
  }

  /**
   * Also returns the internal array.
   */
  public char[] getAchVendID()
  {
    return achVendID;
  }

  public int getFsSelection()
  {
    return fsSelection;
  }

  public int getUsFirstCharIndex()
  {
    return usFirstCharIndex;
  }

  public int getUsLastCharIndex()
  {
    return usLastCharIndex;
  }

  public short getSTypoAscender()
  {
    return sTypoAscender;
  }

  public short getSTypoDescender()
  {
    return sTypoDescender;
  }

  public short getSTypoLineGap()
  {
    return sTypoLineGap;
  }

  /**
   * Win ascent and descent are unsigned, so they are held in int and are never negative.
   */
  public int getUsWinAscent()
  {
    return usWinAscent;
  }

  public int getUsWinDescent()
  {
    return usWinDescent;
  }

  /**
   * Stays 0 unless the version was at least 1.
   */
  public long getUlCodePageRange1()
  {
    return ulCodePageRange1;
  }

  public long getUlCodePageRange2()
  {
    return ulCodePageRange2;
  }

  /**
   * Stays 0 unless the version was at least 2.
   */
  public short getSxHeight()
  {
    return sxHeight;
  }

  public short getSCapHeight()
  {
    return sCapHeight;
  }

  public int getUsDefaultChar()
  {
    return usDefaultChar;
  }

  public int getUsBreakChar()
  {
    return usBreakChar;
  }

  public int getUsMaxContext()
  {
    return usMaxContext;
  }
}
