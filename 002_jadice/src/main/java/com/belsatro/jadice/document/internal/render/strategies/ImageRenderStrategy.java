package com.belsatro.jadice.document.internal.render.strategies;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.model.renderable.ImageMaskRable;
import com.belsatro.jadice.document.internal.model.renderable.Rable;
import com.belsatro.jadice.document.internal.render.ImageTransformation;
import com.belsatro.jadice.document.render.RenderControls;

import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;
import java.awt.image.renderable.RenderableImage;

/**
 * The <code>ImageRenderStrategy</code> is used to control image rendering.
 * For this, {@link ImageRenderStrategy}s form a chain of responsibility,
 * with one render strategy handing over the rendering to the next strategy.
 * 
 * @see AsynchronousIRS
 */
public abstract class ImageRenderStrategy {

  /**
   * A specification for how to render an image.
   * 
   */
  public static class ImageRenderSpec {
    /**
     * Pairs the final rendered image with the transformation state that the hooks produced.
     */
    private final RenderedImage image;
    private final ImageTransformation it;

    public ImageRenderSpec(RenderedImage image, ImageTransformation it) {
      this.image = image;
      this.it = it;
    }

    public RenderedImage getImage() {
      return image;
    }

    public ImageTransformation getIt() {
      return it;
    }
  }
  
  /**
   * Decorates the {@link Rable} responsible for producing the 
   * final output for rendering. e.g. to apply optimal scaling 
   * for performance reasons.
   * 
   * @param image
   * @param parentIt
   * @param original
   * @param controls 
   * @return the unchanged image renderable
   */
  protected Rable decorateRenderablePipeline(final Image image, ImageTransformation parentIt, final Rable original, RenderControls controls) {
    // The default implementation passes the pipeline through unchanged. Subclasses override this
    // to insert their own stages.
    return original;
  }

  /**
   * This method is called after {@link #decorateRenderablePipeline(Image, ImageTransformation, Rable, RenderControls) decorateRenderPipeline}
   * has been called.
   * <p>
   * Note: The {@link ImageTransformation#getTargetResolution() resolution} of the <code>parentIt</code> might have been 
   * modified during {@link #decorateRenderablePipeline(Image, ImageTransformation, Rable, RenderControls) decorateRenderPipeline}.
   * </p>
   * 
   * @param original the previously built rendering pipeline
   * @param image the current image
   * @param parentIt the current {@link ImageTransformation} 
   * @param controls the {@link RenderControls} 
   * @return a decorated rendering pipeline by default the parameter is returned 
   * @see #findResizeAbleRable(RenderableImage)
   */
  protected Rable decorateRenderablePipelinePostScaling(final Image image, ImageTransformation parentIt, final Rable original, RenderControls controls) {
    return original;
  }

  /**
   * This method is called after {@link #decorateRenderablePipeline(Image, ImageTransformation, Rable, RenderControls) decorateRenderPipeline} and
   * {@link #decorateRenderablePipelinePostScaling(Image, ImageTransformation, Rable, RenderControls) decorateRenderPipelinePostScaling} have been called
   * and the rendering has been created.
   * <p>
   * Note: The {@link ImageTransformation#getTargetResolution() resolution} of the <code>parentIt</code> might have been 
   * modified during preceding calls
   * </p>
   * <p>
   * This method should be overwritten if the production of the rendering pipeline MUST happen in 
   * device space (affected are e.g. all by {@link ImageTransformation#needsFlipAndRotate() rotate/flip}).
   * </p>
   * 
   * @param original the previously built rendering pipeline
   * @param image the current image
   * @param parentIt the current {@link ImageTransformation} 
   * @param controls the {@link RenderControls} 
   * @return a decorated rendering image by default the parameter is returned 
   */
  protected RenderedImage decorateRenderedPipeline(Image image, ImageTransformation parentIt,
      RenderedImage original, RenderControls controls) {
    return original;
  }

