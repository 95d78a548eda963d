/*
 * Finds the marked content lying under two points. As MarkedContentProcessor traverses a page,
 * each render element inside a marked-content sequence is tested for containing the start or end
 * point. For each point the last matching element wins, and its innermost marked-content id, page
 * segment and transform are stored for the getters to read after processing.
 */
package com.belsatro.jadice.document.internal.model.ls.utils;

import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.jadice.document.internal.model.ls.marked.MarkedContentId;
import com.belsatro.jadice.document.internal.model.ls.marked.StartMarker;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.List;

public class DefaultMarkedContentProcessor extends MarkedContentProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultMarkedContentProcessor.class);

    private PageSegment pageSegmentStart;
    private PageSegment pageSegmentEnd;
    private MarkedContentId mcIDStart;
    private MarkedContentId mcIDEnd;
    private AffineTransform transformStart;
	private AffineTransform transformEnd;

    /**
     * Set once in the constructor and given in the traversal's outer coordinate space, before any
     * container transform is applied.
     */
    private final Point2D startPoint;

    private final Point2D endPoint;

	public DefaultMarkedContentProcessor(Point2D startPoint, Point2D endPoint) {
		this.startPoint = startPoint;
		this.endPoint = endPoint;
	}

    @Override
    protected void startMarkedContent(List<StartMarker> markers, AffineTransform transformation) {
    	// not needed
    }
    
    @Override
    protected void endMarkedContent(List<StartMarker> markers, AffineTransform transformation) {
		// not needed
    }

    @Override
    protected void process(PageSegment pageSegment, RenderElement renderElement, List<StartMarker> markers,
                           AffineTransform transformation) {
        try {
            // Inverting the accumulated transform maps the point into the element's local space,
            // where its bounding box is compared; later matches overwrite earlier ones.
            if (renderElement.getBoundingBox().contains(transformation.createInverse().transform(startPoint, null))) {
                // The top of the marker list is the innermost open sequence; the base class calls
                // this method only while its marker stack is non-empty.
                mcIDStart = markers.get(markers.size() - 1).getMarkedContentID();
                pageSegmentStart = pageSegment;
                transformStart = transformation;
            }
            if (renderElement.getBoundingBox().contains(transformation.createInverse().transform(endPoint, null))) {
                mcIDEnd = markers.get(markers.size() - 1).getMarkedContentID();
                pageSegmentEnd = pageSegment;
                transformEnd = transformation;
            }
        } catch (NoninvertibleTransformException e) {
            LOG.error("Caught NoninvertibleTransformException.", e);
        }
    }

	/**
     * Only to be called after process, will return null before.
     */
    public PageSegment getPageSegmentStart() {
        return pageSegmentStart;
    }

    /**
     * Only to be called after process, will return null before.
     */
    public PageSegment getPageSegmentEnd() {
        return pageSegmentEnd;
    }

    /**
     * Only to be called after process, will return null before.
     */
    public MarkedContentId getMcIDStart() {
        return mcIDStart;
    }

    /**
     * Only to be called after process, will return null before.
     */
    public MarkedContentId getMcIDEnd() {
        return mcIDEnd;
    }
    
    /**
     * Only to be called after process, will return null before.
     */
    public AffineTransform getTransformStart() {
    	return transformStart;
    }

    /**
     * Like the other getters, this returns null until some render element has contained the end
     * point.
     */
    public AffineTransform getTransformEnd() {
		return transformEnd;
	}
}
