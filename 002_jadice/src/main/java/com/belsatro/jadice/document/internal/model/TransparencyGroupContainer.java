package com.belsatro.jadice.document.internal.model;

/**
 * A container whose content is composited as a group: rendered on its own first and then
 * composited onto the backdrop as a whole.
 */
public class TransparencyGroupContainer extends Container {
  private final boolean isolated;
  private final boolean knockout;

  /**
   * @param isolated whether the group is composited against a transparent backdrop instead of the
   *          parent's content
   * @param knockout whether the group's elements composite with the backdrop only, not with each
   *          other
   */
  public TransparencyGroupContainer(Container parent, boolean isolated, boolean knockout) {
    super(parent);
    this.isolated = isolated;
    this.knockout = knockout;
  }

  public boolean isIsolated() {
    return isolated;
  }

  public boolean isKnockout() {
    return knockout;
  }

  /**
   * A non-isolated, non-knockout group gives the same result as drawing its elements one by one,
   * so renderers treat it as a plain container.
   */
  public boolean isSignificant() {
    return isolated || knockout;
  }
}
