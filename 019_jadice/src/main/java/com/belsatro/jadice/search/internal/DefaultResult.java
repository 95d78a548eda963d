package com.belsatro.jadice.search.internal;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.Selection;
import com.belsatro.jadice.search.Result;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Standard implementation of the {@link Result Result} interface.
 */
public final class DefaultResult implements Result {

    private final Object handback;
    private final String resultString;
    private final Selection selection;
    private final String searchString;

    /**
     * Constructs a new result object.
     * 
     * @param searchString
     *            the string that was searched for (required)
     * @param wordsBefore
     *            the words that precede the searched string (required)
     * @param wordsAfter
     *            the words that follow the searched string (required)
     * @param selection
     *            the geometric representation of the found text (required)
     * @param handback
     *            an optional application defined object that can be used to
     *            identify the result later on
     */
    public DefaultResult(final String searchString, final String wordsBefore,
            final String wordsAfter, final Selection selection,
            final Object handback) {
        this.searchString = searchString;
        this.selection = selection;
        this.handback = handback;

        // The three parts are joined with no separator added, so any spacing between context and
        // hit must already be in wordsBefore and wordsAfter.
        this.resultString = wordsBefore + searchString + wordsAfter;
    }

    /**
     * This method returns a string which may be presented to the user when describing the search
     * result. It contains a slice of text of the underlying text layer. The text slice contains the
     * string that was searched for together with some words that precede or succeed the string.
     * 
     * @return a string containing text that surrounds the found text
     */
    public String toString() {
        return resultString;
    }

    public Object getHandback() {
        return handback;
    }

    /**
     * Bounds, shape, page and validity are read from the selection on each call, so they follow
     * the selection rather than being fixed at construction.
     */
    public Rectangle2D getBounds() {
        return selection.getBounds();
    }

    public Shape getShape() {
        return selection.getShape();
    }

    public Page getPage() {
        return selection.getPage();
    }

    /**
     * Returns the string that was searched for.
     * 
     * @return the string that was searched for
     */
    public String getSelectedText() {
        // Returns only the searched text, without the surrounding words that toString includes.
        return searchString;
    }

    public boolean isValid() {
        return selection.isValid();
    }

}
