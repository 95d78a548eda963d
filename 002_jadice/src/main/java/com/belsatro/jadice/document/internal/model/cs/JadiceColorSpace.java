package com.belsatro.jadice.document.internal.model.cs;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.Color;

import java.awt.color.ColorSpace;

/**
 * This class represents the abstract definition of the color spaces used
 * with the document. It derives from {@link ColorSpace}; each jadice color
 * space is identified by its {@link Type}, whose ordinal is offset to form the
 * {@link ColorSpace} type.
 * 
 * <p>
 * By default, conversions from and to sRGB are performed through the CIE XYZ
 * color space.
 * </p>
 */
public abstract class JadiceColorSpace extends ColorSpace {
    private static final long serialVersionUID = 1L;

    static final String INSUFFICENT_VALUES = "not enugh values to create a jadice color";

    /**
     * The Type ordinal is added to this to form the ColorSpace type int, keeping it far above the
     * small ColorSpace TYPE_* constants.
     */
    private static final int TYPE_OFFSET = 1000000;

    /**
     * Describes the set of available color space types
     */
    public enum Type {
        /**
         * Type ints derive from ordinal(), so reordering or inserting constants changes the int of
         * every later type.
         */
        UNKNOWN, DeviceYCbCr, DeviceYCbCrK, DeviceGray, DeviceRGB, DeviceCMYK, DeviceN, Pattern, CalGray, CalRGB, ICCBased, Indexed, Separation;

        /** Returns the {@link JadiceColorSpace.Type} specified by the given type int */
        public Type valueOf(int type) {
            // This inverts the constructor mapping. For example, 1000002 gives DeviceYCbCrK, and
            // anything outside the enum range throws.
            int index = type - TYPE_OFFSET;
            if (index < 0 || index >= values().length) {
                throw new IllegalArgumentException(type + " doesn't specify a JadiceColorSpace");
            }
            return values()[index];
        }
    }

    private final Type type;

    /**
     * create a jadice colorspace with the given type and numComponents
     * 
     * @param type
     * @param numComponents
     */
    protected JadiceColorSpace(Type type, int numComponents) {
        // The ColorSpace type is TYPE_OFFSET + ordinal. For example, DeviceGray becomes 1000003.
        super(TYPE_OFFSET + type.ordinal(), numComponents);
        this.type = type;
    }

    // -------------------------------------------------------------------------
    /**
     * Method to create a instance of {@link Color} from the given color
     * components
     * 
     * @param colorvalues
     * @return jadice color instance
     * @throws JadiceException
     */
    public Color getJadiceColor(float[] colorvalues) throws JadiceException {
        return new Color(this, colorvalues);
    }

    /**
     * Return the type for the jadice color space
     * 
     * @return jadice type
     */
    public final Type getJadiceType() {
        return type;
    }

    /**
     * Method to create the appropriate builtin colorspace for this colorspace
     * implementation
     * 
     * @return a builtin colorspace, or <code>null</code> if there is none
     */
    public abstract ColorSpace toBuiltinColorSpace();

    // color space default implementations
    // ------------------------------------------------------------------------------

    /**
     * The colorspace conversion uses a default translation through the XYZ space
     */
    @Override
    public float[] fromRGB(float[] rgbvalue) {
        // Subclasses that implement only the CIE XYZ conversions get sRGB conversion through these
        // two defaults.
        return fromCIEXYZ(convert_sRGB_to_XYZ(rgbvalue));
    }

    /**
     * The colorspace conversion uses a default translation through the XYZ space
     */
    @Override
    public float[] toRGB(float[] colorvalue) {
        return convert_XYZ_to_sRGB(toCIEXYZ(colorvalue));
    }

    /**
     * Convert from sRGB to XYZ
     */
    public static float[] convert_sRGB_to_XYZ(float[] rgbvalues) {
        // Gamma is removed before the linear matrix. convert_RGB_to_XYZ skips this for input that
        // is already linear.
        final float r = linearize(rgbvalues[0]);
        final float g = linearize(rgbvalues[1]);
        final float b = linearize(rgbvalues[2]);
        // The middle row gives luminance. With r=g=b=1 it sums to 1.0.
        return new float[] { 0.412453f * r + 0.357580f * g + 0.180423f * b, 0.212671f * r + 0.715160f * g + 0.072169f * b, 0.019334f * r + 0.119193f * g + 0.950227f * b };
    }

    /**
     * Convert from RGB to XYZ
     */
    public static float[] convert_RGB_to_XYZ(float[] rgbvalues) {
        final float r = rgbvalues[0];
        final float g = rgbvalues[1];
        final float b = rgbvalues[2];
        return new float[] { 0.412453f * r + 0.357580f * g + 0.180423f * b, 0.212671f * r + 0.715160f * g + 0.072169f * b, 0.019334f * r + 0.119193f * g + 0.950227f * b };
    }

    /**
     * Convert from XYZ to sRGB
     */
    public static float[] convert_XYZ_to_sRGB(float[] xyzvalues) {
        final float x = xyzvalues[0];
        final float y = xyzvalues[1];
        final float z = xyzvalues[2];
        // The inverse matrix is applied first, then gamma encoding. delinearize clamps each result
        // to 0 .. 1.
        return new float[] { delinearize(+3.240479f * x - 1.537150f * y - 0.498535f * z), //
                delinearize(-0.969256f * x + 1.875992f * y + 0.041556f * z), //
                delinearize(+0.055648f * x - 0.204043f * y + 1.057311f * z) };
    }

    /**
     * Convert from XYZ to RGB
     */
    public static float[] convert_XYZ_to_RGB(float[] xyzvalues) {
        final float x = xyzvalues[0];
        final float y = xyzvalues[1];
        final float z = xyzvalues[2];
        // This has no clamping, so results may be negative or exceed 1.
        return new float[] { +3.240479f * x - 1.537150f * y - 0.498535f * z, //
                -0.969256f * x + 1.875992f * y + 0.041556f * z, //
                +0.055648f * x - 0.204043f * y + 1.057311f * z };
    }

    /**
     * Applies the sRGB gamma encoding to a linear value, clamping to 0 .. 1
     */
    private static float delinearize(float value) {
        // Clamping first keeps negative values away from Math.pow. NaN fails both comparisons and
        // comes out as NaN.
        if (value < 0 || value > 1) {
            return value < 0 ? 0 : 1;
        }
        // This is the linear segment near black. For example, 0.002 becomes 0.02584.
        if (value <= 0.0031308f) {
            value *= 12.92f;
        } else {
            final double f = 1.0 / 2.4;
            // For example, 0.5 becomes 1.055 * 0.5^(1/2.4) - 0.055, which is about 0.735.
            value = 1.055f * (float) Math.pow(value, f) - 0.055f;
        }
        return value;
    }

    /**
     * Removes the sRGB gamma encoding from a value, clamping to 0 .. 1
     */
    private static float linearize(float value) {
        if (value < 0 || value > 1) {
            return value < 0 ? 0 : 1;
        }
        // For example, 0.04 becomes 0.04 / 12.92, which is about 0.0031.
        if (value <= 0.04045f) {
            value /= 12.92f;
        } else {
            final double f = 2.4;
            value = (float) Math.pow((value + 0.055f) / 1.055f, f);
        }
        return value;
    }

    public boolean isEquivalentTo(ColorSpace cs) {
        // Subclasses opt in to equivalence by overriding this.
        return false;
    }

}
