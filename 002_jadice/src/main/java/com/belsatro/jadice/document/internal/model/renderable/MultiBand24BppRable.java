/*
 * Describes an image stored across several input streams by recording its size, compression and
 * color encoding, and leaves all decoding to MultiBand24BppRenderedImage.
 */
package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.render.j2d.rendered.MultiBand24BppRenderedImage;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.awt.Dimension;
import java.awt.RenderingHints;
import java.awt.image.RenderedImage;

public class MultiBand24BppRable extends BaseFactoryRable {
    public enum ColorEncoding {
        RGB, CMYK
    }

    public enum CompressionType {
        JPG, LZW, NONE
    }

    /**
     * Kept by reference; every snapshot shares this same array.
     */
    private final SeekableInputStream[] input;
    private final CompressionType compression;
    private final ColorEncoding encoding;

    public MultiBand24BppRable(SeekableInputStream[] input, Dimension size, CompressionType compression, ColorEncoding encoding) {
        super(size);
        this.input = input;
        this.compression = compression;
        this.encoding = encoding;
    }

    public Rable createSnapshot() {
        return new MultiBand24BppRable(input, size, compression, encoding);
    }

    /**
     * The hints are not used; each call builds a new rendered image over the same streams and the
     * current size.
     */
    public RenderedImage createRendering(RenderingHints hints) {
        return new MultiBand24BppRenderedImage(input, getSize(), compression, encoding);
    }
}
