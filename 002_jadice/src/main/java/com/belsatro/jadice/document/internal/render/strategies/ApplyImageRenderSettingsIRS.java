/*
 * Adds steps driven by the image render settings to an image pipeline. Before scaling it may wrap
 * the source in a desaturating node. It puts the filter type and the color render settings into
 * the rendering hints. After scaling it inserts a transfer-curve node, unless the curve is the
 * linear identity or the chain of single sources leads to an ImageMaskRable.
 */
package com.belsatro.jadice.document.internal.render.strategies;

import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.model.renderable.ImageMaskRable;
import com.belsatro.jadice.document.internal.model.renderable.Rable;
import com.belsatro.jadice.document.internal.model.renderable.ResizeRable;
import com.belsatro.jadice.document.internal.model.renderable.TransferCurveRable;
import com.belsatro.jadice.document.internal.render.ColorRenderSettings;
import com.belsatro.jadice.document.internal.render.DesaturateRable;
import com.belsatro.jadice.document.internal.render.ImageTransformation;
import com.belsatro.jadice.document.internal.render.cs.ColorSpaceConverter;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.util.GradationCurve;

import java.awt.RenderingHints;
import java.awt.image.renderable.RenderableImage;

/**
 * This {@link ImageRenderStrategy} strategy applies a set of image render
 * settings to the requested images.
 */
public class ApplyImageRenderSettingsIRS extends ImageRenderStrategy {

    @Override
    protected Rable decorateRenderablePipeline(Image image, ImageTransformation imageTransformation, Rable source, RenderControls controls) {
        // Desaturation wraps the incoming node, so nodes added later by other strategies sit on
        // top of the desaturated node.
        if (controls.getImageRenderSettings().isDesaturate()) {
            source = new DesaturateRable(source);
        }
        return source;
    }

    @Override
    protected void populateRenderingHints(Image image, ImageTransformation imageTransformation, RenderableImage renderable, RenderControls controls, RenderingHints hints) {
        // Each setting goes under the hint key of the class that reads it; an entry already
        // present under the same key is replaced.
        hints.put(ResizeRable.KEY_FILTER_TYPE, controls.getImageRenderSettings().getFilterType());
        hints.put(ColorSpaceConverter.KEY_COLOR_RENDER_SETTINGS, controls.getSettings(ColorRenderSettings.class));
    }
    
    @Override
    protected Rable decorateRenderablePipelinePostScaling(Image image, ImageTransformation imageTransformation, Rable rable, RenderControls controls) {
        final GradationCurve curve = controls.getImageRenderSettings().getGradationCurve();
        
        // The curve is skipped when it would change nothing, or when a mask node is reachable
        // through single sources, so the values of such a mask are never remapped by the curve.
        if (!curve.isLinearIdentity() && (null == findImageMaskRable(rable))) {
            rable = new TransferCurveRable(rable, curve);
        }
        
        // The node, wrapped or not, is handed to the inherited implementation, and its result is
        // returned.
        return super.decorateRenderablePipelinePostScaling(image, imageTransformation, rable, controls);
    }

    /**
     * Descends only while a node has exactly one source and returns the first ImageMaskRable it
     * meets. For Transfer -> Resize -> ImageMask it returns the mask; it returns null at a node
     * with no sources or with several sources, even if one of those is a mask.
     */
    public static ImageMaskRable findImageMaskRable(RenderableImage source) {
        if (source instanceof ImageMaskRable) {
            return (ImageMaskRable) source;
        } else if (source.getSources().size() == 1) {
            return findImageMaskRable(source.getSources().get(0));
        }
        
        return null;
    }
    

}
