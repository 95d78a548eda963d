package com.belsatro.jadice.document.internal.render;

import com.belsatro.jadice.document.JadiceRuntimeException;
import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.base.Numbers;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.renderable.RenderableImage;
import java.lang.ref.WeakReference;

/**
 * Holds the image weakly. Once it is collected, update does nothing and the public fields keep
 * their last values, or stay null if that happened before construction.
 */
@SuppressWarnings("javadoc")
public class ImageTransformation extends WeakReference<Image> {

  /**
   * An Enumeration that describes the concrete transformation that this
   * Transformation represents. It is calculated to represent the mirroring or
   * rotation that an image may be subjected to.
   */
  public enum TransformCase {
    /**
     * The rotation is in degrees. GENERAL uses -1 to mean no quadrant case; IDENTITY and
     * SCALE_ONLY both use 0.
     */
    GENERAL(-1), IDENTITY(0), SCALE_ONLY(0), ROTATE90(90), ROTATE180(180), ROTATE270(270);

    final int rotation;

    TransformCase(int rotation) {
      this.rotation = rotation;
    }
  }

  private final RenderableImage renderable;
  private final AffineTransform user2device;

  public AffineTransform image2device;
  public AffineTransform scaled2device;
  public AffineTransform device2scaled;
  public AffineTransform image2scaled;
  public TransformCase transformCase;
  /**
   * A boolean to indicate that the scaling originally intended has been
   * prohibited for some reason
   */
  public boolean scalingIncomplete;
  private boolean useUpscaling;

  /**
   * Initialize a new ImageTransformation
   * 
   * @param img
   *          The referenced image
   * @param r
   *          The RenderableImage representing the image
   * @param user2device
   *          The user space to device space mapping for the transformation
   */
  public ImageTransformation(Image img, RenderableImage r, AffineTransform user2device) {
    super(img);
    this.renderable = r;
    this.user2device = user2device;
    // TODO clean up: use Image.getScaling.useUpScaling() here instead
    this.useUpscaling = true;

    update();
  }

