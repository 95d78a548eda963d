/*
 * Holds a curve as a table of samples, normally from 0 to 1, read from and written to the stream
 * as unsigned 16-bit values and evaluated by picking the nearest sample.
 */
package com.belsatro.jadice.document.internal.cms.icc;

import com.belsatro.util.base.Numbers;

import java.io.IOException;
import java.util.Arrays;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class SampledCurve implements Curve {

	private double[] curve;
	public SampledCurve() {
		curve = new double[ 0 ];
	}
	public SampledCurve( final int points ) {
		curve = new double[ points ];
	}
	/**
	 * The array is kept as given, not copied.
	 */
	public SampledCurve( final double[] curve ) {
		this.curve = curve;
	}
	@Override
	public TagType getType() {
		return TagType.Curve;
	}
	@Override
	public void read( final ICCProfile p, final Tag t,
			final ImageInputStream in, final TagType ignored )
			throws IOException {
		in.skipBytes( 4 );
		final int count = in.readInt();
		// readInt is signed, so a count of 2^31 or more arrives negative and is rejected.
		if( count < 0 ) {
			throw new IOException( "Invalid curve point count " + count );
		}
		// Two bytes per point; the long product cannot overflow.
		checkAvailable( in, t, 2L * count );
		curve = new double[ count ];
		for( int i = 0; i < count; i++ ) {
			// Note: the division is done in float precision on purpose;
			// in.readUnsignedShort() / 65535.0 yields different results
			curve[ i ] = ( float )in.readUnsignedShort() / 65535;
		}
	}
	/**
	 * Bounds the read by the stream bytes left when the length is known, otherwise by the tag's
	 * data size, otherwise not at all.
	 */
	private static void checkAvailable( final ImageInputStream stream,
			final Tag tag, final long needed ) throws IOException {
		final long length = stream.length();
		if( length >= 0 ) {
			if( needed > length - stream.getStreamPosition() ) {
				throw new IOException( "Curve data exceeds the profile data" );
			}
		} else if( null != tag && tag.getDataSize() >= 0
				&& needed > tag.getDataSize() ) {
			throw new IOException( "Curve data exceeds the tag data" );
		}
	}
	@Override
	public void write( final ICCProfile profile, final Tag tag,
			final ImageOutputStream out ) throws IOException {
		out.skipBytes( 4 );
		out.writeInt( curve.length );
		for( double v : curve ) {
			// Adding 0.5 before floor rounds to the nearest step, and the clamp keeps results in
			// 0..65535; 0.5 becomes 32767.5 + 0.5 = 32768.
			out.writeShort( ( int )Math
					.floor( Numbers.clamp( v * 65535 + 0.5, 0, 65535 ) ) );
		}
	}
	@Override
	public double eval( double value ) {
		// Nearest-sample lookup: with 3 points, 0.3 maps to round(0.6) = 1; inputs outside 0..1
		// land on the first or last sample.
		int idx = ( int )Math.round( value * ( curve.length - 1 ) );
		if( idx < 0 ) {
			idx = 0;
		} else if( idx >= curve.length ) {
			idx = curve.length - 1;
		}
		return curve[ idx ];
	}
	public void setSeed( ParametricCurve c ) {
	}
	public int getPointCount() {
		return curve.length;
	}
	public double getPoint( final int index ) {
		return curve[ index ];
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode( curve );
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
		SampledCurve other = ( SampledCurve )obj;
		if( !Arrays.equals( curve, other.curve ) ) {
			return false;
		}
		return true;
	}
}
