/*
 * Double-buffered render strategy that bounds its work with a shared Timeout and task executor.
 * The constructor builds a fixed image pipeline of seven stages, including TimeoutIRS and
 * TileSlicingIRS with the same executor and timeout. decorateProcessor wraps the superclass
 * processor in a timing decorator; a root whose processing takes over 2000 ms is recorded in
 * slowRoots, and shallApplyDoubleBuffering then returns true for it. getTraversal runs
 * createRendering of uninitialized roots inside a TimeoutTask, and createTile renders and draws
 * each buffered tile inside one.
 */
package com.belsatro.jadice.document.internal.render.strategies;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.mm.WeakCompositeKey;
import com.belsatro.jadice.document.internal.model.DocTreeProcessor;
import com.belsatro.jadice.document.internal.model.DocTreeProcessorDecorator;
import com.belsatro.jadice.document.internal.model.RenderRoot;
import com.belsatro.jadice.document.internal.render.BackToFrontTraversal;
import com.belsatro.jadice.document.internal.render.DocTreeTraversal;
import com.belsatro.jadice.document.internal.render.DocumentModelStatistics;
import com.belsatro.jadice.document.internal.render.GraphicsContextRenderer;
import com.belsatro.jadice.document.internal.render.RenderLogMessages;
import com.belsatro.jadice.document.internal.render.debug.DebugOptions;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.render.RenderResult;
import com.belsatro.util.concurrent.tasks.TaskExecutor;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.WeakHashMap;

/**
 * Implements a time-out enabled double buffering render strategy.
 * 
 */
public class TimeoutRenderStrategy extends DoubleBufferRenderStrategy {

	static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(TimeoutRenderStrategy.class);

	/**
	 * All three thresholds are exceeded only by strictly larger counts: 4 glyph vectors, 11 images
	 * or 151 shapes force double buffering, while 3, 10 or 150 do not.
	 */
	private static final int RENDER_ELEMENT_GLYPH_VECTOR_THRESHOLD = 3;
	private static final int SHAPE_COUNT_THRESHOLD = 150;
	private static final int IMAGE_COUNT_THRESHOLD = 10;
	
	private final ImageRenderStrategy imageRenderStrategy;

	final Timeout timeout;

	final TaskExecutor<RenderResult> taskExecutor;
	
	/**
	 * Measures the time needed to process a {@link RenderRoot}. If this
	 * is slow, the root is put into the {@link TimeoutRenderStrategy#slowRoots}
	 * map, for which double-buffering is then forced.
	 */
	private class TimeKeepingRenderer extends DocTreeProcessorDecorator<DocTreeProcessor> {

		/**
		 * Set by enter and read by leave on the same decorator instance, so a duration is measured
		 * from the most recent enter call.
		 */
		private long start;

		public TimeKeepingRenderer(DocTreeProcessor delegate, GraphicsContextRenderer.RenderProcessingContext context) {
			super(delegate);
		}

		@Override
		public boolean enter(final RenderRoot renderRoot) throws JadiceException {
			start = System.currentTimeMillis();
			return super.enter(renderRoot);
		}

		@Override
		public void leave(RenderRoot renderRoot) throws JadiceException {
			super.leave(renderRoot);
			
			// Example: enter at 10000 ms and leave at 12500 ms gives 2500, above the 2000 ms
			// threshold, so the root is recorded; exactly 2000 is not slow.
			final long duration = System.currentTimeMillis() - start;
			
			if(duration>slowRenderingThreshold) {
				log.info("Slow rendering for " + renderRoot.getClass().getSimpleName() + " detected. Forcing double-buffering.");
				// The stored time is only informative; shallApplyDoubleBuffering checks for the
				// key alone. Being a WeakHashMap, the entry vanishes once the root is no longer
				// strongly reachable.
				slowRoots.put(renderRoot, System.currentTimeMillis());
			} else if(log.isDebugEnabled()) {
				log.debug("Rendering took " + duration + " ms.");
			}
		}
	}

	/**
	 * Contains a set of {@link RenderRoot}s that were slow in processing during earlier decorations.
	 * Those roots should always be decorated.
	 */
	private final WeakHashMap<RenderRoot, Long> slowRoots = new WeakHashMap<RenderRoot, Long>();
	private final long slowRenderingThreshold = 2000;

	public TimeoutRenderStrategy(TaskExecutor<RenderResult> taskExecutor, Timeout timeout) {
		super(taskExecutor);
		// The executor may be null; getTraversal falls back to the default traversal, and
		// TimeoutIRS leaves image chunks unchanged in that case.
		this.taskExecutor = taskExecutor;
		this.timeout = timeout;
		imageRenderStrategy = new CompositeImageRenderStrategy(new ConvertColorSpaceIRS(), new ApplyImageRenderSettingsIRS(), new CacheAllBelowSizeIRS(), new ApplySubsamplingIRS(),
				new ApplyImageTransformationIRS(), new TimeoutIRS(taskExecutor, timeout), new TileSlicingIRS());
	}

	@Override
	public DocTreeProcessor decorateProcessor(DocTreeProcessor actual, GraphicsContextRenderer.RenderProcessingContext context) {
		// The timer wraps the superclass decoration, so the measured time includes that
		// decorator's work too.
		return new TimeKeepingRenderer(super.decorateProcessor(actual, context), context);
	}

