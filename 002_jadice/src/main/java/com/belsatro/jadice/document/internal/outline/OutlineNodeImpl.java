/*
 * Mutable tree node holding a fixed description, an ordered list of instructions and an observable
 * child list. Parent and child links are kept by hand: only the constructor updates both sides.
 */
package com.belsatro.jadice.document.internal.outline;

import com.belsatro.jadice.document.internal.instruction.Instruction;
import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;

import java.util.ArrayList;
import java.util.List;

public class OutlineNodeImpl implements OutlineNode {
  private OutlineNode parent;
  private final EventList<OutlineNode> children;
  private final List<Instruction> instructions;
  private final String description;
  
  public OutlineNodeImpl(String description, Outline parent) {
    this.description = description;
    // Given a parent outline, the node records it and appends itself to that outline's child list;
    // with null it stays a root.
    if (parent != null) {
      this.parent = parent;
      parent.getChildren().add(this);
    }
    this.children = new BasicEventList<OutlineNode>();
    this.instructions = new ArrayList<Instruction>();
  }
  
  @Override
  public OutlineNode getParent() {
    return parent;
  }
  
  /**
   * Only the back reference changes; the caller must update the child lists to match.
   */
  public void setParent(OutlineNode parent) {
    this.parent = parent;
  }
  
  @Override
  public EventList<OutlineNode> getChildren() {
    return children;
  }
  
  @Override
  public Instruction[] getInstructions() {
    // Returns a fresh array on each call, so changing it leaves the node untouched.
    return instructions.toArray(new Instruction[instructions.size()]);
  }
  
  @Override
  public void addInstruction(Instruction instruction) {
    instructions.add(instruction);
    
  }
  
  @Override
  public String getDescription() {
    return description;
  }
}
