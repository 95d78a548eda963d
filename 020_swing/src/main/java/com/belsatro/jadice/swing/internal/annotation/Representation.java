package com.belsatro.jadice.swing.internal.annotation;

import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

/**
 * A representation defines how an element can be shown either by an visual representative shape
 * {@link Icon}) or by a {@link Rectangle2D} which defines the bounds
 */
public interface Representation
{

  /**
   * If the Shape of a Representation is defined by a {@link Rectangle2D} the bounds can be
   * returned.
   * 
   * @return The bounds of the view representation.
   */
  Rectangle2D getBounds();

  /**
   * If a icon is the representative shape, the icon will be returned.
   */
  Icon getVisualization();

}
