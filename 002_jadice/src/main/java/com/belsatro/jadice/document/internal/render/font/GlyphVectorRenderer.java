package com.belsatro.jadice.document.internal.render.font;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.Qualification;
import com.belsatro.jadice.document.internal.model.font.JadiceGlyphVector;
import com.belsatro.jadice.document.render.RenderControls;

import java.awt.Paint;

/**
 * Rendering support for {@link JadiceGlyphVector} instances.
 * 
 * @param <D>
 *          the device we accept
 */
public interface GlyphVectorRenderer<D> {

  /**
   * Retrieves a {@link Qualification} for the given device D. {@link Qualification#NONE} specifies that no rendering
   * can take place.
   * 
   * @param d
   *          the device to render to.
   * @return the qualification for rendering
   */
  public Qualification getQualification(JadiceGlyphVector j, D d);

  /**
   * Renders the {@link JadiceGlyphVector} to the given device, using the given {@link RenderControls} and the current
   * {@link EmbeddedRenderer}.
   * 
   * @param d
   *          the device to render to
   * @param controls
   *          the current controls
   * @param renderer
   *          the current renderer in case of embedded renderering (pattern fills)
   * @param fillPaint 
   * @param strokePaint 
   * @throws JadiceException
   */
  public void render(final JadiceGlyphVector j, final D d, final EmbeddedRenderer renderer, final RenderControls controls, final Paint fillPaint, final Paint strokePaint)
      throws JadiceException;
}
