/*
 * Decodes YCbCr or YCbCrK samples from a single source. The source is rendered with the caller's
 * context, and its color component count picks the conversion. One component passes through
 * unchanged, three are converted to sRGB and four to CMYK. Each conversion is wrapped in
 * ColorSpaceConvertImage with the source color model and the hints.
 */
package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.render.cs.YCbCrK_to_CMYK_Converter;
import com.belsatro.jadice.document.internal.render.cs.YCbCr_to_sRGB_Converter;
import com.belsatro.jadice.document.internal.render.j2d.rendered.ColorSpaceConvertImage;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;

public class JFIFYCCkDecodeRable extends OpRable {
    public JFIFYCCkDecodeRable(Rable source) {
        super(source);
    }

    @Override
    public Rable createSnapshot() {
        return new JFIFYCCkDecodeRable(getFirstSource().createSnapshot());
    }

    public RenderedImage createRendering(RenderContext renderContext) {
        RenderedImage src = getSources().get(0).createRendering(renderContext);
        switch (src.getColorModel().getNumColorComponents()) {
            case 1: return src;
            case 3: return new ColorSpaceConvertImage(src, new YCbCr_to_sRGB_Converter(), src.getColorModel(), renderContext.getRenderingHints());
            case 4: return new ColorSpaceConvertImage(src, new YCbCrK_to_CMYK_Converter(), src.getColorModel(), renderContext.getRenderingHints());
            default:
                // Any other component count, such as 2, has no conversion and is rejected.
                throw new IllegalArgumentException("The color model for this operation mus have 1,3 or 4 components.");
        }
    }
}