  /**
   * Performs full image rendering. The following method calls are done in the given order:
   * <ol>
   * <li>{@link #decorateRenderablePipeline(Image, ImageTransformation, Rable, RenderControls) decorateRenderablePipeline}
   * <li>{@link #decorateRenderablePipelinePostScaling(Image, ImageTransformation, Rable, RenderControls) decorateRenderablePipelinePostScaling}
   * <li>{@link #populateRenderingHints(Image, ImageTransformation, RenderableImage, RenderControls, RenderingHints) populateRenderingHints}
   * <li>{@link #decorateRenderTransform(Image, ImageTransformation, RenderableImage, RenderControls, AffineTransform) decorateRenderTransform}
   * <li>{@link #decorateRenderedPipeline(Image, ImageTransformation, RenderedImage, RenderControls) decorateRenderedPipeline}
   * </ol>
   * 
   * @param image
   *            the image to start the pipeline with
   * @param parentTx
   *            the transformation to apply
   * @param paint
   *            the non-stroking paint
   * @param controls
   *            the used render controls
   * @return a RenderedImage instance expressing the same image. The
   *         transformation is already baked into the returned object 
   */
  public final ImageRenderSpec createRendering(final Image image,
      final AffineTransform parentTx, final Paint paint, final RenderControls controls)
      throws JadiceException {

    // The pipeline is built on a snapshot of the image's renderable, not on the renderable the
    // image holds.
    final Rable model = image.getRenderable().createSnapshot();

    // A single ImageTransformation is passed to every hook. Changes one hook makes, such as to the
    // target resolution, are seen by the hooks after it.
    final ImageTransformation it = new ImageTransformation(image, model, parentTx);

    // decorateRenderablePipeline runs first, and decorateRenderablePipelinePostScaling then wraps
    // its result.
    final Rable decoratedRenderable =
        decorateRenderablePipelinePostScaling(image, it, decorateRenderablePipeline(image, it, model,
            controls), controls);

    // The hints start empty, and the non-stroking paint is stored so that image mask renderables
    // can use it.
    final RenderingHints rh = new RenderingHints(null);
    rh.put(ImageMaskRable.KEY_NONSTROKING_PAINT, paint);

    // Hints are populated before the render transform is decided, so both hooks see the same
    // decorated renderable.
    populateRenderingHints(image, it, decoratedRenderable, controls, rh);

    // The transform starts as identity, so rendering stays in document coordinates unless a hook
    // changes it.
    final AffineTransform renderTx = new AffineTransform();
    decorateRenderTransform(image, it, decoratedRenderable, controls, renderTx);

    final RenderContext renderContext = new RenderContext(renderTx, rh);

    // but first, calculate the complete rendering from the RenderableImages
    // to a RenderedImage (this is done while still being in document
    // coordinates)
    final RenderedImage rendering =
        decoratedRenderable.createRendering(renderContext);

    // decorateRenderedPipeline runs last, on the already rasterized image.
    return new ImageRenderSpec(decorateRenderedPipeline(image, it, rendering, controls), it);
  }

  /**
   * Hook method for {@link #createRendering(com.belsatro.jadice.document.internal.model.Image, java.awt.geom.AffineTransform, Paint, RenderControls)} . This
   * method is called before the {@link #decorateRenderedPipeline(Image, ImageTransformation, RenderedImage, RenderControls)} method.
   * 
   * @param image
   *            the current image
   * @param it
   *            the current {@link ImageTransformation}
   * @param rable
   *            the current start {@link RenderableImage}
   * @param controls
   *            the current {@link RenderControls}
   * @param renderTx
   *            the {@link AffineTransform} to adjust
   */
  protected void decorateRenderTransform(final Image image,
      final ImageTransformation it, final RenderableImage rable,
      final RenderControls controls, final AffineTransform renderTx) {
    // template method
  }

  /**
   * Hook method for {@link #createRendering(com.belsatro.jadice.document.internal.model.Image, java.awt.geom.AffineTransform, Paint, RenderControls)} . This
   * method is called before the {@link #decorateRenderTransform(Image, ImageTransformation, RenderableImage, RenderControls, AffineTransform)} method.
   * 
   * @param image
   *            the current image
   * @param it
   *            the current {@link ImageTransformation}
   * @param rable
   *            the current start {@link com.belsatro.jadice.document.internal.model.renderable.Rable}
   * @param controls
   *            the current {@link RenderControls}
   * @param renderHints
   *            the {@link RenderingHints} to populate
   */
  protected void populateRenderingHints(final Image image,
      final ImageTransformation it, final RenderableImage rable,
      final RenderControls controls, final RenderingHints renderHints) {
    // template method
  }

  

  /**
   * Searches for a {@link RenderableImage} which is able to produce
   * rescaled output efficiently.<br>
   * Implementation note: A {@link RenderableImage} advertises this
   * property by inserting a property with the key
   * <code>CAN_RESCALE_EFFICIENTLY</code> into the properties
   * map. 
   * 
   * @return the first {@link RenderableImage} in the hierarchy which can
   *         produce preview renderings efficiently. Returns
   *         <code>null</code> if  it was not possible to find a resizeable
   *         {@link RenderableImage} implementaton.
   */
  public static RenderableImage findResizeAbleRable(final RenderableImage image) {
    // return immediately requested key
    final Object canRescale = image.getProperty("CAN_RESCALE_EFFICIENTLY");
    if (canRescale != null && canRescale != java.awt.Image.UndefinedProperty)
      return image;

    // not empty but only one source
    if (image.getSources().size() == 1)
      return findResizeAbleRable(image.getSources().get(0));

    // none found / not in series
    return null;
  }
}
