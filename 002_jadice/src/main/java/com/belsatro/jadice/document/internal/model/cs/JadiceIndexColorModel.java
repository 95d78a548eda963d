package com.belsatro.jadice.document.internal.model.cs;

import java.awt.image.ColorModel;

/**
 * Color model to represent not the notion of the index color model but the
 * notion of the indexed color space that is defined in PDF Spec.
 */
public class JadiceIndexColorModel extends ColorModel {

    private final int mask_;

    private final int[][] rgb_;

    /**
     * Creates the color model and precomputes the RGB values of all indices.
     * 
     * @param model
     * @param pixel_bits
     * @param nbits
     * @param transferType
     */
    protected JadiceIndexColorModel(ColorSpaceIndexed model, int pixel_bits, int[] nbits,
            int transferType) {
        super(pixel_bits, nbits, model, false, false, OPAQUE, transferType);
        // The mask keeps the low pixel_bits bits. With pixel_bits 8 it is 0xFF. A masked pixel at
        // or above getSize() throws ArrayIndexOutOfBoundsException.
        mask_ = (1 << pixel_bits) - 1;

        rgb_ = new int[model.getSize()][];// hack: assuming the num of colors
                                          // fits into an integer....
        final float[] convert_help = new float[1];
        // The table is filled once, so the per-pixel getters do no colour conversion.
        for (int i = 0; i < rgb_.length; i++) {
            rgb_[i] = new int[3];
            // The index itself is passed as the only component.
            convert_help[0] = i;
            final float[] rgb_help = model.toRGB(convert_help);
            for (int j = 0; j < rgb_help.length; j++) {
                // Scaling rounds to 0 .. 255. For example, 0.5 becomes 128.
                rgb_[i][j] = Math.round(rgb_help[j] * 255);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAlpha(int pixel) {
        // Every pixel is fully opaque, in line with OPAQUE passed to the super constructor.
        return 255;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBlue(int pixel) {
        return rgb_[pixel & mask_][2];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGreen(int pixel) {
        return rgb_[pixel & mask_][1];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRed(int pixel) {
        return rgb_[pixel & mask_][0];
    }
}
