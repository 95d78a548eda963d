package com.belsatro.jadice.document.render;

/**
 * This is a collection of text specific render controls.
 */
public class TextRenderSettings
    extends AbstractListenableRenderSettings {
  private static final long serialVersionUID = 1L;

  /**
   * The property key for the text render mode setting.
   * 
   * @see #getRenderMode()
   * @see #setRenderMode(com.belsatro.jadice.document.render.TextRenderSettings.FontRenderMode)
   */
  public final static String FONT_RENDER_MODE = "FONT_RENDER_MODE";

  /**
   * The property key for the anti aliasing mode text render mode setting.
   * 
   * @see #getAntiAliasingMode()
   * @see #setAntiAliasingMode(com.belsatro.jadice.document.render.TextRenderSettings.AntiAliasingMode)
   */
  public final static String ANTI_ALIASING_MODE = "ANTI_ALIASING_MODE";

  /**
   * This enumeration denotes the modes for rendering fonts.
   * <p>
   * The default renderMode is {@link FontRenderMode#GLYPH}.
   */
  public enum FontRenderMode {

    /**
     * Glyph rendering substitutes all characters found in a document by a corresponding glyph defined by the render
     * device. If a character encoding to glyph mapping for a given combination of
     * {@link com.belsatro.jadice.document.FontAttributes} can be specified this is the preferable rendering mode.
     */
    GLYPH,
    /**
     * Shape rendering traces the characters of the document glyph by glyph by drawing the affine vector shape
     * associated with that glyph. This approach can be considered to be the last resort of text rendering for documents
     * that do not provide sufficient information to create a character encoding to glyph mapping. The resulting image
     * might be less crisp but a render device does not need to have the appropriate fonts installed nor does the actual
     * render process have the possibility to access any system supplied font infrastructure.
     */
    SHAPE,

  }

  /**
   * Enum denoting the different modes for anti aliasing of texts. This is mode for antialiasing texts only. The
   * anti-aliasing of vector graphics is specified in the BaseRenderSettings
   */
  public enum AntiAliasingMode {

    /**
     * Anti aliasing will be deactivated for the text.
     */
    NONE,

    /**
     * Simple anti aliasing will be used if applicable.
     */
    SIMPLE;
  }

  /**
   * The render mode for the texts.
   * <p>
   * The default value is {@link TextRenderSettings.FontRenderMode#GLYPH}.
   * 
   * @see #getRenderMode()
   * @see #setRenderMode(com.belsatro.jadice.document.render.TextRenderSettings.FontRenderMode)
   */
  private TextRenderSettings.FontRenderMode renderMode = TextRenderSettings.FontRenderMode.GLYPH;

  /**
   * Specifying the anti aliasing mode for rendering texts. <code>TextRenderSettings.AntiAliasingMode</code> defined how
   * text should be anti aliased or not.
   * <p>
   * The initial value is {@link TextRenderSettings.AntiAliasingMode#SIMPLE}
   * 
   * 
   * @see TextRenderSettings.AntiAliasingMode
   * @see #getAntiAliasingMode()
   * @see #setAntiAliasingMode(com.belsatro.jadice.document.render.TextRenderSettings.AntiAliasingMode)
   */
  private TextRenderSettings.AntiAliasingMode antiAliasingMode = TextRenderSettings.AntiAliasingMode.SIMPLE;

  /**
   * Constructs a default instance with the default settings not connected to any {@link RenderControls} instance.
   */
  public TextRenderSettings() {
    // nothing to be done
  }

  /**
   * Only the two modes are copied, so the snapshot and the original change independently
   * afterwards.
   */
  private TextRenderSettings(final TextRenderSettings that) {
    renderMode = that.renderMode;
    antiAliasingMode = that.antiAliasingMode;
  }

  @Override
  public TextRenderSettings createSnapshot() {
    return new TextRenderSettings(this);
  }

  @Override
  public int hashCode() {
    // Enum hash codes are identity based. The value is stable within one JVM run but may differ
    // between runs.
    return 0x4ee7e23 ^ renderMode.hashCode() ^ antiAliasingMode.hashCode();
  }

  @Override
  public boolean equals(final Object that) {
    // The class must match exactly, so an instance of a subclass never equals a
    // TextRenderSettings.
    if (null != that && that.getClass().equals(TextRenderSettings.class)) {
      final TextRenderSettings settings = (TextRenderSettings) that;
      return renderMode == settings.renderMode && antiAliasingMode == settings.antiAliasingMode;
    }
    return false;
  }

  /**
   * Returns a flag from {@link com.belsatro.jadice.document.render.TextRenderSettings.FontRenderMode} indicating whether
   * glyphs or shapes have to be used when rendering a {@link com.belsatro.jadice.document.Page}.
   * 
   * @see TextRenderSettings
   * @return a valid {@link TextRenderSettings.FontRenderMode}, never <code>null</code>.
   */
  public TextRenderSettings.FontRenderMode getRenderMode() {
    return renderMode;
  }

  /**
   * Sets a flag indicating whether text should be rendered using real glyph characters or by shape attributes.
   * Favorable is mode {@link com.belsatro.jadice.document.render.TextRenderSettings.FontRenderMode#GLYPH}, but if
   * this is not available on the used system mode
   * #{@link com.belsatro.jadice.document.render.TextRenderSettings.FontRenderMode#SHAPE} may be used.
   * 
   * @param renderMode a new renderMode.
   * @see TextRenderSettings
   * @see #getRenderMode()
   */
  public void setRenderMode(TextRenderSettings.FontRenderMode renderMode) {
    if (null == renderMode) {
      throw new IllegalArgumentException("renderMode must not be null");
    }
    // Setting the current value again fires no event.
    if (!this.renderMode.equals(renderMode)) {
      TextRenderSettings.FontRenderMode oldRenderMode = this.renderMode;
      this.renderMode = renderMode;
      // The event is fired after the field is assigned, so listeners reading the settings see the
      // new mode.
      fireChanged(FONT_RENDER_MODE, oldRenderMode, renderMode);
    }
  }

  /**
   * Gets the Anti aliasing mode for rendering texts.
   * 
   * @return the current AntiAlaising mode, never <code>null</code>.
   * @see TextRenderSettings.AntiAliasingMode
   * @see #getRenderMode()
   */
  public TextRenderSettings.AntiAliasingMode getAntiAliasingMode() {
    return antiAliasingMode;
  }

  /**
   * Sets the anti aliasing mode for texts to use when rendering textual objects.
   * 
   * @param antiAliasingMode the anti aliasing mode, must not be <code>null</code>.
   * @see #getAntiAliasingMode()
   */
  public void setAntiAliasingMode(TextRenderSettings.AntiAliasingMode antiAliasingMode) {
    if (null == antiAliasingMode) {
      throw new IllegalArgumentException("antiAliasingMode must not be null");
    }
    // Setting the current mode again fires no event.
    if (!this.antiAliasingMode.equals(antiAliasingMode)) {
      TextRenderSettings.AntiAliasingMode oldAntiAliasingMode = this.antiAliasingMode;
      this.antiAliasingMode = antiAliasingMode;
      fireChanged(ANTI_ALIASING_MODE, oldAntiAliasingMode, antiAliasingMode);
    }
  }

  @Override
  public void update(String propertyName, final RenderSettings other, Object... args) {
    if (propertyName == null)
      throw new IllegalArgumentException("propertyName must not be null.");
    if (other == null)
      throw new IllegalArgumentException("other setting must not be null.");
    if (!(other instanceof TextRenderSettings))
      throw new IllegalArgumentException("other setting is not of the same type of this class.");

    TextRenderSettings s = (TextRenderSettings) other;
    // This assigns the field directly and fires nothing, unlike the setters. Property names other
    // than the two keys leave this object unchanged.
    if (ANTI_ALIASING_MODE.equals(propertyName))
      this.antiAliasingMode = s.antiAliasingMode;
    else if (FONT_RENDER_MODE.equals(propertyName))
      this.renderMode = s.renderMode;
  }

}
