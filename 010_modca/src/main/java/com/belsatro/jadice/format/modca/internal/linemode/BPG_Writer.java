/*
 * The constructor creates a BPG structure with eight zero data bytes, the given code page and the
 * AFP flag. Each add call appends a child in call order. create then appends a matching EPG and
 * returns the BPG, so it must come after the last add.
 */
package com.belsatro.jadice.format.modca.internal.linemode;

import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;

/**
 * Generate a BPG element
 * 
 */
public class BPG_Writer {
  private ModcaStruct bpg = null;

  public BPG_Writer(int codePage) {
    bpg = ModcaStruct.create(null, MODCAConstants.BPG, new byte[8]);
    bpg.setCodePage(codePage);
    bpg.setAFP(true);
  }

  public void add(ModcaStruct data) {
    bpg.addChild(data);
  }

  public ModcaStruct create() {
    ModcaStruct mapCoe = ModcaStruct.create(null, MODCAConstants.EPG, new byte[8]);
    mapCoe.setCodePage(bpg.getCodePage());
    mapCoe.setAFP(true);
    bpg.addChild(mapCoe);

    return bpg;
  }
}
