/*
 * Outline that is itself the root node of its tree: it is built with no parent and keeps a fixed
 * type string.
 */
package com.belsatro.jadice.document.internal.outline;

public class OutlineImpl extends OutlineNodeImpl implements Outline {
  private final String type;

  public OutlineImpl(String title, String type) {
    super(title, null);
    this.type = type;
    
  }

  @Override
  public String getType() {
    return type;
  }
}
