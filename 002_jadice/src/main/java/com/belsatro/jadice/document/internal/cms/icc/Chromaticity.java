/*
 * Reads and writes the chromaticity tag. Read fills the channel count, the colorant type and an x,
 * y pair per channel, and write puts them back in the same layout. The default constructor starts
 * with no channels.
 */
package com.belsatro.jadice.document.internal.cms.icc;

import com.belsatro.jadice.document.internal.cms.CIExyY;
import com.belsatro.jadice.document.internal.cms.CIExyYTriple;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Chromaticity tag: the channel count, the phosphor or colorant type and the x, y coordinates of
 * each channel.
 */
public class Chromaticity implements TagData {

	private int colorantType;
	private CIExyY[] channels = new CIExyY[0];

	public Chromaticity() {
	}

	/**
	 * Primaries of unknown colorant type.
	 */
	public Chromaticity( final CIExyYTriple primaries ) {
		// The colorant type stays 0.
		channels = new CIExyY[] { primaries.Red, primaries.Green, primaries.Blue };
	}

	@Override
	public TagType getType() {
		return TagType.Chromaticity;
	}

	@Override
	public void read( final ICCProfile profile, final Tag tag,
			final ImageInputStream stream, final TagType type ) throws IOException {
		// Skips the four reserved bytes after the type signature.
		stream.skipBytes( 4 );
		final int count = stream.readUnsignedShort();
		colorantType = stream.readUnsignedShort();
		// Twelve header bytes plus eight per channel must fit the data size; for example, three
		// channels need 36 bytes. 8L keeps a large count from overflowing int, and a negative size
		// skips the check.
		if( tag.getDataSize() >= 0 && 12 + 8L * count > tag.getDataSize() ) {
			throw new IOException( "Invalid chromaticity channel count " + count );
		}
		channels = new CIExyY[ count ];
		for( int i = 0; i < count; i++ ) {
			// Luminance is set to 1, since the tag holds only x and y.
			channels[ i ] = new CIExyY( ICC.readU16Fixed16( stream ), ICC.readU16Fixed16( stream ), 1 );
		}
	}

	@Override
	public void write( final ICCProfile profile, final Tag tag,
			final ImageOutputStream stream ) throws IOException {
		// Skipping on output leaves the reserved bytes as they are.
		stream.skipBytes( 4 );
		stream.writeShort( channels.length );
		stream.writeShort( colorantType );
		for( final CIExyY c : channels ) {
			ICC.writeU16Fixed16( stream, c.x );
			ICC.writeU16Fixed16( stream, c.y );
		}
	}
}
