package com.belsatro.jadice.document.internal.text;

import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.Selection;
import com.belsatro.jadice.document.internal.Qualification;
import com.belsatro.jadice.document.internal.plugins.JadicePluginRegistry;
import com.belsatro.jadice.document.text.Granularity;
import com.belsatro.jadice.document.text.TextServicesRegistry;
import com.belsatro.util.base.collections.FrozenList;
import com.belsatro.util.mm.Cache;
import com.belsatro.util.mm.CacheManager;

import java.awt.Rectangle;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * {@link PageTextContent} service default implementation.
 */
public class DefaultTextContentService extends TextContentServiceInternal {

	/**
	 * Cache key shared by getTextContent and purgeTextContent; both must use the same value.
	 */
	protected static final String CACHE_KEY = DefaultTextContentService.class.getName();

	/**
	 * List of {@link TextContentFactory textcontent factories} present and registered.
	 */
	private final List<TextContentFactory> factories = new FrozenList<TextContentFactory>(
		JadicePluginRegistry.getRegistry(TextServicesRegistry.class).getTextContentFactories());

	/**
	 * All selection and hit-test queries ask at LOW priority, so they reuse cached page text
	 * whenever it is present and valid.
	 */
	@Override
	public Selection getSelectionInArea(Page page, Rectangle area) {
		return getTextContent(page, Priority.LOW).getSelectionInArea(area);
	}

	@Override
	public Selection getSelectionBetween(Page page, Point2D firstPoint, Point2D secondPoint) {
		// Without an explicit granularity, selections extend glyph by glyph.
		return getSelectionBetween(page, firstPoint, secondPoint, Granularity.GLYPH);
	}

	@Override
	public Selection getSelectionBetween(Page page, Point2D start, Point2D end, Granularity granularity) {
		return getTextContent(page, Priority.LOW).getSelectionBetween(start, end, granularity);
	}

	@Override
	public Selection getSelectionBetween(Page page, ElementPath firstPoint, ElementPath secondPoint, Granularity granularity) {
		return getTextContent(page, Priority.LOW).getSelectionBetween(firstPoint, secondPoint, granularity);
	}

	@Override
	public boolean isSelectableAt(Page page, Point2D point) {
		ElementPath path = getElementAt(page, point);

		// A hit only counts as selectable when its path reaches down to a line.
		return path != null && path.getLine() != null;
	}

	@Override
	public ElementPath getElementAt(Page page, Point2D position) {
		return getTextContent(page, Priority.LOW).findElementAt(position);
	}

	@Override
	public Selection getSelection(Page page) {
		// Whole-page selection: from the content's start path to its end path, at block
		// granularity.
		return getTextContent(page, Priority.LOW).getSelectionBetween(getTextContent(page, Priority.LOW).getStartPath(),
			getTextContent(page, Priority.LOW).getEndPath(), Granularity.BLOCK);
	}

