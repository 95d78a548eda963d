package com.belsatro.jadice.format.modca.internal.linemode;

import com.belsatro.jadice.document.internal.codec.modca.CpConvert;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Line Descriptor (LND) of a data map: how one line record is placed and which LND follows.
 */
public class LND_Element {
  /** 1-based position of this LND in its data map */
  public int id;

  /** Line descriptor flags */
  public int LNDFlgs;

  /** Inline and baseline position */
  public int IPos;
  public int BPos;

  /** Text orientation: inline orientation in the high, baseline orientation in the low 16 bits */
  public int txtOrent;

  /** Primary font local id */
  public int FntLID;

  /** Channel code */
  public int ChnlCde;

  /** Next LND (1-based) if spacing, if reusing data and if conditional processing */
  public int NLNDsp;
  public int NLNDreu;
  public int NLNDccp;

  /** Suppression token name */
  public String SupName;

  /** Start and length of the data in the record; a length of 0xFFFF takes the rest */
  public int DataStrt;
  public int DataLgth;

  /** Conditional processing control id */
  public int CCPID;

  private final ModcaStruct lnd;

  public LND_Element(ModcaStruct m, int id) {
    if (m.getCode() != MODCAConstants.LND) {
      throw new IllegalArgumentException("No LND element");
    }
    this.lnd = m;
    this.id = id;
    LNDFlgs = m.getInt(0, 2);
    IPos = m.getSInt(2, 2);
    BPos = m.getSInt(4, 2);
    txtOrent = m.getInt(6, 4);
    FntLID = m.getInt(10, 1);
    ChnlCde = m.getInt(11, 1);
    NLNDsp = m.getInt(14, 2);
    NLNDreu = m.getInt(16, 2);
    try {
      SupName = CpConvert.getConv(m.getCodePage()).toString(m.getData(), 18, 8);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException("Unsupported code page in LND element", e);
    }
    DataStrt = m.getInt(27, 4);
    DataLgth = m.getInt(31, 2);
    if (m.getData().length >= 40) {
      NLNDccp = m.getInt(35, 2);
      CCPID = m.getInt(38, 2);
    }
  }

  private boolean flag(int bit) {
    return (LNDFlgs & (0x8000 >>> bit)) != 0;
  }

  public boolean flagReuseRecord() {
    return flag(6);
  }

  public boolean flagGenerateInlinePosition() {
    return flag(2);
  }

  public boolean flagGenerateBaselinePosition() {
    return flag(3);
  }

  public boolean flagGenerateFontChange() {
    return flag(4);
  }

  public boolean flagRelativeBaselinePosition() {
    return flag(13);
  }

  public boolean flagUseFixedData() {
    return flag(7);
  }

  public boolean flagConditionalProcessing() {
    return flag(11);
  }

  public boolean flagResourceObjectInclude() {
    return flag(12);
  }

  public int getInlineOrientation() {
    return txtOrent >>> 16;
  }

  public int getBaselineOrientation() {
    return txtOrent & 0xFFFF;
  }

  /**
   * @return the triplets of this LND with the given id
   */
  public List<ModcaStruct.Triplet> getTriplet(int tripletId) {
    List<ModcaStruct.Triplet> result = new ArrayList<ModcaStruct.Triplet>();
    for (ModcaStruct.Triplet t : lnd.getTriplets()) {
      if ((0xFF & t.bId) == tripletId) {
        result.add(t);
      }
    }
    return result;
  }
}
