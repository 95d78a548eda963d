package com.belsatro.jadice.annotation;

import com.belsatro.jadice.annotation.AnnotationPageSegmentEvent.EventType;
import com.belsatro.jadice.annotation.internal.AnnotationLogMessages;
import com.belsatro.jadice.annotation.internal.renderer.AnnotationRendererUtils;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * Specialization of an {@link ObjectAnnotation} in which the content is 
 * an image referenced not by direct reference, but by keeping a 
 * {@link SeekableInputStream}.
 * <p>
 * When a content stream is set, its image content is loaded to check
 * that it contains at least one page; a warning is logged if it contains
 * more than one.
 * 
 * @see AnnotationPageSegment
 * @see AnnotationFactory
 */
public class ImageAnnotation extends ObjectAnnotation {
	private static QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(ImageAnnotation.class);

	public ImageAnnotation() {
	}
	
	/**
	 * Sets the size of this Annotation; both dimensions are at least 1.
	 * @param width The new x-size (width)
	 * @param height The new y-size (height)
	 */
	@Override
	public void setSize(double width, double height) {
		// Both sides are clamped to at least 1, so setSize(0, -5) gives a 1×1 rectangle.
		final double newWidth  = Math.max(1d, width);
		final double newHeight = Math.max(1d, height);
		
		final ImageAnnotation oldClone = clone();
		final Dimension oldSize = getBounds().getBounds().getSize();
		
		// This assigns a new Rectangle2D instead of changing the frame, so a shape obtained
		// earlier from getShape no longer follows this annotation.
		this.shape = new Rectangle2D.Double(super.getBounds().getX(), super.getBounds().getY(), newWidth, newHeight);
			
		setModified();
		fireAnnotationChange(oldClone, EventType.PROPERTY_SIZE, oldSize, shape.getBounds().getSize());
	}
	
	@Override
	public ImageAnnotation clone() {
		ImageAnnotation clone = new ImageAnnotation();
		copyAttributesTo(clone);
		
		clone.setModifyTimestamp(getLastModifiedAt());
		
		return clone;
	}

	
	/* (non-Javadoc)
	 * 
	 * @see com.belsatro.jadice.annotation.RectangleAnnotation#translate(double, double)
	 */
	@Override
	public void translate(double x, double y) {
		final ImageAnnotation oldClone = clone();
		// The bounds are read before setFrame so the event carries the previous bounds.
		final Rectangle2D oldBounds = shape.getBounds2D();
		
		shape.setFrame(oldBounds.getX()+x, oldBounds.getY()+y, this.shape.getWidth(), this.shape.getHeight());
		setModified();
		fireAnnotationChange(oldClone, EventType.PROPERTY_LOCATION, oldBounds, shape.getBounds().getLocation());
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belsatro.jadice.annotation.ObjectAnnotation#setContentStream(com.belsatro.jadice.document.io.SeekableInputStream)
	 */
	@Override
	public void setContentStream(SeekableInputStream contentStream) throws JadiceException {
		if (contentStream == null) throw new IllegalArgumentException("inputStream == null");
		// The same instance returns before loading, so the image is not read again and no event
		// fires.
		if (this.contentStream == contentStream) return;

		int pageCount;
		try {
			// The image is loaded only to count pages, and the stream is stored only after all
			// checks pass, so a failing stream leaves the current content in place.
			pageCount = AnnotationRendererUtils.loadImageContent(contentStream).getPageCount();
		} catch (IOException e) {
			// An IOException is wrapped, while a JadiceException is logged and rethrown unchanged.
			throw new JadiceException(AnnotationLogMessages.IMAGE_CONTENT_LOAD_ERROR, e);
		} catch (JadiceException e) {
			LOG.error(AnnotationLogMessages.IMAGE_CONTENT_LOAD_ERROR, e);
			throw e;
		}

		if (pageCount == 0) {
			LOG.error(AnnotationLogMessages.NO_IMAGE_CONTENT);
			throw new JadiceException(AnnotationLogMessages.NO_IMAGE_CONTENT);
		}

		// Content with several pages is still accepted; only a warning is logged.
		if (pageCount > 1) LOG.warn(AnnotationLogMessages.IMAGE_CONTENT_PAGE_COUNT, pageCount);
		
		super.setContentStream(contentStream);
	}
}
