/*
 * Applies per-component lower and upper bounds to a source. Rendering passes the first source's
 * rendering, made with the caller's context, together with the bounds array to ComponentMaskImage.
 */
package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.render.j2d.rendered.ComponentMaskImage;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;

public class ComponentMaskRable extends OpRable {
  /**
   * A pair of bounds for one component, fixed at construction.
   */
  public static final class ComponentMask {
    private final int lowerBound;
    private final int upperBound;

    public ComponentMask(int lowerBound, int upperBound) {
      this.lowerBound = lowerBound;
      this.upperBound = upperBound;
    }

    public int getLowerBound() {
      return lowerBound;
    }

    public int getUpperBound() {
      return upperBound;
    }
  }

  private final ComponentMask[] componentMasks;

  public ComponentMaskRable(Rable source, ComponentMask[] componentMasks) {
    super(source);
    this.componentMasks = componentMasks;
  }

  /**
   * The snapshot recreates the source chain but passes the same bounds array reference.
   */
  public Rable createSnapshot() {
    return new ComponentMaskRable(getFirstSource().createSnapshot(), componentMasks);
  }

  public RenderedImage createRendering(RenderContext context) {
    return new ComponentMaskImage(getSources().get(0).createRendering(context), componentMasks);
  }

  public ComponentMask[] getComponentMasks() {
    return componentMasks;
  }

}
