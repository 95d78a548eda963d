/*
 * Wraps a caller-supplied ImageIO reader as a renderable image; this class never sets the reader's
 * input. The constructor inspects the reader once to fix the image type, the size and whether to
 * read rasters. Snapshots reuse those values and the same reader without inspecting it again.
 * Access to the single reader is serialized by a ReentrantLock: acquire locks it and release
 * unlocks it.
 */
package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.render.j2d.rendered.ImageReaderProvider;
import com.belsatro.jadice.document.internal.render.j2d.rendered.ImageReaderRenderedImage;

import java.awt.Dimension;
import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;

public class PreconfiguredReaderRable extends BaseFactoryRable implements ImageReaderProvider {
    private final ImageReader reader;
    private final int imageIndex;
    /**
     * Starts as the reader's canReadRaster answer; the setter overrides it for later renderings
     * and snapshots.
     */
    private boolean readAsRaster;

    private ImageTypeSpecifier imageType;
    /**
     * Lock held by this instance only: a snapshot gets its own lock even though it shares the
     * reader, and getMutex returns that shared reader.
     */
    private final ReentrantLock readerLock = new ReentrantLock();

    public PreconfiguredReaderRable(ImageReader reader, int imageIndex) {
        this.reader = reader;
        this.imageIndex = imageIndex;

        try {
            synchronized (getMutex()) {
                ImageReader acquiredReader = acquire();
                try {
                    synchronized (acquiredReader) {
                        // The first offered type is the default; it is replaced below by the raw
                        // type only when raster reading is possible and the reader reports a
                        // non-null raw type.
                        imageType = acquiredReader.getImageTypes(imageIndex).next();
                        setSize(acquiredReader.getWidth(imageIndex), acquiredReader.getHeight(imageIndex));
                        readAsRaster = acquiredReader.canReadRaster();
                        if (readAsRaster) {
                            ImageTypeSpecifier rawType = acquiredReader.getRawImageType(imageIndex);
                            if (rawType != null) {
                                imageType = rawType;
                            }
                        }
                    }
                } finally {
                    release(acquiredReader);
                }
            }
        } catch (IOException e) {
            // I/O errors while inspecting the reader become unchecked exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Used by createSnapshot, so copies skip inspecting the reader and keep the values already
     * found.
     */
    private PreconfiguredReaderRable(ImageReader reader, int imageIndex, ImageTypeSpecifier imageType, boolean readAsRaster, Dimension size) {
        super(size);
        this.reader = reader;
        this.imageIndex = imageIndex;
        this.imageType = imageType;
        this.readAsRaster = readAsRaster;
    }


    public Rable createSnapshot() {
        return new PreconfiguredReaderRable(reader, imageIndex, imageType, readAsRaster, size);
    }

    public RenderedImage createRendering(RenderingHints hints) {
        return new ImageReaderRenderedImage(this, imageIndex, imageType, size, readAsRaster, hints);
    }

    public boolean isReadAsRaster() {
        return readAsRaster;
    }

    public void setReadAsRaster(boolean readAsRaster) {
        this.readAsRaster = readAsRaster;
    }

    public ImageReader acquire() throws IOException {
        try {
            // Waits for the lock but stops on thread interrupt, reporting it as
            // InterruptedIOException so callers treat it as an I/O failure.
            readerLock.lockInterruptibly();
        } catch (InterruptedException e) {
            throw new InterruptedIOException("Got interrupted waiting for a lock");
        }
        return reader;
    }

    public void release(ImageReader reader) {
        // Only the wrapped reader may be released; unlock throws IllegalMonitorStateException if
        // the calling thread does not hold the lock.
        if (reader != this.reader) {
            throw new IllegalArgumentException("release(ImageReader) called for an instance not previously acquire()'d");
        }
        readerLock.unlock();
    }

    public Object getMutex() {
        return reader;
    }

    public ImageReadParam createDefaultReadParams(ImageReader reader) {
        // No subsampling or region is applied; the reader's own defaults are returned.
        return reader.getDefaultReadParam();
    }
}
