/*
 * Accumulates header, text and command parts in call order and serialises them. Each command
 * helper builds a PTOCA_Command with a fixed total length and stores its arguments as big-endian
 * parameter fields. getData then concatenates every part, marking a command as chained when the
 * part after it is also a command. Output layout is set entirely by call order, so for example
 * ctrlSequence must come before the first command for the prefix to lead.
 */
package com.belsatro.jadice.format.modca.internal.ptoca.writer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class PTOCA_Sequence {

  private final List<PTOCA_Part> data = new ArrayList<PTOCA_Part>();

  public void ctrlSequence() {
    data.add(new PTOCA_Header());
  }

  public void writeText(byte[] text) throws UnsupportedEncodingException {
    data.add(new PTOCA_Text(text));
  }

  public void ami(int x) {
    PTOCA_Command cmd = CMD(PTOCA_Constants.AMI, 4);
    cmd.storeInt(0, 2, x);
    data.add(cmd);
  }

  public void amb(int y) {
    PTOCA_Command cmd = CMD(PTOCA_Constants.AMB, 4);
    cmd.storeInt(0, 2, y);
    data.add(cmd);
  }

  public void bln() {
    PTOCA_Command cmd = CMD(PTOCA_Constants.BLN, 2);
    data.add(cmd);
  }

  public void rmi(int dx) {
    PTOCA_Command cmd = CMD(PTOCA_Constants.RMI, 4);
    cmd.storeInt(0, 2, dx);
    data.add(cmd);
  }

  public void sbi(int dy) {
    PTOCA_Command cmd = CMD(PTOCA_Constants.SBI, 4);
    cmd.storeInt(0, 2, dy);
    data.add(cmd);
  }

  public void scfl(int c) {
    PTOCA_Command cmd = CMD(PTOCA_Constants.SCFL, 3);
    cmd.storeInt(0, 1, c);
    data.add(cmd);
  }

  public void sto(int a, int b) {
    PTOCA_Command cmd = CMD(PTOCA_Constants.STO, 6);
    cmd.storeInt(0, 2, a);
    cmd.storeInt(2, 2, b);
    data.add(cmd);
  }

  public void sim(int x) {
    PTOCA_Command cmd = CMD(PTOCA_Constants.SIM, 4);
    cmd.storeInt(0, 2, x);
    data.add(cmd);
  }

  public void svi(int x) {
    PTOCA_Command cmd = CMD(PTOCA_Constants.SVI, 4);
    cmd.storeInt(0, 2, x);
    data.add(cmd);
  }

  public void sia(int y) {
    PTOCA_Command cmd = CMD(PTOCA_Constants.SIA, 4);
    cmd.storeInt(0, 2, y);
    data.add(cmd);
  }

  private static PTOCA_Command CMD(int code, int size) {
    return new PTOCA_Command(code, size);
  }

  public byte[] getData() throws IOException {
    ByteArrayOutputStream bas = new ByteArrayOutputStream();

    for (int i = 0; i < data.size(); i++) {
      PTOCA_Part part = data.get(i);

      // Chaining depends only on the next part: for header, AMI, AMB, text the AMI is written with
      // code 0xC7, while AMB keeps 0xD2 because text follows it; the final part is never chained.
      boolean chained = false;
      if (part.getType() == PTOCA_Part.Type.COMMAND && i + 1 < data.size() &&
          data.get(i + 1).getType() == PTOCA_Part.Type.COMMAND) {
        chained = true;
      }

      bas.write(part.getData(chained));
    }
    bas.close();

    return bas.toByteArray();
  }

}
