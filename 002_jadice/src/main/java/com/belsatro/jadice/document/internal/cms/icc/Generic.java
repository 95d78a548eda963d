package com.belsatro.jadice.document.internal.cms.icc;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Tag data of the types that are not interpreted: the bytes after the type signature are kept as
 * they are.
 */
public class Generic implements TagData {

	private TagType type = TagType.UNKNOWN;
	private byte[] data = new byte[0];

	@Override
	public TagType getType() {
		return type;
	}

	@Override
	public void read( final ICCProfile profile, final Tag tag,
			final ImageInputStream stream, final TagType type ) throws IOException {
		this.type = type;
		if( tag.getDataSize() < 4 ) {
			throw new IOException( "Invalid tag size: " + tag.getDataSize() );
		}
		data = new byte[ tag.getDataSize() - 4 ];
		stream.readFully( data );
	}

	@Override
	public void write( final ICCProfile profile, final Tag tag,
			final ImageOutputStream stream ) throws IOException {
		stream.write( data );
	}
}
