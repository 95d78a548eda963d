package com.belsatro.jadice.document.auth;

import com.belsatro.jadice.document.Intent;
import com.belsatro.jadice.document.Page;

import java.util.Collections;
import java.util.List;

/**
 * <p>
 * Intent to add one or more pages at a specified index in the Document.
 * </p>
 * <p>
 * Note that this will be affected by {@link RemovePagesIntent} and
 * {@link ReorderIntent} depending on the actual index being operated on.
 * </p>
 * <p>
 * The reason for including pages is to allow disposal of such pages in the case
 * of denial. Or else the intent would make certain authorizers invasive.
 * </p>
 */
public class AddPagesIntent implements Intent {

  /**
   * The index at which the pages will be inserted.
   */
  public final int index;

  /**
   * An immutable list of pages to be inserted.
   */
  public final List<? extends Page> pages;

  /**
   * Creates an intent to append to a document.
   */
  public AddPagesIntent(int index) {
    this.index = index;
    // With no pages given, the list is empty, never null.
    pages = Collections.emptyList();
  }

  /**
   * Creates an intent to single insert a {@link Page}.
   */
  public AddPagesIntent(int index, Page page) {
    this.index = index;
    // The singleton list is immutable. A null page gives a one-element list that holds null.
    pages = Collections.singletonList(page);
  }

  /**
   * Creates an intent to insert the specified {@link Page pages} into a
   * document.
   */
  public AddPagesIntent(int index, List<? extends Page> pages) {
    this.index = index;
    // This is an unmodifiable view over the caller's list, not a copy. Later changes to that list
    // show through here.
    this.pages = Collections.unmodifiableList(pages);
  }
}
