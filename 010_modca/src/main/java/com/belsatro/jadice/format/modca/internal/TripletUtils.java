package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.internal.codec.modca.CpConvert;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct.Triplet;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.UnsupportedEncodingException;

/**
 * The {@link TripletUtils} class is a utility class for handling {@link Triplet}s.
 * 
 */
public final class TripletUtils {
	private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger( TripletUtils.class );

	/**
	 * Parses the {@link Triplet} with Triplet id 0x5E (CP-REPL, codepoint
	 * replacement specification type 5 x'5E'.), returning the value that is
	 * returned by the char bytes high 32 bits<< 32 | char bytes low 32 bits
	 */
	public static final Long parseTriplet0x5E(final Triplet track) throws IllegalArgumentException {
		// throwWrongTripletIAE always throws, so the rest runs only for id 0x5E.
		if (track.bId != 0x5E)
			throwWrongTripletIAE(track, "0x5E");

		long chars;
		// ROI + ...
		if (track.data.length == 6) {
			chars = track.getInt(2, 4);
		} // ROI + ~ANYLEN + data
		else if (track.data.length == 10) {
			chars = parseLong(track, 2);
		} else
			throw new IllegalArgumentException("Wrong data length");

		return chars;
	}

	private static final long parseLong(Triplet track, int offset) {

		// The low word is stored first and the high word four bytes later. Masking stops a
		// negative low word from sign-extending over the high bits: high 1 and low 0xFFFFFFFF give
		// 0x1FFFFFFFF.
		long highValue = (long) track.getInt(offset + 4, 4) << 32;
		long lowValue = track.getInt(offset, 4) & 0xFFFFFFFFL;
		return highValue | lowValue;
	}

	/**
	 * Throws an {@link IllegalArgumentException} with the message
	 * "Wrong tiplet id '<triplet.bId>', expected '<expectedId>'"
	 * 
	 * @param track
	 *            the triplet with the wrong id
	 * @param expectedId
	 *            the expected id
	 */
	private static final void throwWrongTripletIAE(final Triplet track, final String expectedId) {
		throw new IllegalArgumentException("Wrong tiplet id '" + ModcaUtils.toHexString(track.bId, 2) + "' , expected '" + expectedId + "'");
	}

	/**
	 * Parses the {@link Triplet} with Triplet id 0x02 (string), returning its
	 * String representation using the Triplet's charset.
	 */
	public static final String parseTriplet0x02String(final Triplet track) {

		if (track.bId != 0x02)
			throwWrongTripletIAE(track, "0x02");

		try {
			// Skips the two leading data bytes. An unsupported codepage is logged and yields null,
			// so callers must handle null.
			return CpConvert.getConv(track.getCodepage()).toString(track.data, 2, track.data.length - 2);
		} catch (UnsupportedEncodingException ex) {
			if (log.isErrorEnabled())
				log.error(ModcaLogMessages.UNKNOWN_ENCODING);
			return null;
		}
	}

	/**
	 * Parses the {@link Triplet} with Triplet id 0x04 (STID), returning the
	 * value that is returned by the first data byte.
	 */
	public static final int parseTriplet0x04(final Triplet track) {
		if (track.bId != 0x04)
			throwWrongTripletIAE(track, "0x04");

		// Only the first data byte is read.
		return track.getInt(0, 1);
	}

	/**
	 * Parses the {@link Triplet} with Triplet id 0x65 (a self-defining name),
	 * returning the value that is returned by its chars.
	 */
	public static final String parseTriplet0x65(final Triplet track) {
		if (track.bId != 0x65)
			throwWrongTripletIAE(track, "0x65");

		try {
			// Unlike 0x02 and 0x36, the whole data is decoded with no leading bytes skipped.
			return CpConvert.getConv(track.getCodepage()).toString(track.data, 0, track.data.length);
		} catch (UnsupportedEncodingException ex) {
			if (log.isErrorEnabled())
				log.error(ModcaLogMessages.UNKNOWN_ENCODING);
			return null;
		}
	}

	/**
	 * Parses the {@link Triplet} with Triplet id 0x56 (TRN), returning the
	 * value that is returned by the first 4 data bytes.
	 */
	public static final int parseTriplet0x56(final Triplet track) {
		if (track.bId != 0x56)
			throwWrongTripletIAE(track, "0x56");

		return track.getInt(0, 4);
	}

	/**
	 * Parses the {@link Triplet} with Triplet id 0x36, returning the value of
	 * bytes after keyword(2 byte) as string
	 */
	public static final String parseTriplet0x36(final Triplet track) {
		if (track.bId != 0x36)
			throwWrongTripletIAE(track, "0x36");

		// Data holding only the two keyword bytes yields null, not an empty string.
		if (track.data.length == 2)
			return null;

		try {
			return CpConvert.getConv(track.getCodepage()).toString(track.data, 2, track.data.length-2);
		} catch (UnsupportedEncodingException ex) {
			if (log.isErrorEnabled())
				log.error(ModcaLogMessages.UNKNOWN_ENCODING);
			return null;
		}
	}
}
