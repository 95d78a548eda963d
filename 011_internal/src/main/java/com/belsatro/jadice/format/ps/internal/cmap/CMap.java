package com.belsatro.jadice.format.ps.internal.cmap;

import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.objects.PSArrayObject;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;
import com.belsatro.jadice.format.ps.internal.objects.PSStringObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds a cmap data structure: the cmap dictionary entries together with the code space, the
 * notdef ranges, the CID ranges and the base font ranges.
 */
public class CMap extends PSDictionaryObject
{

  // Dictionary Keys
  public static final PSNameObject CIDSYSTEMINFO = PSUtils.getNameFromString("CIDSystemInfo");
  public static final PSNameObject CMAPNAME = PSUtils.getNameFromString("CMapName");
  public static final PSNameObject CMAPTYPE = PSUtils.getNameFromString("CMapType");
  public static final PSNameObject CMAPVERSION = PSUtils.getNameFromString("CMapVersion");
  public static final PSNameObject UIDOFFSET = PSUtils.getNameFromString("UIDOffset");
  public static final PSNameObject WMODE = PSUtils.getNameFromString("WMode");
  public static final PSNameObject XUID = PSUtils.getNameFromString("XUID");

  /**
   * codeSpace holds the code space ranges; the other three map codes to notdef values, CIDs and
   * base font codes. Each starts empty and is filled by the add methods or useCmap.
   */
  protected BaseFontSpace baseFontSpace = new BaseFontSpace();
  protected CIDSpace cidSpace = new CIDSpace();
  protected CodeSpace codeSpace = new CodeSpace();
  protected MappingSpace notDefSpace = new MappingSpace();


  /**
   * Construct the cmap with the number of sources
   */
  public CMap(int numMaps)
  {
    // 3 extra dictionary entries
    super(numMaps + 3);
    // The three slots above numMaps leave room for extra entries, and capacity still grows beyond
    // that when needed.
    setIncreaseCapacityOnDemand(true);
  }


  /**
   * Creates a cmap holding the entries of the given dictionary.
   */
  public CMap(PSDictionaryObject dictionary)
  {
    super();
    // 3 extra dictionary entries
    maxLength = dictionary.maxLength() + 3;
    setIncreaseCapacityOnDemand(true);
    Iterator<Map.Entry<PSObject, PSObject>> entries = dictionary.iterator();
    while (entries.hasNext())
    {
      Map.Entry<PSObject, PSObject> ent = entries.next();
      addEntry(ent.getKey(), ent.getValue());
    }
  }


  /**
   * Add a code space range to the cmap.
   */
  public void addCodeRange(Range newRange)
  {
    codeSpace.addRange(newRange);
  }


  /**
   * Add a code range to the space
   */
  public void addCodeRange(byte[] lowBuffer, byte[] highBuffer)
  {
    // A plain Range, because code space ranges carry no destination value.
    codeSpace.addRange(new Range(lowBuffer, highBuffer));
  }


  /**
   * Get the code space range for the given code
   * 
   * @return the Range or null
   */
  public Range getMatchingCodeRange(byte[] code)
  {
    return codeSpace.getMatchingRange(code);
  }


  /**
   * Get the code space range for the given code
   * 
   * @return the Range or null
   */
  public Range getMatchingCodeRange(byte[] code, int off, int len)
  {
    return codeSpace.getMatchingRange(code, off, len);
  }


  /**
   * Does the code space range exist for the given code
   * 
   * @return true or false
   */
  public boolean matchesCodeSpace(byte[] code)
  {
    return codeSpace.matches(code);
  }


  /**
   * Does the code space range exist for the given code
   * 
   * @return true or false
   */
  public boolean matchesCodeSpace(byte[] code, int off, int len)
  {
    return codeSpace.matches(code, off, len);
  }


  /**
   * @return the codeSpace
   */
  public CodeSpace getCodeSpace()
  {
    return codeSpace;
  }


  /**
   * Adds all ranges of the given cmap to this cmap.
   * 
   * @param src the source cmap
   */
  public void useCmap(CMap src)
  {
    // A null source leaves this cmap unchanged.
    if (src == null)
      return;

    Iterator<Range> ranges;
    // Ranges are appended in the order code space, notdef, CID, base font. The CID and base font
    // casts hold because those spaces accept only their own range type.
    Iterator<Range> codeRanges = src.getCodeSpace().getRangeIterator();
    while (codeRanges.hasNext())
      addCodeRange(codeRanges.next());

    ranges = src.getNotDefSpace().getRangeIterator();
    while (ranges.hasNext())
      addNotDefRange((MappingRange) ranges.next());

    ranges = src.getCIDSpace().getRangeIterator();
    while (ranges.hasNext())
      addCIDRange((CIDRange) ranges.next());

    ranges = src.getBaseFontSpace().getRangeIterator();
    while (ranges.hasNext())
      addBaseFontRange((BaseFontRange) ranges.next());
  }


