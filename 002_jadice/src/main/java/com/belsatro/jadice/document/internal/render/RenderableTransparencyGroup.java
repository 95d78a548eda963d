/*
 * Holds what rendering a transparency group needs: the group's image and graphics context, the
 * offset from parent to child coordinates, an optional parent image, and the compositing state,
 * whose isolated and knockout flags are passed to the base class. The constructors validate and
 * store these values, and the getters only return them.
 */
package com.belsatro.jadice.document.internal.render;

import com.belsatro.util.swing.internal.image.compositing.pdf.TransparencyGroupCompositingState;

import java.awt.Point;
import java.awt.image.BufferedImage;

public class RenderableTransparencyGroup extends TransparencyGroup
{
  private final BufferedImage parentBI;
  private final BufferedImage groupBI;
  private final GraphicsContext groupGC;
  private final Point parentToChildTranslation;
  private final TransparencyGroupCompositingState compositingState;

  public RenderableTransparencyGroup(
      TransparencyGroupCompositingState compositingState, BufferedImage groupBI, GraphicsContext groupGC, Point parentToChildTranslation)
  {
    // Passes no parent image, so this constructor succeeds only for isolated compositing states.
    this(compositingState, groupBI, groupGC, parentToChildTranslation, null);
  }

  public RenderableTransparencyGroup(
      TransparencyGroupCompositingState compositingState, BufferedImage groupBI, GraphicsContext groupGC,
      Point parentToChildTranslation, BufferedImage parentBI)
  {
    // A null compositing state fails here with a NullPointerException, before any of the argument
    // checks below.
    super(compositingState.isIsolated(), compositingState.isKnockout());

    this.compositingState = compositingState;

    if (groupBI == null)
      throw new IllegalArgumentException("Group BufferedImage may not be null.");
    else
      this.groupBI = groupBI;

    if (groupGC == null)
      throw new IllegalArgumentException("Unable to render Transparency Group when no GraphicsContext is supplied.");
    else
      this.groupGC = groupGC;

    // A missing translation becomes the origin (0,0), so the getter never returns null.
    if (parentToChildTranslation == null)
      parentToChildTranslation = new Point();

    this.parentToChildTranslation = parentToChildTranslation;

    // Non-isolated groups composite against their backdrop, so they require a parent image;
    // isolated groups may leave it null.
    if (!compositingState.isIsolated() && parentBI == null)
      throw new IllegalArgumentException(
          "When creating an isolated group, a parent BufferedImage must be supplied!");

    this.parentBI = parentBI;
  }

  public BufferedImage getGroupBI()
  {
    return groupBI;
  }

  public GraphicsContext getGroupGC()
  {
    return groupGC;
  }

  public Point getParentToChildTranslation()
  {
    return parentToChildTranslation;
  }

  public BufferedImage getParentBI()
  {
    return parentBI;
  }

  public TransparencyGroupCompositingState getGroupCompositingState()
  {
    return compositingState;
  }
}
