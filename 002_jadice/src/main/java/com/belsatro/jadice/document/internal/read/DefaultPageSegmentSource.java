package com.belsatro.jadice.document.internal.read;

import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.FormatReader;
import com.belsatro.jadice.document.PageSegmentSource;
import com.belsatro.jadice.document.SourceID;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.read.ReaderParameters;
import com.belsatro.jadice.document.util.ImmutableMimeType;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.activation.MimeType;

/**
 * Default {@link PageSegmentSource} implementation.
 */
public class DefaultPageSegmentSource implements PageSegmentSource {
	/**
	 * Placeholder format. It matches no stream, and createReader throws
	 * UnsupportedOperationException.
	 */
	private static final Format UNKNOWN_FORMAT = new Format() {

		public String[] getDefaultExtensions() {
			return new String[0];
		}

		public String getDescription() {
			return "unknown format";
		}

		public String getName() {
			return "unknown format";
		}

		public String getVersion() {
			return "unknown";
		}

		public MimeType getMimeType() {
			return new ImmutableMimeType("unknown/unknown");
		}

		public boolean matches(SeekableInputStream data) throws IOException {
			return false;
		}

		public FormatReader createReader() {
			throw new UnsupportedOperationException();
		}
	};

	/**
	 * Shared immutable empty map. Callers cannot add properties to it.
	 */
	private static final Map<String, Object> EMPTY_PROPERTIES = Collections.<String, Object> emptyMap();
	private final SeekableInputStream sourceStream;
	private final Format format;
	private final Metadata metadata;
	private final Map<String, Object> properties;
	private final SourceID sourceId;

	/**
	 * Creates a new {@link PageSegmentSource} from the given {@link ReaderParameters}.
	 * 
	 * @param parameters
	 *          the {@link ReaderParameters}
	 * @param format
	 * 					the format of the {@link SeekableInputStream} 
	 * @param pageIndex
	 *          the {@link SourceID#getStreamPageIndex() index of the page this source
	 *          belongs to}
	 */
	public DefaultPageSegmentSource(ReaderParameters parameters, Format format, int pageIndex) {
		sourceStream = parameters.getStream();
		metadata = parameters.getMetadata();
		// Null parameter properties are replaced by the empty map, so getProperties never returns
		// null.
		properties = null != parameters.getProperties() ? parameters.getProperties() : EMPTY_PROPERTIES;
		sourceId = new BasicSourceID(parameters.getReadID(), parameters.getStreamIndex(), pageIndex);
		this.format = format;
	}

	/**
	 * Creates a new {@link PageSegmentSource} of unknown format from the given
	 * {@link SeekableInputStream}. Its {@link #getProperties() properties} are
	 * empty and it has no {@link #getMetadata() metadata}.
	 * 
	 * @param sourceStream
	 *          the {@link SeekableInputStream} backing this
	 *          PageSegmentSource
	 * @param pageIndex
	 *          the {@link SourceID#getStreamPageIndex() index of the page this source
	 *          belongs to}
	 */
	public DefaultPageSegmentSource(SeekableInputStream sourceStream, int pageIndex) {
		this(sourceStream, UNKNOWN_FORMAT, pageIndex);
	}

	/**
	 * Creates a new {@link PageSegmentSource} from the given
	 * {@link SeekableInputStream}. Its {@link #getProperties() properties} are
	 * empty and it has no {@link #getMetadata() metadata}.
	 * 
	 * @param sourceStream
	 *          the {@link SeekableInputStream} backing this
	 *          PageSegmentSource
	 * @param format the Format of the sourceStream 
	 * @param pageIndex
	 *          the {@link SourceID#getStreamPageIndex() index of the page this source
	 *          belongs to}
	 */
	public DefaultPageSegmentSource(SeekableInputStream sourceStream, Format format, int pageIndex) {
		this.sourceStream = sourceStream;
		// Sources built this way report null metadata.
		this.metadata = null;
		this.properties = EMPTY_PROPERTIES;
		this.format = format;
    // There is no read session here, so the read ID is "<unknown>" and the stream index is -1. Two
    // such sources are therefore equal by source ID whenever their page indices match.
    this.sourceId = new BasicSourceID("<unknown>", -1, pageIndex);


	}

	/**
	 * Returns the backing stream itself. Its position is not reset here.
	 */
	public SeekableInputStream getStream() {
		return sourceStream;
	}

	public Format getFormat() {
		return format;
	}

	public Metadata getMetadata() {
		return metadata;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public SourceID getSourceID() {
		return sourceId;
	}
}
