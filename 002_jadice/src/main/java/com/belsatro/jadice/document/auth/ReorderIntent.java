package com.belsatro.jadice.document.auth;

import com.belsatro.jadice.document.Intent;
import com.belsatro.jadice.document.Page;

import java.util.Collections;
import java.util.List;

/**
 * <p>
 * Intent to reorder existing pages at a specified index in the Document.
 * </p>
 * <p>
 * The reason for including pages is to allow disposal of such pages in the case
 * of denial. Or else the intent would make certain authorizer invasive.
 * </p>
 * 
 * @see Page
 */
public class ReorderIntent implements Intent {

    /**
     * The proposed new index of the pages.
     */
    public final int index;
    /**
     * Pages to be reordered.
     */
    public final List<? extends Page> pages;

    /**
     * Creates an intent to append to a document.
     */
    public ReorderIntent(int index) {
        this.index = index;
        // With no pages given, the list is empty, never null.
        pages = Collections.emptyList();
    }

    /**
     * Creates an intent to re-add a single {@link Page}.
     */
    public ReorderIntent(int index, Page page) {
        this.index = index;
        // The singleton list is immutable. A null page gives a list that holds null.
        pages = Collections.singletonList(page);
    }

    /**
     * Creates an intent to re-add the specified {@link Page pages} into a
     * document.
     */
    public ReorderIntent(int index, List<? extends Page> pages) {
        this.index = index;
        // This is an unmodifiable view, not a copy, so changes to the caller's list remain
        // visible.
        this.pages = Collections.unmodifiableList(pages);
    }
}
