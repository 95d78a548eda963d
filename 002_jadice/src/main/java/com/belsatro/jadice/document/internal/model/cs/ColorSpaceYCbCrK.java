package com.belsatro.jadice.document.internal.model.cs;

import java.awt.color.ColorSpace;

/**
 * The colorspace represented by the YCbCrK color model.
 */
public class ColorSpaceYCbCrK extends JadiceColorSpace {
    /**
     * Singleton state: the class has no fields beyond this constant.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The singleton instance
     */
    public static final ColorSpaceYCbCrK INSTANCE = new ColorSpaceYCbCrK();

    /**
     * {@inheritDoc}
     */
    @Override
    public ColorSpace toBuiltinColorSpace() {
        return null; // not yet implemented
    }

    /**
     * Private, so INSTANCE is the only instance. There are four components, in the order Y, Cb,
     * Cr, K.
     */
    private ColorSpaceYCbCrK() {
        super(Type.DeviceYCbCrK, 4);
    }

    @Override
    public float[] fromCIEXYZ(float[] ciexyz) {
        // Only the first three entries are read, and a shorter array throws
        // ArrayIndexOutOfBoundsException.
        float X = ciexyz[0];
        float Y = ciexyz[1];
        float Z = ciexyz[2];

        // color space value translation, not adapted to sRGB & environment
        float rhelp = 3.2404790f * X - 1.537150f * Y - 0.498535f * Z;
        float ghelp = -0.969256f * X + 1.875992f * Y + 0.041556f * Z;
        float bhelp = 0.055648f * X - 0.204043f * Y + 1.057311f * Z;

        // black generation and the YCbCr translation are those of fromRGB
        return fromRGB(new float[] { rhelp, ghelp, bhelp });
    }

    @Override
    public float[] fromRGB(float[] rgb) {
        // Unlike the base class, the input is used as given, with no sRGB gamma removal and no XYZ
        // step.
        float rhelp = rgb[0];
        float ghelp = rgb[1];
        float bhelp = rgb[2];

        // calculate the black value
        float K = rhelp > ghelp ? rhelp : ghelp;
        // K is one minus the largest of the three values. For example, r=0.2, g=0.5, b=0.8 gives K=0.2.
        K = 1.0f - (K > bhelp ? K : bhelp);

        // normalize rgb values to black
        float factor = 1.0f - K;
        // For black K is 1 and the factor is not positive, so the normalised values are set to
        // zero instead of being divided.
        if (factor > 0) {
            rhelp = (1.0f - rhelp - K) / factor;
            ghelp = (1.0f - ghelp - K) / factor;
            bhelp = (1.0f - bhelp - K) / factor;
        } else {
            rhelp = ghelp = bhelp = 0;
        }

        // and translate to YCrCb
        float Y_ = +0.299f * rhelp + 0.587f * ghelp + 0.114f * bhelp;
        // The 0.5 offset puts neutral Cb and Cr at 0.5. toCIEXYZ and toRGB subtract the same 0.5
        // before converting back.
        float Cb = (-0.1687f) * rhelp - 0.3313f * ghelp + 0.5000f * bhelp + 0.5f;
        float Cr = 0.5000f * rhelp - 0.4187f * ghelp - 0.0813f * bhelp + 0.5f;

        return new float[] { Y_, Cb, Cr, K };
    }

    @Override
    public float[] toCIEXYZ(float[] ycbcrk) {
        float Y = ycbcrk[0];
        // This removes the 0.5 chroma offset added in fromRGB and fromCIEXYZ.
        float Cb = ycbcrk[1] - 0.5f;
        float Cr = ycbcrk[2] - 0.5f;
        float K = ycbcrk[3];

        // first: calculate RGB from YCrCb
        float rhelp = Y + 1.4020f * Cr;
        float ghelp = Y - 0.34414f * Cb - 0.71414f * Cr;
        float bhelp = Y + 1.7720f * Cb;

        // then factor in the K value
        // normalize rgb values to black (K = 0)
        float factor = 1.0f - K;
        // This inverts the normalisation in fromRGB. For r=0.2 and K=0.2, fromRGB gives
        // 0.6/0.8=0.75; then 0.75*0.8+0.2=0.8, and 1-0.8 gives 0.2 back.
        rhelp = 1.0f - (rhelp * factor + K);
        ghelp = 1.0f - (ghelp * factor + K);
        bhelp = 1.0f - (bhelp * factor + K);

        // clip to 0 .. 1 range
        float r = rhelp < 0 ? 0 : rhelp > 1 ? 1 : rhelp;
        float g = ghelp < 0 ? 0 : ghelp > 1 ? 1 : ghelp;
        float b = bhelp < 0 ? 0 : bhelp > 1 ? 1 : bhelp;

        // This is the same linear matrix as convert_RGB_to_XYZ, with no gamma applied.
        rhelp = +0.412453f * r + 0.357580f * g + 0.180423f * b;
        ghelp = +0.212671f * r + 0.715160f * g + 0.072169f * b;
        bhelp = +0.019334f * r + 0.119193f * g + 0.950227f * b;

        return new float[] { rhelp, ghelp, bhelp };
    }

    @Override
    public float[] toRGB(float[] ycbcrk) {
        float Y = ycbcrk[0];
        float Cb = ycbcrk[1] - 0.5f;
        float Cr = ycbcrk[2] - 0.5f;
        float K = ycbcrk[3];

        // first: calculate RGB from YCrCb
        float rhelp = Y + 1.4020f * Cr;
        float ghelp = Y - 0.34414f * Cb - 0.71414f * Cr;
        float bhelp = Y + 1.7720f * Cb;

        // then factor in the K value
        // normalize rgb values to black (K = 0)
        float factor = 1.0f - K;
        rhelp = 1.0f - (rhelp * factor + K);
        ghelp = 1.0f - (ghelp * factor + K);
        bhelp = 1.0f - (bhelp * factor + K);

        return new float[] { rhelp, ghelp, bhelp };
    }

    @Override
    public boolean isEquivalentTo(ColorSpace cs) {
        // Any instance of this class counts as equivalent.
        return cs instanceof ColorSpaceYCbCrK;
    }

}
