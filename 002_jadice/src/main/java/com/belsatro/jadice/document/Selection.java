package com.belsatro.jadice.document;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * This interface resembles a selection on a {@link Page}.
 * <p>
 * Instances of this interface will be returned by the methods of {@link Selections}.
 * 
 *
 */
public interface Selection {

  /**
   * Returns the bounds, in points, oft his selection.
   * 
   * @return the bounds of the selection.
   */
  public Rectangle2D getBounds();

  /**
   * Returns the shape of the selection.
   * 
   * @return the shape of the selection.
   */
  public Shape getShape();

  /**
   * Returns the page this selection applies to
   * 
   * @return the page this selection applies to
   * 
   */
  public Page getPage();

  /**
   * Returns the currently selected text. If the system does not support the concepts of "text", an empty string is
   * returned.
   * 
   * @return the selected text.
   */
  public String getSelectedText();

  /**
   * Returns true if this selection is still valid or false if its state has become irregular.
   * 
   * @return true if this selection is still valid or false if its state has become irregular.
   * 
   */
  public boolean isValid();

}