  public void update() {
    Image img = get();
    if (null == img) {
      return;
    }

    // fetch the image transformation
    AffineTransform imageCTM = img.getTransformToUserSpace();

    // attach the image unit rectangle to image space
    float imgWidth = renderable.getWidth();
    float imgHeight = renderable.getHeight();
    // Rescales so image pixel coordinates (0..w, 0..h) map where the unit rectangle did.
    imageCTM.scale(1.0 / imgWidth, 1.0 / imgHeight);

    // attach the anisotropic user2device by removing the translation part
    this.image2device = AffineTransforms.getNonTranslatingTransform(user2device);
    this.image2device.concatenate(imageCTM);

    // check and scale the image to a reasonable size
    Point2D p;

    p = new Point2D.Double(imgWidth, 0);
    this.image2device.deltaTransform(p, p);
    // Rounded up to whole pixels, so 99.2 device pixels gives 100.
    int scaledWidth = (int) Math.ceil(p.distance(0, 0));

    // TODO this method can be called multiple times, yielding varying
    // results for every call, due to changing CTM, which makes the caching of
    // results in subsequent functions quite fruitless

    p = new Point2D.Double(0, imgHeight);
    this.image2device.deltaTransform(p, p);
    int scaledHeight = (int) Math.ceil(p.distance(0, 0));

    // Without upscaling the size is capped at the source: 400 device pixels against a 200 pixel
    // source gives 200 and marks scalingIncomplete.
    if (!this.useUpscaling) {
      int oldw = scaledWidth;
      int oldh = scaledHeight;
      scaledWidth = Math.min(scaledWidth, Numbers.ceil(imgWidth));
      scaledHeight = Math.min(scaledHeight, Numbers.ceil(imgHeight));
      scalingIncomplete = (oldw != scaledWidth || oldh != scaledHeight);
    }
    // Example: a 200 pixel source drawn 100 pixels wide gives a factor of 0.5.
    this.image2scaled = AffineTransform.getScaleInstance(scaledWidth / imgWidth, scaledHeight / imgHeight);
    this.scaled2device = (AffineTransform) this.user2device.clone();
    // The net factor from scaled pixels is 1 / scaledWidth of the unit rectangle, so one scaled
    // pixel covers one device pixel step.
    imageCTM.scale(imgWidth / scaledWidth, imgHeight / scaledHeight);
    this.scaled2device.concatenate(imageCTM);

    try {
      this.device2scaled = this.scaled2device.createInverse();
    } catch (NoninvertibleTransformException e) {
      throw new JadiceRuntimeException(RenderLogMessages.IT_NON_INVERTIBLE);
    }

    TransformCase tc = TransformCase.GENERAL;

    int type = scaled2device.getType();

    if (type == AffineTransform.TYPE_IDENTITY || type == AffineTransform.TYPE_TRANSLATION) {
      tc = TransformCase.IDENTITY;
    } else if ((type & AffineTransform.TYPE_UNIFORM_SCALE) > 0 || (type & AffineTransform.TYPE_GENERAL_SCALE) > 0 || (type & (AffineTransform.TYPE_GENERAL_SCALE | AffineTransform.TYPE_QUADRANT_ROTATION)) > 0 || (type & (AffineTransform.TYPE_UNIFORM_SCALE | AffineTransform.TYPE_QUADRANT_ROTATION)) > 0) {
      // With no shear, equal signs give SCALE_ONLY (both positive) or ROTATE180 (both negative). A
      // single negative scale is a mirror and stays GENERAL.
      if (scaled2device.getShearX() == 0 && scaled2device.getShearY() == 0) // identity
                                                                            // and
                                                                            // scale-contained
                                                                            // transformations
      {
        double scaleX = scaled2device.getScaleX();
        double scaleY = scaled2device.getScaleY();

        if (scaleX > 0 && scaleY > 0) {
          tc = TransformCase.SCALE_ONLY;
        } else if (scaleX < 0 && scaleY < 0) {
          tc = TransformCase.ROTATE180;
        }
      } else if (scaled2device.getScaleX() == 0 && scaled2device.getScaleY() == 0) {
        // With swapped axes, opposite shear signs mark a quarter turn. Equal signs mean rotation
        // plus mirroring, which stays GENERAL.
        double shearX = scaled2device.getShearX();
        double shearY = scaled2device.getShearY();

        if (shearX < 0 && shearY > 0) {
          tc = TransformCase.ROTATE270;
        } else if (shearX > 0 && shearY < 0) {
          tc = TransformCase.ROTATE90;
        }
      }
    }
    this.transformCase = tc;
  }

  /**
   * Disable scaling up of the image when rendering into view. This way,
   * GraphicsLayers may use the same ImageTransformation without having to
   * recalculate it, when using a setting without imageRenderSettings.
   * transformCase should be copied to the layer, furthermore.
   */
  public void disableUpscaling() {
    this.useUpscaling = false;
    // Recomputes all derived transforms with the size capped at the source image.
    update();
  }

  /**
   * Control source image subsampling for this transformation.
   * 
   * @param xSubsampling
   *          The number of subsample positions in the horizontal direction
   * @param ySubsampling
   *          The number of subsample positions in the vertical direction
   */
  public void setSourceSubsampling(int xSubsampling, int ySubsampling) {
    this.xSubsampling = xSubsampling;
    this.ySubsampling = ySubsampling;
    update();
  }

  /**
   * Get the horizontal source subsampling setting
   * 
   * @return The number of horizontal subsample positions used during drawing
   */
  public int getXSubsampling() {
    return this.xSubsampling;
  }

  /**
   * Get the vertical source subsampling setting
   * 
   * @return The number of vertical subsample positions used during drawing
   */
  public int getYSubsampling() {
    return this.ySubsampling;
  }

  /*
   * Subsampling settings
   */
  private int xSubsampling = 1;

  /**
   * Defaults of 1 apply until setSourceSubsampling is called.
   */
  private int ySubsampling = 1;

  /**
   * Whether scaling is necessary for this transformation
   * 
   * @return whether scaling is necessary
   */
  public boolean isScaling() {
    // The tolerance is 0.00001, so a factor of 0.999995 still counts as no scaling.
    return !Numbers.isNeighbor(this.image2scaled.getScaleX(), 1.0, 0.00001) || !Numbers.isNeighbor(this.image2scaled.getScaleY(), 1.0, 0.00001);
  }
}
