package com.belsatro.jadice.swing.lens;

/**
 * This enumeration specifies how the {@link LensView} reacts on changes of the underlying page view's document or current page.
 */
public enum FrozenStateMode
{
  /**
   * The LensView offers no capability to lock the lens content.
   */
  DISABLED,
  /**
   * The LensView can be frozen; the frozen state is never reset automatically.
   */
  ENABLED,
  /**
   * The LensView will change state to unlocked as soon as the underlying page view selects a new document.
   */
  RESET_ON_DOCUMENT_CHANGE,
  /**
   * The LensView will change state to unlocked as soon as the underlying page view changes its current page index.
   */
  RESET_ON_PAGE_CHANGE;
}
