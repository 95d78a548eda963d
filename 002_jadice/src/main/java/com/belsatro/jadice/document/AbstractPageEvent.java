package com.belsatro.jadice.document;

/**
 * Base of the events about a {@link Page} of a {@link Document}. The document may be
 * <code>null</code> until a document passes the event on to its listeners.
 */
public abstract class AbstractPageEvent {
  private Document document;
  private Page page;

  protected AbstractPageEvent(final Document document, final Page page) {
    this.document = document;
    this.page = page;
  }

  public Document getDocument() {
    return document;
  }

  public void setDocument(final Document document) {
    this.document = document;
  }

  public Page getPage() {
    return page;
  }

  public void setPage(final Page page) {
    this.page = page;
  }
}
