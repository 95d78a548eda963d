/*
 * Represents one profile tag, either backed by an offset and size in the profile's stream or built
 * directly from a TagData. The stream-backed form decodes its type and data only when getType or
 * getData first needs them, through the stream shared by the whole profile.
 */
package com.belsatro.jadice.document.internal.cms.icc;

import com.belsatro.jadice.document.internal.cms.ColorLogMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;
import java.util.Arrays;

import javax.imageio.stream.ImageInputStream;

public class Tag implements Comparable<Tag> {

	private final static QualifiedLogger log = LoggerFactory
			.getQualifiedLogger( Tag.class );

	private final TagSignature name;
	private final ICCProfile profile;
	/**
	 * Both are -1 for a tag built from data; readers treat a negative size as unknown.
	 */
	private final int dataOffset;
	private final int dataSize;
	private boolean initialized;
	private TagType type;
	private TagData data;

	public Tag( final TagSignature name, final ICCProfile profile,
			final int dataOffset, final int dataSize ) {
		this.name = name;
		this.profile = profile;
		this.dataOffset = dataOffset;
		this.dataSize = dataSize;
	}
	public Tag( final TagSignature name, final ICCProfile profile,
			final TagData data ) {
		this.name = name;
		this.profile = profile;
		// The signature picks the stored type for the data's type; null means the pair is not
		// allowed.
		this.type = this.name.getPreferredType( data.getType() );
		if( null == this.type ) {
			throw new IllegalArgumentException( "The tag " + this.name
					+ " is incompatible with an argument of type "
					+ data.getType() );
		}
		this.initialized = true;
		this.data = data;
		this.dataOffset = -1;
		this.dataSize = -1;
	}
	public TagSignature getSignature() {
		return name;
	}
	public TagType getType() {
		init();
		return type;
	}
	private synchronized void init() {
		if( initialized ) {
			return;
		}
		// Set before reading, so a read that throws is not retried on later calls.
		initialized = true;
		final ImageInputStream stream = profile.stream;
		// The seek and reads must not interleave with other tags using the shared stream.
		synchronized( stream ) {
			try {
				// Read the type signature of the type
				stream.seek( dataOffset );
				final int signature = stream.readInt();
				type = TagType.byCode( signature );
				if( null == type ) {
					log.warn( ColorLogMessages.ICC_INVALID_TAG_TYPE_CODE, name,
							ICC.intToSignature( signature ) );
				}

				boolean found = false;
				for( TagType t : name.allowedTypes ) {
					found |= t == type;
				}
				// A disallowed type only logs a warning; the data is still read.
				if( !found ) {
					if( log.isWarnEnabled() ) {
						log.warn( ColorLogMessages.ICC_INVALID_TAG_TYPE, name,
								type, Arrays.toString( name.allowedTypes ) );
					}
				}
				data = type.dataClass.newInstance();
				data.read( profile, this, stream, type );
			} catch( IOException e ) {
				throw new ICCException( ColorLogMessages.IO_EXCEPTION, e );
			} catch( Exception e ) {
				throw new RuntimeException( "Should not happen", e );
			}
		}
	}
	int getDataSize() {
		return dataSize;
	}
	public TagData getData() {
		init();
		return data;
	}
	@Override
	public int compareTo( final Tag o ) {
		return this.name.compareTo( o.name );
	}
	@Override
	public String toString() {
		return "Tag " + name + "@" + dataOffset;
	}
}
