package com.belsatro.jadice.document.internal.outline;

import com.belsatro.jadice.document.internal.instruction.Instruction;
import ca.odell.glazedlists.EventList;

/**
 * Structure changes go through the children list. Instructions can only be added through this
 * interface.
 */
public interface OutlineNode {
  
  /**
   * Returns the parent node or <b>null</b>, if this is the root.
   * 
   * @return the parent.
   */
  public OutlineNode getParent();
  
  /**
   * Getter for the children of node.
   * 
   * @return A list of children of node
   */
  public EventList<OutlineNode> getChildren();
  
  /**
   * Getter for the node's associated Instructions.
   * 
   * @return the instructions.
   */
  public Instruction[] getInstructions();
  
  public void addInstruction(Instruction instruction);

  /**
   * Getter for the node's description.
   * 
   * @return the Name of the node
   */
  public String getDescription();
}
