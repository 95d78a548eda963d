/*
 * Reads and writes the colorant order tag, one byte per colorant after a 32-bit count; write puts
 * back exactly the bytes read.
 */
package com.belsatro.jadice.document.internal.cms.icc;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Colorant order tag: the count and the colorant numbers in laydown order.
 */
public class ColorantOrder implements TagData {

	private byte[] order = new byte[0];

	@Override
	public TagType getType() {
		return TagType.ColorantOrder;
	}

	@Override
	public void read( final ICCProfile profile, final Tag tag,
			final ImageInputStream stream, final TagType type ) throws IOException {
		stream.skipBytes( 4 );
		final long count = stream.readUnsignedInt();
		// Twelve header bytes and one byte per colorant must fit; for example, size 15 allows
		// three. Checking size < 12 first keeps the subtraction from going negative.
		if( tag.getDataSize() < 12 || count > tag.getDataSize() - 12 ) {
			throw new IOException( "Invalid colorant count " + count );
		}
		order = new byte[ ( int )count ];
		stream.readFully( order );
	}

	@Override
	public void write( final ICCProfile profile, final Tag tag,
			final ImageOutputStream stream ) throws IOException {
		stream.skipBytes( 4 );
		stream.writeInt( order.length );
		stream.write( order );
	}
}
