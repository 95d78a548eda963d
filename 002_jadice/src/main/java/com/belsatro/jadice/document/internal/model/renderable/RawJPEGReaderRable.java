/*
 * Reads image 0 of a JPEG stream as a raw raster through the parent's named-format reader. It then
 * replaces the parent's image type with a byte-interleaved layout built from the caller's color
 * space, so the raw samples are interpreted in that space. The type the reader reported is kept
 * separately as rawImageType. Snapshots are rebuilt from the stream and color space, with the
 * subsampling copied over.
 */
package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.model.cs.JadiceColorSpace;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.awt.color.ColorSpace;
import java.awt.image.DataBuffer;

import javax.imageio.ImageTypeSpecifier;

public class RawJPEGReaderRable extends NamedFormatReaderRable {
    /**
     * Sequential offsets indexed by band count minus one: row 3 is {0, 1, 2, 3} for four bands.
     * Six or more bands fall outside the table.
     */
    static final int[][] bandOffsets = new int[][]{
      {0},
      {0, 1},
      {0, 1, 2},
      {0, 1, 2, 3},
      {0, 1, 2, 3, 4}
    };

    /**
     * Reversed offsets place red at byte 2 and blue at byte 0, so each pixel is stored as B, G, R,
     * with alpha last in the four-band form.
     */
    static final int[] bOffsRGB = {2, 1, 0};
    static final int[] bOffsRGBA = {2, 1, 0, 3};

    private final ImageTypeSpecifier rawImageType;
    private final ColorSpace colorSpace;
    private final boolean hasAlpha;

    public RawJPEGReaderRable(SeekableInputStream input, ColorSpace colorSpace) {
        this(input, colorSpace, false);
    }

    public RawJPEGReaderRable(SeekableInputStream input, ColorSpace colorSpace, boolean hasAlpha) {
        super(input, "JPEG", 0, true);
        this.colorSpace = colorSpace;
        this.hasAlpha = hasAlpha;

        // The parent constructor has already filled imageType from the reader's raw type; it is
        // saved here before being overwritten.
        rawImageType = imageType;

        if (colorSpace instanceof JadiceColorSpace) {
            switch ((((JadiceColorSpace) colorSpace)).getJadiceType()) {
                case CalGray:
                case DeviceGray:
                case DeviceCMYK:
                case Separation:
                case Indexed:
                case DeviceYCbCr:
                    // The band count includes alpha: DeviceCMYK with alpha has 4 + 1 = 5 bands and
                    // uses table index 4.
                    imageType = ImageTypeSpecifier.createInterleaved(colorSpace, bandOffsets[colorSpace.getNumComponents() - 1 + (hasAlpha ? 1 : 0)], DataBuffer.TYPE_BYTE, hasAlpha, false);
                    break;
                case DeviceRGB:
                case CalRGB:
                    imageType = ImageTypeSpecifier.createInterleaved(colorSpace, hasAlpha ? bOffsRGBA : bOffsRGB, DataBuffer.TYPE_BYTE, hasAlpha, false);
                    break;
                case ICCBased:
                    imageType = ImageTypeSpecifier.createInterleaved(colorSpace, bandOffsets[colorSpace.getNumComponents() - 1 + (hasAlpha ? 1 : 0)], DataBuffer.TYPE_BYTE, hasAlpha, false);
                    break;
                default:
                    // Any Jadice color space type not listed above is refused.
                    throw new IllegalArgumentException("Invalid colorSpace for JPEG: " + colorSpace);
            }
        } else {
            // For plain AWT color spaces only RGB gets the reversed byte order; every other type
            // uses sequential offsets.
            switch (colorSpace.getType()) {
                case ColorSpace.TYPE_RGB:
                    imageType = ImageTypeSpecifier.createInterleaved(colorSpace, hasAlpha ? bOffsRGBA : bOffsRGB, DataBuffer.TYPE_BYTE, hasAlpha, false);
                    break;
                default:
                    imageType = ImageTypeSpecifier.createInterleaved(colorSpace, bandOffsets[colorSpace.getNumComponents() - 1 + (hasAlpha ? 1 : 0)], DataBuffer.TYPE_BYTE, hasAlpha, false);
                    break;
            }
        }
    }

    @Override
    public Rable createSnapshot() {
        RawJPEGReaderRable snapshot = new RawJPEGReaderRable(input, colorSpace, hasAlpha);
        snapshot.setXSubsampling(getXSubsampling());
        snapshot.setYSubsampling(getYSubsampling());
        return snapshot;
    }

    public ImageTypeSpecifier getRawImageType() {
        return rawImageType;
    }

    public ColorSpace getColorSpace() {
        return colorSpace;
    }
}
