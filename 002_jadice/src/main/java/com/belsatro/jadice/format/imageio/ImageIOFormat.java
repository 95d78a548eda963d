package com.belsatro.jadice.format.imageio;

import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.FormatReader;
import com.belsatro.jadice.document.JadiceRuntimeException;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.util.ImmutableMimeType;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.activation.MimeType;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * Format implementation for ImageIO plugin dependent formats.
 */
public final class ImageIOFormat extends Format {

    /**
     * Constant for the mime type to use for the generic case.
     */
    private static final ImmutableMimeType GENERIC_TYPE = new ImmutableMimeType("image/?");

    /**
     * Constant for the format name of the generic case.
     */
    private static final String GENERIC_FORMAT = "ImageIO";

    /**
     * The name of the underlying image reader's format.
     */
    private final String formatName;

    /**
     * The description of the underlying image reader's format.
     */
    private final String description;

    /**
     * List of file suffixes provided for the format
     */
    private final String[] fileSuffixes;

    /**
     * The mime type of the underlying format.
     */
    private MimeType mimeType;

    /**
     * This is the generic format: it has no file suffixes, and its MIME type is the "image/?"
     * pattern.
     */
    public ImageIOFormat() throws IOException {
        super();
        this.formatName = GENERIC_FORMAT;
        this.description = "Any ImageIO-supported image";
        this.fileSuffixes = new String[0];

        this.mimeType = GENERIC_TYPE;
    }

    /**
     * @param reader An ImageIO ImageReader reference
     */
    public ImageIOFormat(final ImageReader reader) throws IOException {
        super();
        formatName = reader.getFormatName();
        description = reader.getOriginatingProvider().getDescription(Locale.getDefault());
        fileSuffixes = reader.getOriginatingProvider().getFileSuffixes();

        // Only the provider's first MIME type is used. If it cannot be parsed, "image/unknown" is
        // used instead. If the provider lists none, the MIME type stays null.
        final String[] mimeTypes = reader.getOriginatingProvider().getMIMETypes();
        if (mimeTypes != null && mimeTypes.length > 0) {
            try {
                mimeType = new ImmutableMimeType(mimeTypes[0]);
            } catch (Exception e) {
                mimeType = new ImmutableMimeType("image/unknown");
            }
        }
    }

    public String[] getDefaultExtensions() {
        return fileSuffixes;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return formatName;
    }

    public String getVersion() {
        return null != BASE_FORMAT_VERSION ? BASE_FORMAT_VERSION.getVersion() : "unknown";
    }

    public boolean matches(final SeekableInputStream ilocator) throws IOException {
        if (ilocator == null) {
            return false;
        }
        boolean toReturn = false;
        // The stream is rewound both before and after probing, so the caller and other formats
        // always see it at position 0, whatever the outcome.
        ilocator.seek(0);
        try {

            final Iterator iterator = ImageIO.getImageReaders(ilocator);
            while (iterator.hasNext()) {
                // For the generic format, finding any reader is enough. Otherwise each reader's
                // format name is compared until one matches.
                if (formatName == GENERIC_FORMAT) {
                    // the generic case: any image suffices
                    toReturn = true;
                    break;
                } else if (formatName.equals(((ImageReader) iterator.next()).getFormatName())) {
                    toReturn = true;
                    break;
                }
            }
        } catch (final Throwable t) {
            // this is a catch-all for stuff that could go wrong on our
            // side (unforeseen bugs, etc.); however, we do not want any
            // exceptions to hit the caller.
            toReturn = false;
        }
        ilocator.seek(0);

        return toReturn;
    }

    public FormatReader createReader() {
        return new ImageIOReader();
    }

    public MimeType getMimeType() {
        return mimeType;
    }

    public int getPriority() {
        return 40;
    }

    public boolean isSupported(final MimeType imimeType) {
        // Accepts the generic pattern, or any type for which ImageIO has a reader registered for
        // the base type, with parameters ignored.
        return imimeType.match(GENERIC_TYPE)
        // check if we have an entry for mime type
                || ImageIO.getImageReadersByMIMEType(imimeType.getBaseType()).hasNext();
    }

    public Format create(final MimeType imimeType) {
        try {
            // A specific type uses the first registered reader for its base type. Only an
            // IOException from the constructor is wrapped here.
            if (imimeType.match(GENERIC_TYPE)) {
                return new ImageIOFormat();
            } else {
                return new ImageIOFormat(ImageIO
                        .getImageReadersByMIMEType(imimeType.getBaseType()).next());
            }
        } catch (final IOException e) {
            throw new JadiceRuntimeException(IIOLogMessages.CANT_CREATE_FROM_MIME_TYPE, e, imimeType);
        }
    }
}
