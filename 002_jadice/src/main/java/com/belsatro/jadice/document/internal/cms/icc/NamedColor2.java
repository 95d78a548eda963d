/*
 * Decodes and encodes a named-color tag: a header with vendor flag, color count and device
 * coordinate count, a 32-byte name prefix and suffix, then per color a 32-byte name, three 16-bit
 * PCS values and deviceCoordinateCount 16-bit device values. read fills the fields, write emits
 * the same layout from them, and enrichMetadata turns them into metadata nodes, handing each color
 * to its NamedColor entry. The object fields stay null until read runs, so enrichMetadata checks
 * them first.
 */
package com.belsatro.jadice.document.internal.cms.icc;

import com.belsatro.jadice.document.metadata.MetadataEnricher;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import java.io.IOException;
import java.util.Arrays;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class NamedColor2 implements TagData, MetadataEnricher {

	/**
	 * One color record; equality and hash code use the name and the contents of both coordinate
	 * arrays.
	 */
	public class NamedColor implements MetadataEnricher {

		/**
		 * Keeps all 32 decoded characters, including any NUL padding.
		 */
		final String name;

		final int[] pcsCoordinates;
		final int[] deviceCoordinates;

		/**
		 * The arrays are kept as given, not copied.
		 */
		public NamedColor( String name, int[] pcsCoordinates,
				int[] deviceCoordinates ) {
			this.name = name;
			this.pcsCoordinates = pcsCoordinates;
			this.deviceCoordinates = deviceCoordinates;
		}

		@Override
		public void enrichMetadata( MutableMetadataNode metadataNode ) {
			// Each call appends its own named-color child, so colors handled on one parent become
			// sibling nodes in order.
			final MutableMetadataNode namedColorNode = metadataNode.addNode( "named-color" );
			namedColorNode.addAttribute( "name", name );

			final MutableMetadataNode pcsNode = namedColorNode.addNode( "pcs-coordinates" );

			for( int pcs : pcsCoordinates ) {
				pcsNode.addNode( "n" ).setText( Integer.toString( pcs ) );
			}

			final MutableMetadataNode deviceNode = namedColorNode.addNode( "device-coordinates" );
			for( int device : deviceCoordinates ) {
				deviceNode.addNode( "n" ).setText( Integer.toString( device ) );
			}
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ( ( name == null ) ? 0 : name.hashCode() );
			result = prime * result + Arrays.hashCode( pcsCoordinates );
			result = prime * result + Arrays.hashCode( deviceCoordinates );
			return result;
		}

		@Override
		public boolean equals( Object obj ) {
			if( this == obj ) {
				return true;
			}
			if( !( obj instanceof NamedColor ) ) {
				return false;
			}
			NamedColor other = ( NamedColor )obj;
			if( name == null ? other.name != null : !name.equals( other.name ) ) {
				return false;
			}
			return Arrays.equals( pcsCoordinates, other.pcsCoordinates )
					&& Arrays.equals( deviceCoordinates, other.deviceCoordinates );
		}

	}

	/**
	 * Read as unsigned 32 bits and cast to int, so values of 2^31 and above are stored negative;
	 * write emits the same bits.
	 */
	private int vendorFlag;
	private String namePrefix;

	/**
	 * One count shared by every color record; read and write use it rather than the array lengths.
	 */
	private int deviceCoordinateCount;

	private String nameSuffix;

	private NamedColor[] namedColors;

	@Override
	public TagType getType() {
		return TagType.NamedColor2;
	}

	@Override
	public void read( final ICCProfile profile, final Tag tag,
			final ImageInputStream stream, final TagType type ) throws IOException {
		// 0-3: zeroes
		stream.skipBytes( 4 );
		vendorFlag = ( int )stream.readUnsignedInt();
		// The cast turns counts of 2^31 or more negative (0x80000000 becomes -2147483648), which
		// the check below rejects.
		int colorCount = ( int )stream.readUnsignedInt();
		deviceCoordinateCount = ( int )stream.readUnsignedInt();
		if( colorCount < 0 || deviceCoordinateCount < 0 ) {
			throw new IOException( "Invalid named color count " + colorCount
					+ " or device coordinate count " + deviceCoordinateCount );
		}
		// Bytes still needed: 64 for prefix and suffix plus, per color, 32 for the name, 6 for PCS
		// and 2 per device value; 10 colors with 4 device values need 64 + 10 * 46 = 524, computed
		// in long to avoid overflow.
		checkAvailable( stream, tag, 64L + ( long )colorCount
				* ( 38L + 2L * deviceCoordinateCount ) );
		// One buffer serves prefix, suffix and every name; each readFully overwrites all 32 bytes.
		final byte[] buf = new byte[ 32 ];

		// Prefix for each color name (\0 terminated)
		stream.readFully( buf );
		namePrefix = new String( buf, "ASCII" );

		// Suffix for each color name (\0 terminated)
		stream.readFully( buf );
		nameSuffix = new String( buf, "ASCII" );

		namedColors = new NamedColor[ colorCount ];
		for( int i = 0; i < colorCount; i++ ) {
			stream.readFully( buf );
			final String name = new String( buf, "ASCII" );
			final int[] pcs = { stream.readUnsignedShort(),
					stream.readUnsignedShort(),
					stream.readUnsignedShort() };
			final int[] deviceCoordinates = new int[ deviceCoordinateCount ];
			for( int j = 0; j < deviceCoordinateCount; j++ ) {
				deviceCoordinates[ j ] = stream.readUnsignedShort();
			}
			namedColors[ i ] = new NamedColor( name, pcs, deviceCoordinates );
		}

	}

	/**
	 * With a known stream length the need is compared with the bytes left after the current
	 * position; with length -1 it falls back to the tag's data size, and nothing is checked if
	 * there is no tag or that size is negative.
	 */
	private static void checkAvailable( final ImageInputStream stream,
			final Tag tag, final long needed ) throws IOException {
		final long length = stream.length();
		if( length >= 0 ) {
			if( needed > length - stream.getStreamPosition() ) {
				throw new IOException( "Named color data exceeds the profile data" );
			}
		} else if( null != tag && tag.getDataSize() >= 0
				&& needed > tag.getDataSize() ) {
			throw new IOException( "Named color data exceeds the tag data" );
		}
	}

	@Override
	public void write( final ICCProfile profile, final Tag tag,
			final ImageOutputStream stream ) throws IOException {
		// 0-3: zeroes
		stream.skipBytes( 4 );

		// 4-7 vendor specific flags
		stream.writeInt( vendorFlag );

		// 8-11 amount of named colors
		stream.writeInt( namedColors.length );

		// 12-15 amount of device coordinates
		stream.writeInt( deviceCoordinateCount );

		// 16-47 Prefix for each color name (\0 terminated)
		stream.write( namePrefix.getBytes( "ASCII" ), 0,
						Math.min( namePrefix.length(), 32 ) );
		// At most 32 characters are written and the rest of the 32-byte field is skipped; a prefix
		// ABC writes 3 bytes and skips 29.
		stream.skipBytes( Math.max( 32 - namePrefix.length(), 0 ) );

		// 48-79 Suffix for each color name (\0 terminated)
		stream.write( nameSuffix.getBytes( "ASCII" ), 0,
						Math.min( nameSuffix.length(), 32 ) );
		stream.skipBytes( Math.max( 32 - nameSuffix.length(), 0 ) );

		for( NamedColor namedColor : namedColors ) {
			// The name field of a colorant is 32 bytes long and may or may not
			// be \0
			// terminated.
			// (If the length of the string is 32, there is no terminator.)
			stream.write( namedColor.name.getBytes( "ASCII" ), 0,
							Math.min( namedColor.name.length(), 32 ) );
			stream.skipBytes( Math.max( 32 - namedColor.name.length(), 0 ) );
			stream.writeShort( namedColor.pcsCoordinates[ 0 ] & 0xFFFF );
			stream.writeShort( namedColor.pcsCoordinates[ 1 ] & 0xFFFF );
			stream.writeShort( namedColor.pcsCoordinates[ 2 ] & 0xFFFF );
			// This is 0 in an extrapolated profile (unknown coordinates in the
			// device space)
			for( int i = 0; i < deviceCoordinateCount; i++ ) {
				// Reads deviceCoordinateCount entries from every color, so each array must hold at
				// least that many.
				stream.writeShort( namedColor.deviceCoordinates[ i ] & 0xFFFF );
			}
		}

	}

	@Override
	public void enrichMetadata( MutableMetadataNode metadataNode ) {
		if( null != namedColors && null != namePrefix && null != nameSuffix ) {
			MutableMetadataNode node;

			node = metadataNode.addNode( "vendor-flag" );
			node.setText( Integer.toString( vendorFlag ) );

			node = metadataNode.addNode( "name-prefix" );
			node.setText( namePrefix );

			node = metadataNode.addNode( "name-suffix" );
			node.setText( nameSuffix );

			node = metadataNode.addNode( "device-coordinate-count" );
			node.setText( Integer.toString( deviceCoordinateCount ) );

			// Color nodes go under the same parent as the header nodes.
			for( NamedColor namedColor : namedColors ) {
				namedColor.enrichMetadata( metadataNode );
			}
		}

	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + deviceCoordinateCount;
		result = prime * result
				+ ( ( namePrefix == null ) ? 0 : namePrefix.hashCode() );
		result = prime * result
				+ ( ( nameSuffix == null ) ? 0 : nameSuffix.hashCode() );
		result = prime * result + Arrays.hashCode( namedColors );
		result = prime * result + vendorFlag;
		return result;
	}

	/**
	 * Compares every field, the color records element by element through NamedColor.equals; the
	 * getClass test keeps subclasses from matching.
	 */
	@Override
	public boolean equals( Object obj ) {
		if( this == obj ) {
			return true;
		}
		if( obj == null ) {
			return false;
		}
		if( getClass() != obj.getClass() ) {
			return false;
		}
		NamedColor2 other = ( NamedColor2 )obj;
		if( deviceCoordinateCount != other.deviceCoordinateCount ) {
			return false;
		}
		if( namePrefix == null ) {
			if( other.namePrefix != null ) {
				return false;
			}
		} else if( !namePrefix.equals( other.namePrefix ) ) {
			return false;
		}
		if( nameSuffix == null ) {
			if( other.nameSuffix != null ) {
				return false;
			}
		} else if( !nameSuffix.equals( other.nameSuffix ) ) {
			return false;
		}
		if( !Arrays.equals( namedColors, other.namedColors ) ) {
			return false;
		}
		if( vendorFlag != other.vendorFlag ) {
			return false;
		}
		return true;
	}

}
