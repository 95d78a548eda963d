package com.belsatro.jadice.document.internal.cms.icc;

import com.belsatro.jadice.document.metadata.MetadataEnricher;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * A four-byte signature value, held as text.
 */
public class Signature implements TagData, MetadataEnricher {

	private String signature;
	public Signature() {
	}
	public Signature( String signature ) {
		this.signature = signature;
	}
	@Override
	public TagType getType() {
		return TagType.Signature;
	}
	@Override
	public void read( final ICCProfile profile, final Tag tag,
			final ImageInputStream stream, final TagType newType )
			throws IOException {
		stream.skipBytes( 4 );
		final byte[] sig = new byte[ 4 ];
		stream.readFully( sig );
		// The bytes are decoded as ASCII and kept unchanged, padding included.
		signature = new String( sig, "ASCII" );
	}
	@Override
	public void write( final ICCProfile profile, final Tag tag,
			final ImageOutputStream stream )
			throws IOException {
		stream.skipBytes( 4 );

		// The signature fields will be exactly four characters each, are 
		// 8bit one-byte-per char and not Unicode.
		// Arabic numbers 0x30 through 0x39, uppercase roman alphabet letters
		// 0x41 through 0x5A and lowercase letters 0x61 through 0x7A.
		// ... but not checking this.

		String out = signature;
		// The written field is always four characters. Longer values are cut and shorter ones are
		// padded with spaces, so "ab" becomes "ab  ". signature must not be null here.
		if( out.length() > 4 ) {
			// Ensure that we have exactly four characters as agreed upon
			out = out.substring( 0, 4 );
		} else if( out.length() < 4 ) {
			// Ensure that we have exactly four characters as agreed upon
			out += "    ".substring( 0, 4 - out.length() );
		}
		stream.write( out.getBytes( "ASCII" ) );
	}
	@Override
	public void enrichMetadata( MutableMetadataNode metadataNode ) {
		if( null != signature ) {
			metadataNode.setText( signature );
		}
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ( ( signature == null ) ? 0 : signature.hashCode() );
		return result;
	}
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
		Signature other = ( Signature )obj;
		if( signature == null ) {
			if( other.signature != null ) {
				return false;
			}
		} else if( !signature.equals( other.signature ) ) {
			return false;
		}
		return true;
	}
}
