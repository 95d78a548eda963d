/*
 * Converts the six-short UTC dateTimeNumber to and from a Date, for both the tag and the header.
 * The tag's read and write skip the reserved word and then use the same static helpers.
 */
package com.belsatro.jadice.document.internal.cms.icc;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Date and time tag, and the dateTimeNumber of the header: year, month, day, hours, minutes and
 * seconds (UTC) as 16-bit numbers.
 */
public class DateTime implements TagData {

	private Date dateTime;

	public DateTime() {
	}

	@Override
	public TagType getType() {
		return TagType.DateTime;
	}

	public static Date readDateTimeNumber( final ImageInputStream in ) throws IOException {
		final Calendar c = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
		// clear drops the current time's milliseconds and other fields, so equal input gives equal
		// Dates.
		c.clear();
		// Arguments are evaluated left to right, so the shorts are read in file order. The stored
		// month, 1 to 12, becomes Calendar's 0-based month.
		c.set( in.readUnsignedShort(), in.readUnsignedShort() - 1, in.readUnsignedShort(),
				in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort() );
		return c.getTime();
	}

	public static void writeDateTimeNumber( final ImageOutputStream out, final Date date ) throws IOException {
		final Calendar c = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
		c.setTime( date );
		for( final int field : new int[] { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
				Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND } ) {
			// Calendar's month is 0-based, so 1 is added back, giving 1 to 12 in the file.
			out.writeShort( c.get( field ) + ( field == Calendar.MONTH ? 1 : 0 ) );
		}
	}

	@Override
	public void read( final ICCProfile profile, final Tag tag,
			final ImageInputStream stream, final TagType type ) throws IOException {
		stream.skipBytes( 4 );
		dateTime = readDateTimeNumber( stream );
	}

	@Override
	public void write( final ICCProfile profile, final Tag tag,
			final ImageOutputStream stream ) throws IOException {
		stream.skipBytes( 4 );
		writeDateTimeNumber( stream, dateTime );
	}
}