  /**
   * Add a notdef range to the cmap.
   */
  public void addNotDefRange(MappingRange mappingRange)
  {
    notDefSpace.addRange(mappingRange);
  }


  /**
   * Add a notdef range to the cmap.
   */
  public void addNotDefRange(byte[] lowBuffer, byte[] highBuffer, long baseUnits)
  {
    // baseUnits becomes the destination value, which getNoDefCode returns unchanged for every code
    // in the range.
    notDefSpace.addRange(new MappingRange(lowBuffer, highBuffer, baseUnits));
  }


  /**
   * Get the notdef space range for the given code
   * 
   * @param code the code
   * @return the Range or null
   */
  public MappingRange getMatchingNotDefRange(byte[] code)
  {
    return notDefSpace.getMatchingMappingRange(code);
  }


  /**
   * Get the notdef space range for the given code
   * 
   * @param code the code
   * @return the Range or null
   */
  public MappingRange getMatchingNotDefRange(byte[] code, int off, int len)
  {
    return notDefSpace.getMatchingMappingRange(code, off, len);
  }


  /**
   * Does the notdef space range exist for the given code
   * 
   * @param code the code
   * @return true or false
   */
  public boolean matchesNotDefSpace(byte[] code)
  {
    return notDefSpace.matches(code);
  }


  /**
   * Does the notdef space range exist for the given code
   * 
   * @param code the code
   * @return true or false
   */
  public boolean matchesNotDefSpace(byte[] code, int off, int len)
  {
    return notDefSpace.matches(code, off, len);
  }


  /**
   * Get the notdef code units for the given code.
   * 
   * @param code the code
   * @return the notdef code units
   */
  public long getNoDefCode(byte[] code)
  {
    return getNoDefCode(code, 0, code.length);
  }


  /**
   * Get the notdef code units for the given code.
   * 
   * @param code the code
   * @return the notdef code units
   */
  public long getNoDefCode(byte[] code, int off, int len)
  {
    // 0 when no notdef range matches the code.
    long result = 0;
    MappingRange notDefMapppingRange = getMatchingNotDefRange(code, off, len);
    if (notDefMapppingRange != null)
      result = notDefMapppingRange.getDestinationValue();
    return result;
  }


  /**
   * @return the notDefSpace
   */
  public MappingSpace getNotDefSpace()
  {
    return notDefSpace;
  }


  /**
   * Add a CID range to the cmap.
   */
  public void addCIDRange(CIDRange cidRange)
  {
    cidSpace.addRange(cidRange);
  }


  /**
   * Add a CID range to the cmap.
   */
  public void addCIDRange(byte[] lowBuffer, byte[] highBuffer, long baseCIDUnits)
  {
    // baseCIDUnits is the CID of lowBuffer; higher codes add their distance, as in
    // CIDRange.getCIDForCode.
    cidSpace.addRange(new CIDRange(lowBuffer, highBuffer, baseCIDUnits));
  }


  /**
   * Get the CID space range for the given code
   * 
   * @return the MappingRange or null
   */
  public CIDRange getMatchingCIDRange(byte[] code)
  {
    // The cast holds because CIDSpace.addRange rejects every other non-null range type.
    return (CIDRange) cidSpace.getMatchingRange(code);
  }


  /**
   * Get the CID space range for the given code
   * 
   * @return the MappingRange or null
   */
  public CIDRange getMatchingCIDRange(byte[] code, int off, int len)
  {
    return (CIDRange) cidSpace.getMatchingRange(code, off, len);
  }


  /**
   * Get all CID ranges from the CIDSpace containing a given code length
   * 
   * @return the range list or null
   */
  public List<Range> getCIDRangesWithLength(int codeLen)
  {
    // Null, not an empty list, when no CID range has this length, so callers must check for null.
    List<Range> result = null;
    Iterator<Range> ranges = cidSpace.getRangeIterator();
    while (ranges.hasNext())
    {
      Range rr = ranges.next();
      if (rr.getRangeLength() == codeLen)
      {
        if (result == null)
          result = new ArrayList<Range>();
        result.add(rr);
      }
    }
    return result;
  }


