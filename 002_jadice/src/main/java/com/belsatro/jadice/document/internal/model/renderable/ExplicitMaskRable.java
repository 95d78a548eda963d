package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.render.j2d.rendered.ExplicitMaskImage;
import com.belsatro.jadice.document.internal.render.j2d.rendered.ResizedImage;
import com.belsatro.jadice.document.internal.render.strategies.ImageRenderStrategy;

import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;
import java.awt.image.renderable.RenderableImage;
import java.util.Arrays;
import java.util.List;

public class ExplicitMaskRable extends OpRable {
  /**
   * The source is wrapped so the data reaching the mask combiner is sRGB or gray.
   */
  private final static List<ColorSpace> ALLOWED_TARGET_COLOR_SPACES = Arrays.asList(new ColorSpace[] {
      ColorSpace.getInstance(ColorSpace.CS_sRGB), ColorSpace.getInstance(ColorSpace.CS_GRAY)});

  public static final int SOURCE_INDEX = 0;
  /**
   * The source at index 0 is the color space wrapper, not the caller's rable.
   */
  private static final int MASK_INDEX = 1;

  /**
   * <p>
   * The matte components, either <code>null</code> or a float array
   * containing the matte components of the masked image.
   * </p>
   */
  private float[] matteComponents;

  /**
   * Create ExplicitMaskRable for a source and a maskImage. The maskImage
   * can have different size. It is scaled to the size of the data image.
   */
  public ExplicitMaskRable(Rable source, Rable maskImage) {
    // The super constructor puts the wrapped source at index 0; the mask must be appended after it
    // to land at MASK_INDEX.
    super(new ConvertColorSpaceRable(source, ALLOWED_TARGET_COLOR_SPACES));
    sources.add(maskImage);
    // Marks this rable as able to rescale efficiently.
    getProperties().put(KEY_CAN_RESCALE_EFFICIENTLY, true);
  }

  public Rable createSnapshot() {
    final ExplicitMaskRable explicitMaskRable = new ExplicitMaskRable(getRables()
        .get(SOURCE_INDEX).createSnapshot(), getRables().get(MASK_INDEX).createSnapshot());
    
    if (null != matteComponents) {
      // The matte is copied, so later changes to either array do not affect the other.
      explicitMaskRable.matteComponents = Arrays.copyOf(matteComponents, matteComponents.length);
    }
    
    return explicitMaskRable;
  }

  /**
   * <p>
   * get the solid and the mask image and combine them using
   * ExplicitMaskImage.
   * </p>
   * 
   * FIXME: they are now scaled for every rendering in different resolution
   * fragments but it would be nice if this operation could be cached
   * somehow.
   */
  public RenderedImage createRendering(RenderContext originalContext) {
    final RenderableImage data = sources.get(SOURCE_INDEX);
    final RenderableImage mask = sources.get(MASK_INDEX);
    
    // Calculate output size including the effects of the transformation.
    final AffineTransform transform = originalContext.getTransform();
    // Only the scale factors are read; translation, rotation and shear of the transform are not
    // applied here.
    final double scaleX = transform.getScaleX();
    final double scaleY = transform.getScaleY();

    // We use a pure scaling transform for all underlying rendering
    // (scale is already calculated anyway)
    final AffineTransform q1 = new AffineTransform(transform);
    // setToScale replaces the whole matrix, so q1 is the identity and direct renderings come out
    // at intrinsic size.
    q1.setToScale(1, 1);
    
    // New RenderContext based on the pure scaling transform
    final RenderContext context = (RenderContext) originalContext.clone();
    context.setTransform(q1);
    
    // Get dimensions of both images.
    final float sourceWidth = data.getWidth();
    final float sourceHeight = data.getHeight();
    final float maskWidth = mask.getWidth();
    final float maskHeight = mask.getHeight();

    // Size and position of the mask is relative to the
    // parent context.
    final int target_width = (int) Math.ceil(Math.max(sourceWidth, maskWidth)
        * scaleX);
    final int target_height = (int) Math.ceil(Math.max(sourceHeight, maskHeight)
        * scaleY);

    /*
     * The source and the mask are brought to the exact same dimensions
     * before they are combined.
     */

    final RenderedImage src;
    // Unscaled size is compared with the scaled target; only equal sizes take the cheaper unscaled
    // path.
    if (sourceWidth == target_width && sourceHeight == target_height) {
      /*
       * The image already has the target size, hence we just render it.
       */
      src = data.createRendering(context);
    } else {
      /*
       * The size differs - render it scaled to the target size
       */
      src = createScaledRendering(originalContext, data, target_width, target_height);
    }

    final RenderedImage msk;
    if (maskWidth == target_width && maskHeight == target_height) {
      /*
       * The mask already has the target size, hence we just render it.
       */
      msk = mask.createRendering(context);
    } else {
      /*
       * The size differs - render it scaled to the target size
       */
      msk = createScaledRendering(originalContext, mask, target_width, target_height);
    }

    // At this point source and mask have the same target size.
    return new ExplicitMaskImage(src, msk, matteComponents);
  }

  /**
   * <p>
   * Create a scaled rendering of the given image using the inherited
   * rendering hints. If a resizable renderable can be found for the given
   * image, its
   * {@link RenderableImage#createScaledRendering(int, int, java.awt.RenderingHints)}
   * implementation is used. Otherwise, the renderable is rendered at it's
   * intrinsic size and a resized image is derived from this instead.
   * </p>
   * 
   * <p>
   * Purpose of this method is to deliver images of predefined sizes even
   * if the image itself does not support efficient scaling.
   * </p>
   */
  protected RenderedImage createScaledRendering(RenderContext originalContext, RenderableImage source, int targetWidth,
      int targetHeight) {
    RenderedImage result;
    // A non-null result selects the source's own scaled rendering.
    final RenderableImage isResacleAble = ImageRenderStrategy.findResizeAbleRable(source);
    
    if (null != isResacleAble) {
      result = source.createScaledRendering(targetWidth, targetHeight, originalContext.getRenderingHints());
    } else {
      // Fallback renders at intrinsic size and resizes only when the dimensions differ.
      result = source.createRendering(new RenderContext(new AffineTransform(), originalContext.getRenderingHints()));
      if ((result.getWidth() != targetWidth) || (result.getHeight() != targetHeight)) {
        result = new ResizedImage(result, targetWidth, targetHeight, originalContext.getRenderingHints());
      }
    }
    return result;
  }

  @Override
  public float getWidth() {
    // The larger of source and mask on each axis, matching the target size used in
    // createRendering.
    return Math.max(sources.get(SOURCE_INDEX).getWidth(), sources.get(MASK_INDEX).getWidth());
  }

  @Override
  public float getHeight() {
    return Math.max(sources.get(SOURCE_INDEX).getHeight(), sources.get(MASK_INDEX).getHeight());
  }

  public float[] getMatteComponents() {
    return matteComponents;
  }

  public void setMatteComponents(float[] matteComponents) {
    this.matteComponents = matteComponents;
  }
}
