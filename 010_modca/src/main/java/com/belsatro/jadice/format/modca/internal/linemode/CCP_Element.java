/*
 * Parses a CCP structure into header fields and a list of repeating groups, and resolves which
 * group applies to a text. findCCP starts at the CCP with a given id and tests its groups in order
 * against the text. If none matches, it moves to the CCP named by NxtCCPid until a group matches,
 * the chain ends at id 0, or the hop limit is reached. Groups read RGLgth from their enclosing
 * element, so init must set it before creating any group.
 */
package com.belsatro.jadice.format.modca.internal.linemode;

import com.belsatro.jadice.document.internal.codec.modca.CpConvert;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CCP_Element {
  /** the id of this CCP */
  private int CCPid;

  /** points to the new CCP map (id) */
  private int NxtCCPid;

  /** Control flags */
  private int CCPFlgs;

  /** number of repeating groups on the CCP */
  private int NumRGs;

  /** Length of the repeating group */
  private int RGLgth;

  /** combined length of the comparison strings */
  private int CSLgth;

  public class CCP_RG_Data {
    /** Timing of action */
    public int Timing_of_Action;

    /** Medium map action */
    public int Medium_Map_Action;

    /** Medium map name */
    public String Medium_Map_Name;

    /** Data map action */
    public int Data_Map_Action;

    /** Data map name */
    public String Data_Map_Name;

    /** Comparison mode */
    public int Comparison;

    /** Comparison string */
    public String Comparison_String;

    /**
     * Group layout: byte 0 timing, 1 medium map action, 2-9 medium map name, 10 data map action,
     * 11-18 data map name, 19 comparison mode, and bytes from 20 up to RGLgth the comparison
     * string; e.g. RGLgth 28 leaves eight bytes for the string. Byte casts sign-extend, so values
     * from 0x80 up become negative.
     */
    private CCP_RG_Data(byte[] Data, int codePage) {
      Timing_of_Action = (int) Data[0];
      Medium_Map_Action = (int) Data[1];
      try {
        Medium_Map_Name = CpConvert.getConv(codePage).toString(Data, 2, 8);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      Data_Map_Action = (int) Data[10];
      try {
        Data_Map_Name = CpConvert.getConv(codePage).toString(Data, 11, 8);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      Comparison = (int) Data[19];
      // If this decode fails, the string stays null, and compare's null check treats the group as
      // not equal.
      try {
        Comparison_String = CpConvert.getConv(codePage).toString(Data, 20, RGLgth - 20);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }

    public String toString() {
      String ret = "";

      ret += "----------------------------------------";
      ret += "\n";
      ret += "Timing_of_Action = '" + Timing_of_Action + "'";
      ret += "\n";
      ret += "Medium_Map_Action = '" + Medium_Map_Action + "'";
      ret += "\n";
      ret += "Medium_Map_Name = '" + Medium_Map_Name + "'";
      ret += "\n";
      ret += "Data_Map_Action = '" + Data_Map_Action + "'";
      ret += "\n";
      ret += "Data_Map_Name = '" + Data_Map_Name + "'";
      ret += "\n";
      ret += "Comparison = '" + Comparison + "'";
      ret += "\n";
      ret += "Comparison_String = '" + Comparison_String + "'";
      ret += "\n";
      ret += "----------------------------------------";

      return ret;
    }

  }

  /** The repeating groups */
  private final List<CCP_RG_Data> rGroups = new ArrayList<CCP_RG_Data>();

  public CCP_Element(ModcaStruct m) {
    if (m.getCode() != MODCAConstants.CCP) {
      throw new IllegalArgumentException("No CCP element");
    } else {
      init(m);
    }
  }

  private void init(ModcaStruct m) {
    // Header layout: bytes 0-1 id, 2-3 next id, 4 flags, 6-7 group count, 8-9 group length, 10-11
    // comparison string length; byte 5 is not read, and groups start at byte 12.
    CCPid = m.getInt(0, 2);
    NxtCCPid = m.getInt(2, 2);
    CCPFlgs = m.getInt(4, 1);
    NumRGs = m.getInt(6, 2);
    RGLgth = m.getInt(8, 2);
    CSLgth = m.getInt(10, 2);

    // Each group needs its 20 fixed bytes, and all groups must fit after the 12-byte header. The
    // size is computed in long so a large count cannot overflow; e.g. NumRGs 2 with RGLgth 28
    // needs 12 + 56 = 68 bytes.
    if (NumRGs > 0) {
      byte[] structData = m.getData();
      if (RGLgth < 20 || structData == null || 12L + (long) NumRGs * RGLgth > structData.length) {
        throw new IllegalArgumentException("Invalid CCP repeating group layout: NumRGs=" + NumRGs + ", RGLgth=" + RGLgth);
      }
    }

    // One buffer is reused for every group, so each CCP_RG_Data must extract its values during
    // construction, as its constructor does.
    byte[] Data = new byte[RGLgth];
    for (int i = 0; i < NumRGs; i++) {
      // Group i starts at 12 + i * RGLgth, e.g. group 1 with length 28 starts at byte 40.
      System.arraycopy(m.getData(), 12 + i * RGLgth, /* source */
      Data, /* destination */
      0, /* offset */
      RGLgth /* length */
      );
      CCP_RG_Data o = new CCP_RG_Data(Data, m.getCodePage());
      rGroups.add(o);
    }
  }

  public String toString() {
    String ret = "";

    ret += "================================================================================";
    ret += "\n";
    ret += "CCPid = '" + CCPid + "'";
    ret += "\n";
    ret += "NxtCCPid = '" + NxtCCPid + "'";
    ret += "\n";
    ret += "CCPFlgs = '" + CCPFlgs + "'";
    ret += "\n";
    ret += "NumRGs = '" + NumRGs + "'";
    ret += "\n";
    ret += "RGLgth = '" + RGLgth + "'";
    ret += "\n";
    ret += "CSLgth = '" + CSLgth + "'";
    ret += "\n";
    ret += "--- RGs start ---";
    ret += "\n";
    Iterator<CCP_RG_Data> iter = rGroups.iterator();
    CCP_RG_Data o;
    while (iter.hasNext()) {
      o = iter.next();
      ret += o.toString();
      ret += "\n";
    }
    ret += "--- RGs end -----";
    ret += "\n";
    ret += "================================================================================";

    return ret;
  }

  /**
   * Returns the first group that applies, or null. Mode 1 needs a decoded string equal to text.
   * Mode 7 matches any text, so later groups are never reached. Any other mode is reported on
   * standard error and skipped.
   */
  private CCP_RG_Data compare(String text) {
    Iterator<CCP_RG_Data> iter = rGroups.iterator();
    CCP_RG_Data o;
    while (iter.hasNext()) {
      o = iter.next();

      switch (o.Comparison) {
      case 1: // equal
        if (o.Comparison_String != null && o.Comparison_String.equals(text)) {
          return o;
        } else {
          continue;
        }
      case 7: // always perform specified action
        return o;
      default:
        System.err.println("Compare mode " + o.Comparison + " not supported");
        continue;
      }
    }

    return null;
  }

  /**
   * Returns the first element whose CCPid equals i, so with duplicate ids the earlier list entry
   * wins; returns null if none matches.
   */
  private static CCP_Element findCCP_Element(List<CCP_Element> ccpElements, int i) {
    Iterator<CCP_Element> iter = ccpElements.iterator();
    CCP_Element e;
    while (iter.hasNext()) {
      e = iter.next();
      if (e.CCPid == i) {
        return e;
      }
    }

    return null;
  }

  /**
   * A missing start CCP or a missing next CCP throws IllegalArgumentException, while reaching the
   * end of the chain without a match returns null.
   */
  public static CCP_RG_Data findCCP(List<CCP_Element> ccpElements, String text, int i) {
    CCP_Element e = findCCP_Element(ccpElements, i);
    if (e == null) {
      throw new IllegalArgumentException("CCP not found: " + i);
    } else {
      int hops = 0;
      while (true) {
        CCP_RG_Data o = e.compare(text);
        if (o != null) {
          return o;
        } else {
          // hops counts links followed and stops once it exceeds the list size, so a cycle cannot
          // loop forever. With three elements where ids 5 and 6 point at each other, three links
          // are followed and the fourth attempt returns null.
          if (e.NxtCCPid == 0 || ++hops > ccpElements.size()) {
            return null;
          } else {
            int next = e.NxtCCPid;
            e = findCCP_Element(ccpElements, next);
            if (e == null) {
              throw new IllegalArgumentException("CCP not found: " + next);
            }
          }
        }
      }
    }
  }
}
