/*
 * Models a curve given by one of five formulas and up to seven parameters. read and write move it
 * between stream and fields as the formula's position in FunctionType followed by only the first
 * numParams of gamma, a, b, c, d, e, f in s15Fixed16 form. eval computes the piecewise formula,
 * evalInverse solves it for x, and toSampledCurve tabulates either direction into a SampledCurve.
 */
package com.belsatro.jadice.document.internal.cms.icc;

import com.belsatro.jadice.document.internal.cms.ColorLogMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class ParametricCurve implements Curve, Cloneable {

	private final static QualifiedLogger log = LoggerFactory
			.getQualifiedLogger( ParametricCurve.class );

	/**
	 * Constant order matters: the ordinal is the function code read and written, so codes 0 to 4
	 * map to these in order.
	 */
	public enum FunctionType {	
		
		/** Y=X^gamma */
		YexpGamma( 1 ),
		/**
		 *  Y = (aX+b)^gamma
		 *  X >= -b/a
		 *  Y = 0
		 *  X < -b/a 
		 */
		CIE122_1966( 3 ),
		/**
		 * Y = (aX+b)^gamma + c
		 *  X >= -b/a
		 *  Y = c
		 *  X < -b/a 
		 */
		IEC61966_3( 4 ),     
		/**
		 * Y = (aX+b)^gamma
		 * X >= d
		 * Y = cX
		 * X < d 
		 */
		IEC61966_2_1( 5 ),
		/**
		 * Y = (aX+b)^gamma + e
		 * X >= d
		 * Y = cX+f
		 * X < d 
		 */
		AXplusBexpGammaPlusE( 7 );
		/**
		 * How many parameters are stored, taken from the front of gamma, a, b, c, d, e, f.
		 */
		public final int numParams;
		private FunctionType( int numParams ) {
			this.numParams = numParams;
		}
	}
	/** Type of parametric curve equation */
	 private FunctionType functionType;
	/**
	 * read assigns only the first numParams of these; the others keep their earlier values.
	 */
	private double gamma;
	private double a;
	private double b;
	private double c;
	private double d;
	private double e;
	private double f;
	public ParametricCurve( FunctionType functionType, double gamma, double a,
			double b, double c, double d, double e, double f ) {
		this.functionType = functionType;
		this.gamma = gamma;
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.e = e;
		this.f = f;
	}
	@Override
	public TagType getType() {
		return TagType.ParametricCurve;
	}
	@Override
	public void read( final ICCProfile profile, final Tag tag,
			final ImageInputStream stream, final TagType type ) throws IOException {
		stream.skipBytes( 4 );
		// Codes of 5 and above fall back to a plain gamma curve with one parameter, after a
		// warning.
		final int func = stream.readUnsignedShort();
		if (func >= 0 && func < FunctionType.values().length)
				functionType = FunctionType.values()[func];
		else {
			functionType = FunctionType.YexpGamma;
			log.warn( ColorLogMessages.ICC_INVALID_FUNCTION_TYPE,func );
		}
		stream.skipBytes(2);
		
		// For IEC61966_2_1 (5 parameters) this reads gamma, a, b, c and d and leaves e and f
		// unchanged.
		if (functionType.numParams >= 1)
			gamma = ICC.readS15Fixed16( stream );
		if (functionType.numParams >= 2)
			a = ICC.readS15Fixed16( stream );
		if (functionType.numParams >= 3)
			b = ICC.readS15Fixed16( stream );
		if (functionType.numParams >= 4)
			c = ICC.readS15Fixed16( stream );
		if (functionType.numParams >= 5)
			d = ICC.readS15Fixed16( stream );
		if (functionType.numParams >= 6)
			e = ICC.readS15Fixed16( stream );
		if (functionType.numParams >= 7)
			f = ICC.readS15Fixed16( stream );
	}
	@Override
	public void write( final ICCProfile profile, final Tag tag,
			final ImageOutputStream stream )
			throws IOException {
		stream.skipBytes(4);
		// Writing the ordinal mirrors read's lookup by position.
		stream.writeShort( functionType.ordinal() );
		stream.skipBytes(2);

		if (functionType.numParams >= 1)
			ICC.writeS15Fixed16(stream, gamma);
		if (functionType.numParams >= 2)
			ICC.writeS15Fixed16(stream, a);
		if (functionType.numParams >= 3)
			ICC.writeS15Fixed16(stream, b);
		if (functionType.numParams >= 4)
			ICC.writeS15Fixed16(stream, c);
		if (functionType.numParams >= 5)
			ICC.writeS15Fixed16(stream, d);
		if (functionType.numParams >= 6)
			ICC.writeS15Fixed16(stream, e);
		if (functionType.numParams >= 7)
			ICC.writeS15Fixed16(stream, f);
	}
	@Override
	public double eval(double x) {
		switch( functionType ) {
			case YexpGamma:
				return Math.pow( x, gamma );
			case CIE122_1966:
				// -b/a is where a*x+b reaches zero; with a = 1 and b = -0.1 every x below 0.1
				// gives 0. The tmp > 0 test keeps Math.pow off non-positive bases, as a negative
				// base with fractional gamma gives NaN.
				if( x >= -b / a ) {
					final double tmp = a * x + b;
					if( tmp > 0 ) {
						return Math.pow( tmp, gamma );
					} else {
						return 0;
					}
				} else {
					return 0;
				}
			case IEC61966_3:
				if( x >= -b / a ) {
					return Math.pow( a * x + b, gamma ) + c;
				} else {
					return c;
				}
			case IEC61966_2_1:
				// Below d the linear piece applies; with d = 0.04, c = 0.0774 and x = 0.02 the
				// result is about 0.00155.
				if( x >= d ) {
					final double tmp = a * x + b;
					if( tmp > 0 ) {
						return Math.pow( tmp, gamma );
					} else {
						return 0.0;
					}
				} else {
					return c * x;
				}
			case AXplusBexpGammaPlusE:
				if( x >= d ) {
					return Math.pow( a * x + b, gamma ) + e;
				} else {
					return c * x + f;
				}
			default:
				throw new IllegalArgumentException(
						"Unsupported parametric curve type=" + functionType ); //$NON-NLS-1$
		}
	}

	/**
	 * Evaluates the inverse of the function represented by this curve.
	 * 
	 * @param y
	 *            a value in the range of the function
	 * @return the corresponding x value
	 */
	public double evalInverse( final double y ) {
		// Each branch is picked by comparing y with the curve's value at its breakpoint, then
		// solving that piece for x.
		switch( functionType ) {
			case YexpGamma:
				return Math.pow( y, 1.0 / gamma );
			case CIE122_1966: {
				final double base = ( Math.pow( y, 1.0 / gamma ) - b ) / a;
				// Negative results are clamped to 0, as eval gives 0 for every x under -b/a.
				return base >= 0 ? base : 0;
			}
			case IEC61966_3: {
				if( y >= c ) {
					final double base = ( Math.pow( y - c, 1.0 / gamma ) - b ) / a;
					return base > 0 ? base : 0;
				} else {
					// eval gives c for every x under -b/a, so the breakpoint itself is returned.
					return -b / a;
				}
			}
			case IEC61966_2_1: {
				// (a*d+b)^gamma is the curve's value at d; with a = 1, b = 0, d = 0.25 and gamma =
				// 2 it is 0.0625, and smaller y are solved on the linear piece as y / c.
				if( y >= Math
						.pow( a * d + b, gamma ) ) {
					return ( Math.pow( y, 1.0 / gamma ) - b ) / a;
				} else {
					return y / c;
				}
			}
			case AXplusBexpGammaPlusE: {
				if( y >= Math
						.pow( a * d + b, gamma ) + e ) {
					return ( Math.pow( y - e, 1.0 / gamma ) - b ) / a;
				} else {
					return ( y - f ) / c;
				}
			}
			default:
				throw new IllegalArgumentException(
						"Unsupported parametric curve type=" + functionType ); //$NON-NLS-1$
		}
	}
	@Override
	protected ParametricCurve clone() {
		try {
			return ( ParametricCurve )super.clone();
		} catch( CloneNotSupportedException e ) {
			throw new RuntimeException( "Should not happen", e );
		}
	}
	public SampledCurve toSampledCurve( final int length,
			final boolean inverse ) {
		final double[] curve = new double[ length ];
		for( int i = 0; i < length; ++i ) {
			// Samples lie evenly from 0 to 1 inclusive; length 5 gives 0, 0.25, 0.5, 0.75 and 1.
			final double x = ( double )i / ( double )( length - 1 );
			curve[ i ] = inverse ? evalInverse( x ) : eval( x );
		}
		final SampledCurve sampled = new SampledCurve( curve );
		sampled.setSeed( clone() );
		return sampled;
	}
	/**
	 * Doubles are hashed and compared by bit pattern, so NaN matches NaN while 0.0 and -0.0
	 * differ, keeping hashCode consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits( a );
		result = prime * result + ( int )( temp ^ ( temp >>> 32 ) );
		temp = Double.doubleToLongBits( b );
		result = prime * result + ( int )( temp ^ ( temp >>> 32 ) );
		temp = Double.doubleToLongBits( c );
		result = prime * result + ( int )( temp ^ ( temp >>> 32 ) );
		temp = Double.doubleToLongBits( d );
		result = prime * result + ( int )( temp ^ ( temp >>> 32 ) );
		temp = Double.doubleToLongBits( e );
		result = prime * result + ( int )( temp ^ ( temp >>> 32 ) );
		temp = Double.doubleToLongBits( f );
		result = prime * result + ( int )( temp ^ ( temp >>> 32 ) );
		result = prime * result
				+ ( ( functionType == null ) ? 0 : functionType.hashCode() );
		temp = Double.doubleToLongBits( gamma );
		result = prime * result + ( int )( temp ^ ( temp >>> 32 ) );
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
		ParametricCurve other = ( ParametricCurve )obj;
		if( Double.doubleToLongBits( a ) != Double.doubleToLongBits( other.a ) ) {
			return false;
		}
		if( Double.doubleToLongBits( b ) != Double.doubleToLongBits( other.b ) ) {
			return false;
		}
		if( Double.doubleToLongBits( c ) != Double.doubleToLongBits( other.c ) ) {
			return false;
		}
		if( Double.doubleToLongBits( d ) != Double.doubleToLongBits( other.d ) ) {
			return false;
		}
		if( Double.doubleToLongBits( e ) != Double.doubleToLongBits( other.e ) ) {
			return false;
		}
		if( Double.doubleToLongBits( f ) != Double.doubleToLongBits( other.f ) ) {
			return false;
		}
		if( functionType != other.functionType ) {
			return false;
		}
		if( Double.doubleToLongBits( gamma ) != Double
				.doubleToLongBits( other.gamma ) ) {
			return false;
		}
		return true;
	}
}