  /**
   * Does the CID space range exist for the given code
   * 
   * @return true or false
   */
  public boolean matchesCIDSpace(byte[] code)
  {
    return cidSpace.matches(code);
  }


  /**
   * Does the CID space range exist for the given code
   * 
   * @param code the code
   * @return true or false
   */
  public boolean matchesCIDSpace(byte[] code, int off, int len)
  {
    return cidSpace.matches(code, off, len);
  }


  /**
   * Get the CID code units for the given code.
   * 
   * @param code the code
   * @return the CID code units
   */
  public long getCIDCode(byte[] code)
  {
    return getCIDCode(code, 0, code.length);
  }


  /**
   * Get the CID code units for the given code.
   * 
   * @param code the code
   * @return the CID code units
   */
  public long getCIDCode(byte[] code, int off, int len)
  {
    // 0 when no CID range matches, which equals CIDRange.DEFAULT_NOTDEF_CID.
    long result = 0;
    CIDRange cidRange = getMatchingCIDRange(code, off, len);
    if (cidRange != null)
      result = cidRange.getCIDForCode(code, off, len);
    return result;
  }


  /**
   * @return the cidSpace
   */
  public CIDSpace getCIDSpace()
  {
    return cidSpace;
  }


  /**
   * Add a base font range to the cmap.
   */
  public void addBaseFontRange(BaseFontRange baseFontRange)
  {
    baseFontSpace.addRange(baseFontRange);
  }


  /**
   * Add a string based base font range to the cmap.
   */
  public void addBaseFontRange(byte[] lowBuffer, byte[] highBuffer, PSStringObject baseName)
  {
    // A hex baseName becomes a starting byte code; any other string becomes one name for the whole
    // range.
    baseFontSpace.addRange(new BaseFontRange(lowBuffer, highBuffer, baseName));
  }


  /**
   * Add a array based base font range to the cmap.
   */
  public void addBaseFontRange(byte[] lowBuffer, byte[] highBuffer, PSArrayObject baseArray)
  {
    // The array must be non-null and non-empty, or BaseFontRange throws RANGECHECK.
    baseFontSpace.addRange(new BaseFontRange(lowBuffer, highBuffer, baseArray));
  }


  /**
   * Get the BaseFont space range for the given code
   * 
   * @return the BaseFontRange or null
   */
  public BaseFontRange getMatchingBaseFontRange(byte[] code)
  {
    return baseFontSpace.getMatchingBaseFontRange(code);
  }


  /**
   * Get the BaseFont space range for the given code
   * 
   * @return the BaseFontRange or null
   */
  public BaseFontRange getMatchingBaseFontRange(byte[] code, int off, int len)
  {
    return baseFontSpace.getMatchingBaseFontRange(code, off, len);
  }


  /**
   * Does the BaseFont space range exist for the given code
   * 
   * @return true or false
   */
  public boolean matchesBaseFontSpace(byte[] code)
  {
    return baseFontSpace.matches(code);
  }


  /**
   * Does the BaseFont space range exist for the given code
   * 
   * @return true or false
   */
  public boolean matchesBaseFontSpace(byte[] code, int off, int len)
  {
    return baseFontSpace.matches(code, off, len);
  }


  /**
   * Get the base font code for the given code
   * 
   * @param code the code
   * @return the base font code
   */
  public BaseFontCode getBaseFontCode(byte[] code)
  {
    // A code without a base font range yields the shared NOTDEF_BASEFONTCODE rather than null.
    BaseFontCode result = BaseFontCode.NOTDEF_BASEFONTCODE;
    BaseFontRange baseFontRange = getMatchingBaseFontRange(code);
    if (baseFontRange != null)
      result = baseFontRange.getDestinationForCode(code);
    return result;
  }


  /**
   * Get the base font code for the given code
   * 
   * @param code the code
   * @return the base font code
   */
  public BaseFontCode getBaseFontCode(byte[] code, int off, int len)
  {
    // Same fallback as the single-argument form, applied to the code slice at off and len.
    BaseFontCode result = BaseFontCode.NOTDEF_BASEFONTCODE;
    BaseFontRange baseFontRange = getMatchingBaseFontRange(code, off, len);
    if (baseFontRange != null)
      result = baseFontRange.getDestinationForCode(code, off, len);
    return result;
  }


  /**
   * @return the baseFontSpace
   */
  public BaseFontSpace getBaseFontSpace()
  {
    return baseFontSpace;
  }


  @Override
  public void addEntry(PSObject key, PSObject value)
  {
    super.addEntry(key, value);
  }

}
