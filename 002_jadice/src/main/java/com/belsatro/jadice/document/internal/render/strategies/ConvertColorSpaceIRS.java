package com.belsatro.jadice.document.internal.render.strategies;

import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.model.renderable.ConvertColorSpaceRable;
import com.belsatro.jadice.document.internal.model.renderable.Rable;
import com.belsatro.jadice.document.internal.render.ImageTransformation;
import com.belsatro.jadice.document.render.RenderControls;

import java.awt.color.ColorSpace;
import java.util.Arrays;
import java.util.List;

/**
 * This {@link ImageRenderStrategy} can be used to prefix a rendering pipeline with a color space conversion
 * step. This is by default implemented with the {@link ConvertColorSpaceRable}.
 * 
 */
public class ConvertColorSpaceIRS extends ImageRenderStrategy {

    /**
     * Only sRGB and gray are allowed as targets. The list is fixed-size and shared by all
     * renderings.
     */
    private static final List<ColorSpace> ALLOWED_TARGET_COLOR_SPACES = Arrays.asList(ColorSpace.getInstance(ColorSpace.CS_sRGB), ColorSpace.getInstance(ColorSpace.CS_GRAY));

    @Override
    public Rable decorateRenderablePipeline(Image image, ImageTransformation imageTransformation, Rable source, RenderControls controls) {
        // The wrap is unconditional. Every pipeline gets a conversion node, whatever its color
        // space.
        return new ConvertColorSpaceRable(source, ALLOWED_TARGET_COLOR_SPACES);
    }
}