	@Override
	public ImageRenderStrategy getImageRenderStrategy() {
		return imageRenderStrategy;
	}

	@Override
	protected boolean shallApplyDoubleBuffering(RenderRoot renderRoot) {
		// The debug flag is checked first and overrides every other rule.
		if (DebugOptions.DEBUG_FORCE_DOUBLE_BUFFERING) {
			return true;
		}

		// A known slow root short-circuits before DocumentModelStatistics is fetched.
		if (slowRoots.containsKey(renderRoot)) {
			if (log.isDebugEnabled()) {
				log.debug("Using double buffering because the " + renderRoot.getClass().getSimpleName() + " has been slow before.");
			}

			return true;
		}

		// The checks run in the order images, glyph vectors, shapes; the first one exceeded
		// decides, which only changes the log message.
		final DocumentModelStatistics statistics = DocumentModelStatistics.get(renderRoot);

		if (statistics.getNumberOfImages() > IMAGE_COUNT_THRESHOLD) {
			if (log.isDebugEnabled()) {
				log.debug("Using double buffering because the " + renderRoot.getClass().getSimpleName() + " contains " + statistics.getNumberOfImages()
						+ " images");
			}

			return true;
		}

		if (statistics.getNumberOfRenderElementGlyphVectors() > RENDER_ELEMENT_GLYPH_VECTOR_THRESHOLD) {
			if (log.isDebugEnabled()) {
				log.debug("Using double buffering because the " + renderRoot.getClass().getSimpleName() + " contains "
						+ statistics.getNumberOfRenderElementGlyphVectors() + " RenderElementGlyphVectors");
			}

			return true;
		}

		if (statistics.getNumberOfShapes() > SHAPE_COUNT_THRESHOLD) {
			if (log.isDebugEnabled()) {
				log.debug("Using double buffering because the " + renderRoot.getClass().getSimpleName() + " contains " + statistics.getNumberOfShapes()
						+ " shapes");
			}

			return true;
		}

		log.debug("Not using double-buffering.");
		return false;
	}

	@Override
	public DocTreeTraversal getTraversal() {
		// Without an executor there is no asynchronous initialization, and the shared static
		// traversal is returned.
		if(null == taskExecutor) {
			return DEFAULT_TRAVERSAL;
		}
		
		// With an executor, a fresh anonymous traversal is created on each call.
		return new BackToFrontTraversal() {
			@Override
			public void traverse(final RenderRoot root, final DocTreeProcessor processor) throws JadiceException {
				if (root.isInitialized()) {
					if (log.isDebugEnabled()) {
						log.debug(root + " is already initialized");
					}
					super.traverse(root, processor);
				} else {
					if (log.isDebugEnabled()) {
						log.debug(root + " is not initialized - initializing asynchronously with a remaining timeout of " + timeout);
					}

					// The root serves as the task's key.
					new TimeoutTask<RenderResult, JadiceException>(root, "createRendering() of " + root) {
						@Override
						protected RenderResult perform() throws JadiceException {
							root.createRendering();
							// The result's damage is the root's bounds until completedInTime
							// clears it.
							return new RenderResult(root.getBounds());
						}

						@Override
						protected void completedInTime(final RenderResult result) {
							// This render result never rendered anything. Therefore there is no
							// need for further outputs.
							result.getDamage().setFrame(0, 0, 0, 0);
						};

						/**
						 * If this method is called then perform() has already finished
						 */
						@Override
						protected void processResult(RenderResult renderResult) throws JadiceException {
							// Calls this traverse again, which re-checks isInitialized before
							// delegating to the back-to-front traversal.
							traverse(root, processor);
						}
					}.execute(timeout, taskExecutor);
				}
			}
		};
	}

	/**
	 * The actual render processor. This method reduces the decorated document model tree traversal
	 * to creating and drawing the actual tiles, using a {@link DoubleBufferingTask} executed
	 * within a {@link TimeoutTask}.
	 */
	@Override
	protected void createTile(final RenderControls renderControls, final Rectangle tile, final Dimension dbFormat, final AffineTransform tx, final GraphicsContextRenderer.RenderProcessingContext context, final WeakCompositeKey<RenderRoot> bundle) {
		try {
			// No key is passed here; the DoubleBufferingTask renders the tile for the given
			// bundle, transform and buffer format.
			new TimeoutTask<DoubleBufferingResult, Exception>("double-buffer tile rendering", new DoubleBufferingTask(bundle, tile, renderControls, dbFormat, tx)) {

				@Override
				protected void completedInTime(final DoubleBufferingResult result) {
					if (null != result) {
						// completed in time, so no damage is reported
						result.getDamage().setFrame(0, 0, 0, 0);
					}
				}

				@Override
				protected void processResult(final DoubleBufferingResult result) throws Exception {
					// The rendered tile from the result is drawn at the requested tile rectangle
					// within the context.
					drawTile(result.getTile(), tile, context);
				}

			}.execute(timeout, taskExecutor);
		} catch (final Exception e) {
			// Failures are logged and swallowed, so the tile is simply not drawn by this call.
			log.warn(RenderLogMessages.IMAGE_ASYNC_RENDERING_FAILED, e);
		}
	}

}
