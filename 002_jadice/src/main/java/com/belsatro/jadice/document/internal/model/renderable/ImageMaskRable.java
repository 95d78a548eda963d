/*
 * Fills a source image as a stencil with the current nonstroking color. The color is read from a
 * rendering hint, and the source is rendered with the same context. Two colors are then derived
 * from the fill color, with alpha levels taken from the source's first and last palette entries or
 * from fixed values. Both colors go, with the source rendering, to ColorGradientImage. The
 * zeroIsOpaque flag decides which end of the source range becomes opaque.
 */
package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.render.j2d.rendered.ColorGradientImage;

import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;

public class ImageMaskRable extends OpRable {
    /**
     * Hint key under which callers put the fill color as a java.awt.Color; RenderingHints.put
     * rejects values of any other type through isCompatibleValue.
     */
    public static final RenderingHints.Key KEY_NONSTROKING_PAINT = new RenderingHints.Key(1) {
        public boolean isCompatibleValue(Object v) {
            return v instanceof Color;
        }
    };

    /**
     * True makes a zero sample opaque and the highest sample transparent; false inverts that
     * mapping. Defaults to true.
     */
    private boolean zeroIsOpaque = true;

    public ImageMaskRable(Rable source) {
        this(source, true);
    }

    public ImageMaskRable(Rable source, boolean zeroIsOpaque) {
        super(source);
        this.zeroIsOpaque = zeroIsOpaque;
    }

    @Override
    public Rable createSnapshot() {
        return new ImageMaskRable(getFirstSource().createSnapshot(), zeroIsOpaque);
    }

    public RenderedImage createRendering(RenderContext renderContext) {
        Object paint = renderContext.getRenderingHints().get(KEY_NONSTROKING_PAINT);
        if (null == paint) {
            throw new IllegalArgumentException("ImageMaskRable expexcted a current nonstroking color, but there was none");
        }
        if (paint instanceof Color) {
            RenderedImage src = getFirstSource().createRendering(renderContext);
            com.belsatro.jadice.document.internal.model.Color fillColor = com.belsatro.jadice.document.internal.model.Color.create((Color) paint);
            com.belsatro.jadice.document.internal.model.Color src0, src1;

            if (src.getColorModel() instanceof IndexColorModel) {
                IndexColorModel icm = (IndexColorModel) src.getColorModel();
                // the first and last colormap entries are treated as gray levels
                int v0 = (icm.getRed(0) + icm.getGreen(0) + icm.getBlue(0)) / 3;
                // Averaging R, G and B truncates; e.g. a last entry of (255, 255, 254) gives v1 =
                // 764 / 3 = 254.
                int v1 = (icm.getRed(icm.getMapSize() - 1) + icm.getGreen(icm.getMapSize() - 1) + icm.getBlue(icm.getMapSize() - 1)) / 3;
                // With zeroIsOpaque the alpha is 255 minus the gray: a black first entry (v0 = 0)
                // yields alpha 255 and a white last entry (v1 = 255) yields alpha 0; without the
                // flag the gray level is used as the alpha directly.
                src0 = fillColor.alpha(zeroIsOpaque ? 0xff - v0 : v0);
                src1 = src0.alpha(zeroIsOpaque ? 0xff - v1 : v1);
            }
            else {
                // Without a palette the two ends get fixed alphas, 255 for the first and 0 for the
                // second, swapped when zeroIsOpaque is false.
                src0 = fillColor.alpha(zeroIsOpaque ? 0xff : 0x00);
                src1 = src0.alpha(zeroIsOpaque ? 0x00 : 0xff);
            }

            return new ColorGradientImage(src, src0, src1, renderContext.getRenderingHints());
        }
        // Only java.awt.Color paints are handled; any other paint found under the hint key fails
        // here.
        throw new IllegalArgumentException("ImageMaskRable does not (yet) know how to deal with a paint of type " + paint.getClass());
    }

    public boolean isZeroIsOpaque() {
        return zeroIsOpaque;
    }

    /**
     * Takes effect for renderings created after the call and for later snapshots, which copy the
     * flag.
     */
    public void setZeroIsOpaque(boolean zeroIsOpaque) {
        this.zeroIsOpaque = zeroIsOpaque;
    }
}
