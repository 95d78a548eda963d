package com.belsatro.jadice.document.internal.model.ls.utils;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.jadice.document.internal.model.RenderRoot;
import com.belsatro.jadice.document.internal.model.ls.marked.EndMarker;
import com.belsatro.jadice.document.internal.model.ls.marked.MarkedContentElement;
import com.belsatro.jadice.document.internal.model.ls.marked.StartMarker;
import com.belsatro.jadice.document.internal.render.BackToFrontTraversal;
import com.belsatro.jadice.document.internal.render.DocTreeProcessorAdapter;
import com.belsatro.jadice.document.internal.render.DocTreeTraversal;
import com.belsatro.jadice.document.render.DefaultRenderControls;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Stack;

/**
 * Traverses a page's document tree and applies the processor's functionality to each matching marked-content.
 */
public abstract class MarkedContentProcessor {
    /**
     * A DocTreeProcessor which handles the {@linkplain MarkedContentElement}'s in a Page's document tree and keeps tracks of the
     * {@link #enter(RenderRoot) current PageSegment} and associated {@link #enter(Container) transformation} to pass them to the
     * underlying {@link MarkedContentProcessor processor}.
     */
    private class MyDocTreeProcessor extends DocTreeProcessorAdapter {
        /**
         * The top is the accumulated transform of the enclosing containers. The identity at the
         * bottom serves content that lies outside any container.
         */
        private final Deque<AffineTransform> transformStack;

        /**
         * Open start markers, innermost on top. Callbacks get copies, so later pushes and pops
         * never change a list they were given.
         */
        private final Stack<StartMarker> markerStack = new Stack<>();

        private PageSegment currentPageSegment;

        MyDocTreeProcessor() {
            transformStack = new ArrayDeque<>();
            transformStack.push(new AffineTransform());
        }

        @Override
        public void process(ModelElement modelElement) throws JadiceException {

            // get the current transformation
            final AffineTransform transformation = transformStack.peek();

            if (modelElement instanceof MarkedContentElement) {
                // An EndMarker that does not equal the top start marker, or that arrives on an
                // empty stack, reaches the final else and throws IllegalArgumentException. That
                // aborts the traversal.
                if (modelElement instanceof EndMarker && markerStack.size() > 0 && markerStack.peek().equals(modelElement)) {
                    // only end a marked-content sequence if the current marker matches
                    if (!markerStack.isEmpty() && matchMarkedContent(markerStack.peek())) {
                        final ArrayList<StartMarker> startMarkers = new ArrayList<>(markerStack);
                        MarkedContentProcessor.this.endMarkedContent(startMarkers, transformation);
                    }
                    // Popped even when the match test rejects the marker, which keeps the stack
                    // balanced with the start markers.
                    markerStack.pop();
                } else if (modelElement instanceof StartMarker) {
                    final StartMarker startMarker = (StartMarker) modelElement;

                    // Pushed before the copy is taken, so startMarkedContent sees the new marker
                    // as the last list entry.
                    markerStack.push(startMarker);

                    final ArrayList<StartMarker> startMarkers = new ArrayList<>(markerStack);
                    if (matchMarkedContent(markerStack.peek())) {
                        MarkedContentProcessor.this.startMarkedContent(startMarkers, transformation);
                    }
                } else {
                    throw new IllegalArgumentException("Illegal subtype. Don't know how to handle " + modelElement);
                }
            } else if (modelElement instanceof RenderElement && !markerStack.isEmpty()) {
                if (matchMarkedContent(markerStack.peek())) {

                    final ArrayList<StartMarker> startMarkers = new ArrayList<>(markerStack);
                    // currentPageSegment is null when no enclosing RenderRoot is a PageSegment.
                    MarkedContentProcessor.this.process(currentPageSegment, (RenderElement) modelElement,
                            startMarkers, transformation);
                }
            }
        }

        @Override
        public boolean enter(RenderRoot node) throws JadiceException {
            if (node instanceof PageSegment) {
                // Other RenderRoots keep the current segment, but leave(RenderRoot) clears it for
                // any root.
                currentPageSegment = (PageSegment) node;
            }
            return true;
        }

        @Override
        public boolean enter(Container container) throws JadiceException {

            final AffineTransform ct = container.getTransformation();
            // Works on a copy so that concatenating never alters the parent's transform still on
            // the stack.
            final AffineTransform copy = new AffineTransform(transformStack.peek());

            // A container without a transform inherits its parent's transform unchanged.
            if (ct != null) {
                copy.concatenate(ct);
            }

            transformStack.push(copy);
            return true;
        }

        @Override
        public void leave(Container container) throws JadiceException {
            // Must mirror enter(Container) exactly. An unmatched pop would remove the identity
            // base.
            transformStack.pop();

        }

        @Override
        public void leave(RenderRoot node) throws JadiceException {
            currentPageSegment = null;
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(MarkedContentProcessor.class);

    private final DocTreeTraversal traversal = new BackToFrontTraversal();

    public void process(Page page) {

        // A fresh tree processor for each call, so the marker stack starts empty and the transform
        // stack holds only the identity.
        final MyDocTreeProcessor myDocTreeProcessor = new MyDocTreeProcessor();

        try {
            traversal.traverse(page, myDocTreeProcessor, new DefaultRenderControls());
        } catch (final Exception e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("unable to generate page text index", e);

            }
        }
	}

    public void process(PageSegment pageSegment) {
        final MyDocTreeProcessor myDocTreeProcessor = new MyDocTreeProcessor();

        try {
            // A segment that is not a RenderRoot is skipped without any callback.
            if (pageSegment instanceof RenderRoot) {
                traversal.traverse((RenderRoot) pageSegment, myDocTreeProcessor);
            }
        } catch (final Exception e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("unable to generate page text index", e);

            }
        }
	}

	/**
     * Determine whether {@linkplain #process(PageSegment, RenderElement, java.util.List, AffineTransform)} should be
     * called for a node's marked-content sub tree. This default implementation accepts every marker.
	 * 
     * @param marker the innermost current start marker
     * @return true if the node's marked-content sub tree should be processed, false otherwise.
	 */
    protected boolean matchMarkedContent(StartMarker marker) {
        return true;
    }

	/**
     * This method is called when the start of a marked-content sequence is found with a matching marker.
     * 
     * @param markers
     * @param transformation
	 */
    protected abstract void startMarkedContent(List<StartMarker> markers, AffineTransform transformation);

	/**
     * This method is called when the end of a marked-content sequence is found with a matching marker.
     * 
     * @param markers
     * @param transformation
	 */
    protected abstract void endMarkedContent(List<StartMarker> markers, AffineTransform transformation);

	/**
	 * This method is called for each {@linkplain RenderElement} which is found in the marked-content sub tree of the
     * {@link #matchMarkedContent(StartMarker) matching} marked-content sequence.
	 * 
	 * @param pageSegment
	 *            the current page segment
	 * @param renderElement
	 *            the current rendering model element
	 * @param markers
	 *            the current marker stack
	 * @param transformation
	 *            the current accumulated transformation
	 */
    protected abstract void process(PageSegment pageSegment, RenderElement renderElement, List<StartMarker> markers,
			AffineTransform transformation);
}
