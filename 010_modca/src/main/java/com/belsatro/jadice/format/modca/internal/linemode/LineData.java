package com.belsatro.jadice.format.modca.internal.linemode;

import java.util.ArrayList;
import java.util.List;

/**
 * The line records read between two structured fields, with a cursor on the current line.
 */
public class LineData {
  private final List<byte[]> lines = new ArrayList<byte[]>();

  private int current;

  public void addLine(byte[] line) {
    lines.add(line);
  }

  public List<byte[]> getLines() {
    return lines;
  }

  /** the current line, starting with its carriage control character */
  public byte[] getLine() {
    return lines.get(current);
  }

  public boolean hasNext() {
    return current + 1 < lines.size();
  }

  public void next() {
    current++;
  }
}
