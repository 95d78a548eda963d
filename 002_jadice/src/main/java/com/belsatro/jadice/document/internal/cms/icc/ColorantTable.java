/*
 * Reads and writes the colorant table tag, a 32-bit count followed by a name and three PCS values
 * per colorant, keeping both arrays the same length.
 */
package com.belsatro.jadice.document.internal.cms.icc;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Colorant table tag: the count and, per colorant, a 32-byte name and three 16-bit PCS values.
 */
public class ColorantTable implements TagData {

	private byte[][] names = new byte[0][];
	private short[][] pcsValues = new short[0][];

	@Override
	public TagType getType() {
		return TagType.ColorantTable;
	}

	@Override
	public void read( final ICCProfile profile, final Tag tag,
			final ImageInputStream stream, final TagType type ) throws IOException {
		stream.skipBytes( 4 );
		final long count = stream.readUnsignedInt();
		// Each colorant takes 38 bytes, a 32-byte name plus three 2-byte values. For example, a
		// size of 88 allows (88 - 12) / 38 = 2 colorants.
		if( tag.getDataSize() < 12 || count > ( tag.getDataSize() - 12 ) / 38 ) {
			throw new IOException( "Invalid colorant count " + count );
		}
		names = new byte[ ( int )count ][ 32 ];
		pcsValues = new short[ ( int )count ][ 3 ];
		for( int i = 0; i < count; i++ ) {
			stream.readFully( names[ i ] );
			// The shorts are read in the stream's byte order, and write uses the same order.
			stream.readFully( pcsValues[ i ], 0, 3 );
		}
	}

	@Override
	public void write( final ICCProfile profile, final Tag tag,
			final ImageOutputStream stream ) throws IOException {
		stream.skipBytes( 4 );
		stream.writeInt( names.length );
		for( int i = 0; i < names.length; i++ ) {
			stream.write( names[ i ] );
			stream.writeShorts( pcsValues[ i ], 0, 3 );
		}
	}
}
