package com.belsatro.jadice.search.internal.engine;

import com.belsatro.jadice.document.Selection;
import com.belsatro.jadice.document.internal.text.TextExtract;
import com.belsatro.jadice.document.text.Granularity;
import com.belsatro.jadice.search.MatchConsumer;
import com.belsatro.jadice.search.internal.DefaultResult;
import com.belsatro.jadice.search.internal.InternalSearchRequestListenerHook;

/**
 * An implementation of a {@link MatchConsumer} that is aware of page and glyph positions, as
 * required later by the GUI.
 * 
 * 
 */
public final class PositionAwareMatchProcessor implements MatchConsumer {

	private final TextExtract pageText;
	private final InternalSearchRequestListenerHook hook;

	/**
	 * Construct a new processor.
	 * 
	 * @param pageText
	 *            The text to process.
	 * @param hook
	 *            the hook to call, when a result has been found.
	 */
	public PositionAwareMatchProcessor(final TextExtract pageText,
			final InternalSearchRequestListenerHook hook) {
		this.pageText = pageText;
		this.hook = hook;
	}


	public void match(int startIndex, int endIndex) {
		// A match reported this way carries no handback.
		match(startIndex, endIndex, null);
	}

	public void match(int startIndex, int endIndex, Object handback) {

		// The context is two words before the start and four words after the end of the hit.
		String wordsBefore = SearchEngine.getWordsBefore(pageText, startIndex,
				2);
		String wordsAfter = SearchEngine.getWordsAfter(pageText, endIndex, 4);

		Selection selection = pageText.createSelection(startIndex, endIndex,
				Granularity.GLYPH);

		// A hit for which no glyph selection can be created is dropped. Every hit is dropped when
		// there is no hook.
		if (selection != null && hook != null) {
			hook.foundResult(new DefaultResult(pageText.subSequence(
					startIndex, endIndex).toString(), wordsBefore,
					wordsAfter, selection, handback));
		}
	}
}
