/*
 * Runs after an IFD is read and turns its TileOffsets and TileByteCounts into one sub-stream per
 * tile on the IFD's stream, stored under TileStreams. The offsets decide how many tiles there are.
 * Byte counts are optional and are dropped, with a warning, when their count differs from the
 * offsets.
 */
package com.belsatro.jadice.document.internal.codec.tiff;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.io.SubfileSeekableInputStream;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;

public class TilesFieldHandler extends ImageDataFieldHandler {
	private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(TilesFieldHandler.class);

	/**
	 * @see FieldHandler#afterIFDLoad(IFD)
	 */
	@Override
	public void afterIFDLoad(final IFD ifd) throws IOException {
		final Field byteCounts = ifd.getField(TIFF6.TileByteCounts);
		final Field offsets = ifd.getField(TIFF6.TileOffsets);

		if (null == byteCounts && null == offsets) {
			log.debug("IFD does not contain tiles");
			return;
		}

		// getValueAs may yield null even when the field exists, which is why both arrays are
		// checked again below.
		long[] lengths = null != byteCounts ? byteCounts.getValueAs(Field.ValueType.LONG_ARRAY) : null;
		long[] offs = null != offsets ? offsets.getValueAs(Field.ValueType.LONG_ARRAY) : null;

		if (null == offs && null == lengths) {
			log.debug("IFD does not contain tiles");
			return;
		}

		// Byte counts without usable offsets cannot locate any tile, so this case fails instead of
		// being skipped.
		if (null == offs || 0 == offs.length) {
			throw new IOException("Improperly tiled image: missing or invalid TileOffsets tag.");
		}

		// test tile offsets and length for validity (at least count-wise)
		if (null != lengths && lengths.length != offs.length) {
			log.warn(IFDLogMessages.TIFF_TILE_SIZES_OFFSETS_MISMATCH);
			// A mismatched array is treated as missing, so the missing-byte-count warning below is
			// logged as well.
			lengths = null;
		}

		if (null == lengths) {
			log.warn(IFDLogMessages.TIFF_MISSING_TILE_BYTE_COUNT);
		}

		boolean hasZeroLengthTiles = false;
		if (null != lengths) {
			for (long i : lengths) {
				hasZeroLengthTiles |= i == 0;
			}
		}

		if (hasZeroLengthTiles) {
			log.warn(IFDLogMessages.TIFF_INVALID_ZERO_STRIPE_OR_TILE, "tile");
		}

		SeekableInputStream[] tiles = new SeekableInputStream[offs.length];
		// set-up tile streams; unknown or zero lengths extend to the end of the stream
		for (int i = 0; i < tiles.length; i++) {
			// For example, offsets {8, 508} with lengths {500, 0} give a 500-byte stream at 8 and
			// an Integer.MAX_VALUE-long stream at 508.
			long length = null != lengths && lengths[i] != 0 ? lengths[i] : Integer.MAX_VALUE;
			tiles[i] = new SubfileSeekableInputStream(ifd.getStream(), offs[i], length);
		}
		ifd.add(TIFF6.TileStreams, tiles);
	}

	/**
	 * @see com.belsatro.jadice.document.internal.codec.tiff.ImageDataFieldHandler#getLengthTag()
	 */
	@Override
	protected Tag getLengthTag() {
		return TIFF6.TileByteCounts;
	}

	/**
	 * @see com.belsatro.jadice.document.internal.codec.tiff.ImageDataFieldHandler#getOffsetTag()
	 */
	@Override
	protected Tag getOffsetTag() {
		return TIFF6.TileOffsets;
	}
}
