package com.belsatro.jadice.document.internal.render.strategies;

import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.model.renderable.Rable;
import com.belsatro.jadice.document.internal.model.renderable.ResizeRable;
import com.belsatro.jadice.document.internal.model.renderable.RotateRable;
import com.belsatro.jadice.document.internal.model.renderable.TransformRable;
import com.belsatro.jadice.document.internal.model.renderable.TranslateRable;
import com.belsatro.jadice.document.internal.render.ImageTransformation;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.geom.AffineTransform;
import java.awt.image.renderable.RenderableImage;

/**
 * This {@link ImageRenderStrategy} applies the necessary transformation to images in
 * order to reflect the changes imposed by scaling and rotation.
 *
 * Upon calling the {@code #decorateRenderablePipeline} method it returns
 * the topmost renderable node.
 */
public class ApplyImageTransformationIRS extends ImageRenderStrategy {

    private static final Logger logger = LoggerFactory.getLogger(ApplyImageTransformationIRS.class);

    @Override
    protected Rable decorateRenderablePipeline(Image image, ImageTransformation imageTransformation, Rable source, RenderControls controls) {

        // Check for enlarging the image and if the rendering settings have to adapted
        if (imageTransformation.image2scaled.getScaleX() > 1 && imageTransformation.image2scaled.getScaleY() > 1 && !controls.getImageRenderSettings().isUseUpscalingFilter()) {
            // Only when both axes enlarge and the settings turn the upscaling filter off. An
            // enlargement on one axis alone keeps upscaling.
            logger.debug("Disabling image upscaling upon ImageRenderSettings request");
            imageTransformation.disableUpscaling();
        }

        final RenderableImage resizeable = findResizeAbleRable(source);

        // The scale is applied once: either by this ResizeRable, or, if the pipeline already holds
        // a resizeable node, through the render transform in decorateRenderTransform. Both methods
        // must use the same test to keep it that way.
        if (imageTransformation.isScaling() && null == resizeable) {
            source = new ResizeRable(source, imageTransformation.image2scaled);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Transform case for image: " + imageTransformation.transformCase);
        }

        // GENERAL applies the full scaled-to-device transform. The other cases share the (0, 1)
        // translation, and the right-angle cases add a rotation on top. Any case not listed leaves
        // the source unwrapped.
        switch (imageTransformation.transformCase) {
            case GENERAL:
                source = new TransformRable(source, imageTransformation.scaled2device);
                break;

            case SCALE_ONLY:        /* NO BREAK */
            case IDENTITY:
                source = new TranslateRable(source, 0.0f, 1.0f);
                break;

            case ROTATE90:          /* NO BREAK */
            case ROTATE270:         /* NO BREAK */
            case ROTATE180:
                final TranslateRable translateRable = new TranslateRable(source, 0.0f, 1.0f);
                source = new RotateRable(translateRable, imageTransformation.transformCase);
        }

        return source;
    }

    @Override
    protected void decorateRenderTransform(Image image, ImageTransformation imageTransformation, RenderableImage renderable, RenderControls controls, AffineTransform transform) {
        // If the pipeline already contains a resizeable node, the scaling is
        // applied through the 'image2scaled' transform.
        if (imageTransformation.isScaling()) {
            // This is the counterpart of the ResizeRable test in decorateRenderablePipeline: the
            // scale goes into the transform only where no ResizeRable was added.
            if (null != findResizeAbleRable(renderable)) {
                transform.concatenate(imageTransformation.image2scaled);
            }
        }
    }

}
