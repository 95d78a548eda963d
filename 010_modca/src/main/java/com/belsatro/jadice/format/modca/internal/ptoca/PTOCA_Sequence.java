/*
 * Forward-only cursor over a list of parsed commands: currentCommand reads the cursor position,
 * nextCommand peeks one ahead and gives null at the end, next advances, and finished turns true
 * once the cursor passes the last element.
 */
package com.belsatro.jadice.format.modca.internal.ptoca;

import java.util.List;

public class PTOCA_Sequence {

  private final List<PTOCA_Command> cmds;
  private int index = 0;

  public PTOCA_Sequence(List<PTOCA_Command> c){
    cmds = c;
  }

  public PTOCA_Command currentCommand() {
    return cmds.get(index);
  }

  public PTOCA_Command nextCommand() {
    if (index + 1 >= cmds.size()) return null;
    return cmds.get(index + 1);
  }

  public void next() {
    index++;
  }

  public boolean finished() {
    return index == cmds.size();
  }

}
