package com.belsatro.jadice.document.internal.render;

/**
 * Holds the two flags that control how a transparency group is composited: isolation and knockout.
 * Both are fixed at construction.
 */
public class TransparencyGroup
{
  private final boolean isIsolated;
  private final boolean isKnockout;

  public TransparencyGroup(boolean isIsolated, boolean isKnockout)
  {
    this.isIsolated = isIsolated;
    this.isKnockout = isKnockout;
  }

  /**
   * Indicates whether the group is isolated; if not, the compositing
   * is performed with the given existing back-Drop.
   * 
   * @return <code>true</code> to indicate that the Transparency Group
   * shall be rendered isolated - will {@code false} revert to the 
   * current back-drop for compositing the given render result.
   */
  public boolean isIsolated()
  {
    return isIsolated;
  }

  /**
   * Indicates whether the group acts as a knock-out group; if so, later elements
   * of the group are compositing not with each other, but directly with the backdrop.
   * 
   * @return <code>true</code> to indicate that the Transparency Group acts
   * as a Knock-Out-Group.
   */
  public boolean isKnockout()
  {
    return isKnockout;
  }

}
