package com.belsatro.jadice.annotation;

import com.belsatro.jadice.annotation.AnnotationPageSegmentEvent.EventType;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.io.SeekableInputStream;

/**
 * Specialization of a {@link RectangleAnnotation} in which the content is 
 * not interpreted but a {@link SeekableInputStream} is kept.
 * 
 * @see AnnotationPageSegment
 * @see AnnotationFactory
 */
public class ObjectAnnotation extends RectangleAnnotation {
	/**
	 * copyAttributesTo copies only the reference, so clones read from the same
	 * SeekableInputStream.
	 */
	protected SeekableInputStream contentStream;
		
	/**
	 * Gets the content stream
	 * 
	 * @return the seekable input stream
	 */
	public SeekableInputStream getContentStream() {
		return contentStream;
	}
	
	/* (non-Javadoc)
	 * 
	 * @see com.belsatro.jadice.annotation.RectangleAnnotation#copyAttributesTo(com.belsatro.jadice.annotation.Annotation)
	 */
	@Override
	protected void copyAttributesTo(Annotation a) {
		super.copyAttributesTo(a);
		
		final ObjectAnnotation o = (ObjectAnnotation) a;
		o.contentStream = contentStream;
	}
	
	/**
	 * Replaces the content stream.
	 * 
	 * @param contentStream the new content stream
	 * @throws JadiceException in case the stream can't get processed
	 */
	public void setContentStream(SeekableInputStream contentStream) throws JadiceException {
		// Streams are compared by identity; null is accepted here and clears the content.
		if (this.contentStream == contentStream) return;
		
		// Cloned before the assignment so the clone still holds the previous stream for listeners.
		final ObjectAnnotation oldClone = clone();
		final SeekableInputStream old = this.contentStream;
		
		this.contentStream = contentStream;
		
		setModified();
		fireAnnotationChange(oldClone, EventType.PROPERTY_STREAM_CONTENT, old, contentStream);
	}
	
	@Override
	public ObjectAnnotation clone() {
		ObjectAnnotation clone = new ObjectAnnotation();
		copyAttributesTo(clone);
		
		clone.setModifyTimestamp(getLastModifiedAt());
		
		return clone;
	}
}
