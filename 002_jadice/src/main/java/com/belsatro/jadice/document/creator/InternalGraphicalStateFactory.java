/*
 * Builder for child states of one ContainerGraphicalState: the setters record colors, transform,
 * font family and size in fields and return this for chaining, and create() makes a new
 * ContainerGraphicalState under the parent, copying only the attributes that were set. Because it
 * extends the hierarchical support with the same parent, the factory's getters report values
 * resolved through the parent's chain. Repeated create() calls give sibling states with the same
 * settings.
 */
package com.belsatro.jadice.document.creator;

import com.belsatro.jadice.document.internal.model.Color;

import java.awt.geom.AffineTransform;

class InternalGraphicalStateFactory extends AbstractHierarchicalGraphicalStateSupport
    implements GraphicalStateFactory {

  protected final ContainerGraphicalState parent;

  private Color strokingColor;
  private Color nonStrokingColor;
  private AffineTransform abstractTransform;

  private String fontFamilyName;
  private float fontSize = -1;

  public InternalGraphicalStateFactory(ContainerGraphicalState parent) {
    super();
    if (parent == null)
      throw new IllegalArgumentException("parent must not be null");
    this.parent = parent;
  }

  @Override
  public GraphicalState create() {
    // Constructing the child already attaches its container to the parent's container.
    final ContainerGraphicalState nextState = new ContainerGraphicalState(parent);
    
    // Attributes that were never set are not copied, so the child keeps inheriting them from the
    // parent chain; for example, a factory given only size 10 produces a child that takes its font
    // family from the parent.
    if (getLocalStrokingColor() != null)
      nextState.getContainer().setStrokingPaint(getLocalStrokingColor());

    if (getLocalNonStrokingColor() != null)
      nextState.getContainer().setNonStrokingPaint(getLocalNonStrokingColor());

    if (abstractTransform != null) {
      // This becomes the child's local transform; getEffectiveTransform then concatenates it with
      // the parent's.
      nextState.getContainer().setTransformation(abstractTransform);
    }

    if (fontFamilyName != null) {
      nextState.setFontFamilyName(fontFamilyName);
    }

    if (fontSize > 0) {
      nextState.setFontSize(fontSize);
    }

    return nextState;
  }

  @Override
  public GraphicalStateFactory setStrokingColorRGB(int red, int green, int blue) {
    // The RGB and RGBA setters write the same field, so the last call wins.
    strokingColor = Color.create_sRGB(red, green, blue);
    return this;
  }

  @Override
  public GraphicalStateFactory setNonStrokingColorRGB(int red, int green, int blue) {
    nonStrokingColor = Color.create_sRGB(red, green, blue);
    return this;
  }

  @Override
  public GraphicalStateFactory setLocalTransform(AffineTransform transform) {
    abstractTransform = transform;
    return this;
  }

  @Override
  protected Color getLocalStrokingColor() {
    return strokingColor;
  }

  @Override
  protected Color getLocalNonStrokingColor() {
    return nonStrokingColor;
  }

  @Override
  protected GraphicalState getParent() {
    return parent;
  }

  public AffineTransform getLocalTransform() {
    return abstractTransform;
  }

  @Override
  protected String getLocalFontFamilyName() {
    return fontFamilyName;
  }

  @Override
  public GraphicalStateFactory setFontFamilyName(String fontFamilyName) {
    this.fontFamilyName = fontFamilyName;
    
    return this;
  }

  @Override
  protected float getLocalFontSize() {
    return fontSize;
  }

  @Override
  public GraphicalStateFactory setFontSize(float fontSize) {
    // Positive sizes only, because create() and getFontSize treat non-positive as unset; once a
    // size is set, this setter cannot switch it back to inheriting.
    if (fontSize <= 0f)
      throw new IllegalArgumentException(
          "the fontsize has to be non negative and non zero. got: " + fontSize);

    this.fontSize = fontSize;
    
    return this;
  }

  @Override
  public GraphicalStateFactory setStrokingColorRGBA(int red, int green, int blue, int alpha) {
    strokingColor = Color.create_sRGBA(red, green, blue, alpha);
    return this;
  }

  @Override
  public GraphicalStateFactory setNonStrokingColorRGBA(int red,
                                                       int green,
                                                       int blue,
                                                       int alpha) {
    nonStrokingColor = Color.create_sRGBA(red, green, blue, alpha);
    return this;
  }
}
