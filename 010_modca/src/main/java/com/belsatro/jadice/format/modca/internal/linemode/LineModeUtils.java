package com.belsatro.jadice.format.modca.internal.linemode;

import com.belsatro.jadice.format.modca.LineModeParameters;
import com.belsatro.jadice.format.modca.internal.ModcaUtils;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to the parts of a page map (BPM) that line data is formatted with.
 */
public final class LineModeUtils {

  private LineModeUtils() {
  }

  /** the conditional processing controls (CCP) of the page map */
  public static List<CCP_Element> getCCP_Elements(ModcaStruct bpm) {
    List<CCP_Element> result = new ArrayList<CCP_Element>();
    for (ModcaStruct ccp : ModcaUtils.getElements(bpm, MODCAConstants.CCP, true)) {
      result.add(new CCP_Element(ccp));
    }
    return result;
  }

  /** the first data map (BDM) of the page map */
  public static ModcaStruct getBDM(ModcaStruct bpm) {
    List<ModcaStruct> bdm = ModcaUtils.getElements(bpm, MODCAConstants.BDM, true);
    if (bdm.isEmpty()) {
      throw new IllegalArgumentException("No BDM element found");
    }
    return bdm.get(0);
  }

  /** the line descriptors (LND) of the data map, numbered from 1 */
  public static List<LND_Element> getLND_Elements(ModcaStruct bdm) {
    List<LND_Element> result = new ArrayList<LND_Element>();
    for (ModcaStruct lnd : ModcaUtils.getElements(bdm, MODCAConstants.LND, true)) {
      result.add(new LND_Element(lnd, result.size() + 1));
    }
    return result;
  }

  /** the table reference character following the carriage control character of the line */
  public static int getTRC_Byte(LineModeParameters lmp) {
    return 0xFF & lmp.lineData.getLine()[1];
  }
}