	@Override
	public PageTextContent getTextContent(Page page, Rectangle2D area, Priority priority) {
		// A null area means the whole page, e.g. a 600x800 page gives the rectangle (0, 0, 600,
		// 800).
		if (null == area) {
			Dimension2D pageSize = page.getSize();
			area = new Rectangle2D.Float(0, 0, (float) pageSize.getWidth(), (float) pageSize.getHeight());
		}

		PageTextContent result = null;
		PageTextContent tentativeResult = null;

		// LOW-priority requests use the cached content directly; other requests
		// don't use the cache, but merge their results into the cached content
		Cache cache = CacheManager.getDefault();
		Object value = cache.get(page, CACHE_KEY);
		if (value != null && value instanceof PageTextContent) {
			// For non-LOW requests result stays null, so extraction below always runs and its
			// output is merged into the cached entry.
			if (priority.equals(Priority.LOW)) {
				result = (PageTextContent) value;
			} else {
				tentativeResult = (PageTextContent) value;
			}
		}

		List<TextContent<?>> textContent = new ArrayList<TextContent<?>>();

		// Create a temporary copy of the factory list in order to enable reordering
		List<TextContentFactory> factoriesCopy = new ArrayList<TextContentFactory>();
		// Page segments that are factories get inserted at the front, so the shared field must not
		// be modified.
		factoriesCopy.addAll(factories);

		// Use a while loop here because the mod count may have changed while working
		while (result == null || (result != null && !result.isValid())) {
			// Captured before extraction so that a page change during the layer loop is detected
			// below.
			long modCount = page.getModCount();
			textContent = new ArrayList<TextContent<?>>(); // Create empty list

			// Layer order is relevant for the results
			List<DocumentLayer> layers = new ArrayList<DocumentLayer>(page.getLayers());
			Collections.sort(layers);

			// We iterate the layers and ask all the factories for text content
			for (DocumentLayer layer : layers) {
				PageSegment pageSegment = page.getPageSegment(layer);

				// Layers without a segment on this page contribute nothing.
				if (pageSegment != null) {
					Qualification bestQualification = Qualification.NONE;
					TextContentFactory bestFactory = null;

					factoriesCopy.clear();
					factoriesCopy.addAll(factories);

					// Make sure that the pagesegment is handled first whenever it is
					// capable of producing text content.
					if (pageSegment instanceof TextContentFactory) {
						factoriesCopy.add(0, (TextContentFactory) pageSegment);
					}

					// Try to find the most eligible factory for the pagesegment
					for (TextContentFactory factory : factoriesCopy) {
						if (factory.isEligible(pageSegment, area, priority)) {
							Qualification qualification = factory.getQualification(pageSegment);
							// Strictly greater: among equal qualifications the earliest factory
							// wins, and NONE is never chosen.
							if (qualification.compareTo(bestQualification) > 0) {
								bestFactory = factory;
								bestQualification = qualification;
							}
						}
					}

					// add the result
					if (null != bestFactory && bestQualification != Qualification.NONE) {
						// The collection might be empty or it could be a relatively large
						// collection, depending on the qualification of the factory.
						textContent.addAll(bestFactory.getTextContent(pageSegment, area).getTextContent());
					}
				}
			}

			List<Rectangle2D> processedAreas = new ArrayList<Rectangle2D>();
			processedAreas.add(area);

			// If the page changed meanwhile, this pass is discarded and the loop extracts again.
			if (page.getModCount() == modCount) {

				result = new BasicPageTextContent(page, modCount, textContent, new DefaultVisualBoundsProcessor(1.3f, 1.3f), processedAreas);

				// Merging into the cached instance keeps that object as the cache entry and adds
				// this request's processed area to it.
				if (tentativeResult != null) {
					((BasicPageTextContent) tentativeResult).merge((BasicPageTextContent) result);

					result = tentativeResult;
				}

				// Empty content is returned but neither cached nor announced to listeners.
				if (!textContent.isEmpty()) {
					cache.put(page, CACHE_KEY, result, estimateSize(result));
					firePageTextContentChanged(page, result);
				}
			}
		}

		return result;
	}

	/**
	 * Rough byte cost for cache accounting. Example: one block with one line holding a 5-character
	 * SimpleWord is 60 + 44 + 44 + 64 = 212.
	 */
	private int estimateSize(PageTextContent content) {
		int size = 0;
		for (Block block : content) {
			for (Line line : block) {
				for (Word word : line) {
					if (word instanceof SimpleWord) {
						size += 30 + 6 * word.length();
					} else {
						for (Glyph glyph : word) {
							size += 46 + glyph.length() * 2;
						}
						size += 44;
					}
				}
				size += 44;
			}
			size += 44;
		}
		size += 64;
		return size;
	}

	/**
	 * @see com.belsatro.jadice.document.internal.text.TextContentServiceInternal#purgeTextContent(com.belsatro.jadice.document.Page)
	 */
	@Override
	public void purgeTextContent(Page page) {
		// The next getTextContent call for this page extracts the text again.
		CacheManager.getDefault().remove(page, CACHE_KEY);
	}

}
