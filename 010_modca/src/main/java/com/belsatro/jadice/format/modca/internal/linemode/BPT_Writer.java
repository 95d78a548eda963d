/*
 * Collects text into a BPT structure. Each addText call encodes the string with the converter for
 * the given code page and appends it as a PTX child. finish appends the closing EPT, so it must
 * come after the last addText.
 */
package com.belsatro.jadice.format.modca.internal.linemode;

import com.belsatro.jadice.document.internal.codec.modca.CpConvert;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;

import java.io.UnsupportedEncodingException;

public class BPT_Writer {
  private final ModcaStruct bpt = ModcaStruct.create(null, MODCAConstants.BPT, null);

  public void addText(String text, int codePage) throws UnsupportedEncodingException {
    byte[] buf = CpConvert.getConv(codePage).encode(text);
    bpt.addChild(ModcaStruct.create(null, MODCAConstants.PTX, buf));
  }

  public void finish() {
    bpt.addChild(ModcaStruct.create(null, MODCAConstants.EPT, null));
  }
}
