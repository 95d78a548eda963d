/*
 * Reads and writes the data tag, a flag word and then raw bytes up to the tag's end. The string
 * constructor makes ASCII data.
 */
package com.belsatro.jadice.document.internal.cms.icc;

import com.belsatro.util.base.Strings;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Data tag: a flag (0 ASCII, 1 binary) and the data.
 */
public class Data implements TagData {

	private boolean binary;
	private byte[] data = new byte[0];

	public Data() {
	}

	/**
	 * ASCII data.
	 */
	public Data( final String value ) {
		// binary stays false, so write emits flag 0.
		data = Strings.asciiBytes( value );
	}

	@Override
	public TagType getType() {
		return TagType.Data;
	}

	@Override
	public void read( final ICCProfile profile, final Tag tag,
			final ImageInputStream stream, final TagType type ) throws IOException {
		stream.skipBytes( 4 );
		// The twelve bytes are the type signature, the reserved word and the flag.
		if( tag.getDataSize() < 12 ) {
			throw new IOException( "Invalid data tag size: " + tag.getDataSize() );
		}
		// Any flag other than 1 is taken as ASCII.
		binary = stream.readInt() == 1;
		// The data runs to the tag's end; for example, a size of 20 gives eight bytes.
		data = new byte[ tag.getDataSize() - 12 ];
		stream.readFully( data );
	}

	@Override
	public void write( final ICCProfile profile, final Tag tag,
			final ImageOutputStream stream ) throws IOException {
		stream.skipBytes( 4 );
		stream.writeInt( binary ? 1 : 0 );
		stream.write( data );
	}
}
