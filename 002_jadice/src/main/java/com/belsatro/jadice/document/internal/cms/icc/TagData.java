/*
 * Contract for a tag's payload: read decodes it from a stream placed just after the tag's
 * four-byte type code, write encodes it, and getType names its tag type.
 */
package com.belsatro.jadice.document.internal.cms.icc;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Interface for data associated with a specific tag.
 */
public interface TagData {
	public void read( final ICCProfile profile, final Tag tag,
			final ImageInputStream stream, final TagType type )
			throws IOException;
	public void write( final ICCProfile profile, final Tag tag,
			final ImageOutputStream stream )
			throws IOException;
	public TagType getType();
}
