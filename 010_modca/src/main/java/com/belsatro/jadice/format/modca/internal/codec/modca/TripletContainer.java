package com.belsatro.jadice.format.modca.internal.codec.modca;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.modca.internal.model.ModcaTripletType;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class TripletContainer {

	static final QualifiedLogger		log	= LoggerFactory
																						.getQualifiedLogger(TripletContainer.class);

	/*
	 * Basic triplet information
	 */
	protected List<BaseTriplet>							triplets				= Collections
																								.emptyList();

	/**
	 * Hook called before every lookup and empty here, so subclasses can load triplets lazily.
	 */
	protected void ensureValuesLoaded() {

	}

	/**
	 * Returns the first triplet whose type's model class is exactly cls (subclasses do not match),
	 * or null. The unchecked cast depends on that match.
	 */
	protected <C extends BaseTriplet> C getTriplet(Class<C> cls) {
		ensureValuesLoaded();

		for (BaseTriplet triplet : triplets) {
			if (triplet.getType().getModelClass() == cls) {
				return (C) triplet;
			}
		}
		return null;
	}

	protected <C extends BaseTriplet> C getTriplet(TripletType type) {
		ensureValuesLoaded();

		for (BaseTriplet triplet : triplets) {
			if (triplet.getType() == type) {
				return (C) triplet;
			}
		}
		return null;
	}

	/**
	 * Always returns a new list, which is empty if nothing matches.
	 */
	protected List getTriplets(TripletType type) {
		ensureValuesLoaded();

		ArrayList<BaseTriplet> result = new ArrayList<BaseTriplet>();

		for (BaseTriplet triplet : triplets) {
			if (triplet.getType() == type) {
				result.add(triplet);
			}
		}
		result.trimToSize();
		return result;
	}

	/**
	 * Reads {@code _length} bytes from the stream trying to interpret them as
	 * triplets. If any byte remains after reading all triplets (which should
	 * not be the case), they are skipped.
	 * @param _struct The currently loaded structured field
	 * @param _stream the stream to read from.
	 * @param _length the remaining length,
	 */
	protected void loadTriplets(ModcaStruct _struct, SeekableInputStream _stream,
	    int _length, ValidationListener _listener) throws IOException {
		// Each triplet is one length byte, which counts itself and the code byte, then one code
		// byte and the payload.
		ArrayList<BaseTriplet> l = new ArrayList<BaseTriplet>();
		triplets = l;
		while (_length >= 2) {
			long pos = _stream.getStreamPosition();

			int tripletLength = _stream.readUnsignedByte();
			// A length below 2 cannot hold the header, so only that one byte is consumed before
			// trying again.
			if (tripletLength < 2) {
				// Triplet error
				_length--;
				continue;
			}
			int tCode = _stream.readUnsignedByte();
			// A length past the remaining bytes is clipped. With 10 remaining and 14 declared, the
			// listener gets (10, 14) and the payload becomes 8 bytes.
			if (tripletLength > _length) {
				_listener.handleDataUnderflow(
				    getClass().getSimpleName() + "Triplet within a "
				        + _struct.getClass().getSimpleName() + " structured field",
				    _length, tripletLength);
				tripletLength = _length;
			}

			BaseTriplet triplet;
			ModcaTripletType type = ModcaTripletType.byId(tCode);
			if (null != type) {
				triplet = type.createInstance();
			} else {
				// An unrecognized code is kept with its raw code, so it still appears in the list.
				triplet = new UnknownTriplet(new TripletType() {
					@Override
					public String name() {
						return "Unknown";
					}

					@Override
					public Class<? extends BaseTriplet> getModelClass() {
						return BaseTriplet.class;
					}

					@Override
					public int getId() {
						return tCode;
					}
				});
			}
			triplet.load(_struct, _stream, tripletLength - 2, _listener);
			l.add(triplet);

			// Should be updated by the triplet read, if not we skip!
			_length -= tripletLength;
			// Reseeking to the declared end keeps the next triplet aligned, whether the triplet
			// read too much or too little.
			if (_stream.getStreamPosition() > pos + tripletLength) {
				// We tried to read more data than the triplet has! This indicated otherwise corrupted data.
				log.error(ModcaLogMessages.MODCA_STRUCT_INSUFFICIENT_TRIPLET_DATA);
				_stream.seek(pos + tripletLength);
			} else if (_stream.getStreamPosition() < pos + tripletLength) {
	      // We read less data than the triplet has. So there were reserved fields etc, to be skipped!
				log.warn(ModcaLogMessages.MODCA_STRUCT_INCOMPLETE_TRIPLET_READ, pos + tripletLength - _stream.getStreamPosition());
 				_stream.seek(pos+tripletLength);
			}
		}
		// Enforce exact size allocation
		l.trimToSize();

		// The loop exits with fewer than 2 bytes left and never goes negative, so at most 1 byte
		// is skipped here.
		if (_length > 0) {
			log.warn(ModcaLogMessages.MODCA_STRUCT_DATA_LENGTH_ERROR, _length);
			_stream.skip(_length);
		}
	}
}
