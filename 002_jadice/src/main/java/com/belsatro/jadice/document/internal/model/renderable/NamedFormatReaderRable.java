/*
 * Exposes one image of a stream as a renderable whose size follows optional subsampling. The image
 * is read through the ImageIO reader registered for a format name. The constructor opens a reader
 * once, while holding the stream's monitor, to learn the image type and raw dimensions. Rendering
 * passes this object, as ImageReaderProvider, to ImageReaderRenderedImage together with the type
 * and size. The stream doubles as the mutex, so callers that synchronize on getMutex serialize
 * their use of it.
 */
package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.render.j2d.rendered.ImageReaderProvider;
import com.belsatro.jadice.document.internal.render.j2d.rendered.ImageReaderRenderedImage;
import com.belsatro.jadice.document.internal.render.j2d.rendered.SourceSettable;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;

public class NamedFormatReaderRable extends StreamFactoryRable implements ImageReaderProvider, SourceSettable {
    private final String formatName;
    protected final int imageIndex;
    /**
     * Pixel layout handed to renderings; a subclass may replace it after this class's constructor
     * has run.
     */
    protected ImageTypeSpecifier imageType;
    private final boolean readAsRaster;
    /**
     * Unsubsampled dimensions reported by the reader; updateSize derives the visible size from
     * these.
     */
    private int rawWidth, rawHeight;

    private int xSubsampling = 1;
    private int ySubsampling = 1;

    public NamedFormatReaderRable(SeekableInputStream input, String formatName, int imageIndex) {
        this(input, formatName, imageIndex, false);
    }

    protected NamedFormatReaderRable(SeekableInputStream input, String formatName, int imageIndex, boolean readAsRaster) {
        super(input);
        this.formatName = formatName;
        this.imageIndex = imageIndex;
        this.readAsRaster = readAsRaster;
        try {
            synchronized (getMutex()) {
                ImageReader reader = acquire();
                try {
                    if (readAsRaster) {
                        // Raster mode takes the reader's raw type instead of its preferred one.
                        imageType = reader.getRawImageType(imageIndex);
                    } else {
                        // Only the first type the reader offers is kept.
                        Iterator itSpecifier = reader.getImageTypes(imageIndex);
                        imageType = (ImageTypeSpecifier) itSpecifier.next();
                    }
                    this.rawWidth = reader.getWidth(imageIndex);
                    this.rawHeight = reader.getHeight(imageIndex);
                    updateSize();
                } finally {
                    // Disposing in finally releases the reader even when reading the header fails.
                    release(reader);
                }
            }
        } catch (IOException e) {
            // I/O failures while reading the header surface as unchecked exceptions from the
            // constructor.
            throw new RuntimeException(e);
        }
    }


    public Rable createSnapshot() {
        // The copy re-reads the header from the same stream, then copies the subsampling, and each
        // setter recomputes its size.
        NamedFormatReaderRable snapshot = new NamedFormatReaderRable(input, formatName, imageIndex, readAsRaster);
        snapshot.setXSubsampling(xSubsampling);
        snapshot.setYSubsampling(ySubsampling);
        return snapshot;
    }

    public RenderedImage createRendering(RenderingHints hints) {
        return new ImageReaderRenderedImage(this, imageIndex, imageType, getSize(), readAsRaster, hints);
    }

    public ImageReader acquire() throws IOException {
        // The lookup runs again on each call, so every acquire works with a reader from a fresh
        // lookup, which release later disposes.
        Iterator itReader = ImageIO.getImageReadersByFormatName(formatName);
        if (!itReader.hasNext()) {
            throw new RuntimeException("No ImageReader for format " + formatName);
        }
        // Rewinding first lets each new reader see the stream from its start, whatever earlier
        // reads left behind.
        input.seek(0);
        ImageReader reader = (ImageReader) itReader.next();
        reader.setInput(input);
        return reader;
    }

    public void release(ImageReader reader) {
        reader.dispose();
    }

    /**
     * Only the first stream is used, and getMutex returns it from now on. The size is set to the
     * full width and height, and later subsampling changes are computed from these new raw values.
     */
    public void setSource(SeekableInputStream[] streams, int width, int height) {
        this.input = streams[0];
        this.rawWidth = width;
        this.rawHeight = height;
        setSize(width, height);
    }

    public Object getMutex() {
        return input;
    }

    public int getXSubsampling() {
        return xSubsampling;
    }

    public void setXSubsampling(int xSubsampling) {
        this.xSubsampling = xSubsampling;
        updateSize();
    }

    public int getYSubsampling() {
        return ySubsampling;
    }

    public void setYSubsampling(int ySubsampling) {
        this.ySubsampling = ySubsampling;
        updateSize();
    }

    private void updateSize() {
        // Integer division truncates: a raw size of 1001 by 600 with factors 2 and 3 gives 500 by
        // 200. A factor of zero throws ArithmeticException.
        setSize(rawWidth / xSubsampling, rawHeight / ySubsampling);
    }

    public ImageReadParam createDefaultReadParams(ImageReader reader) {
        ImageReadParam params = reader.getDefaultReadParam();
        // The grid offset is half the period, so a factor of 3 samples columns 1, 4, 7 and so on;
        // with factor 1 the offset is 0 and every pixel is read.
        params.setSourceSubsampling(xSubsampling, ySubsampling, xSubsampling / 2, ySubsampling / 2);
        return params;
    }
}
