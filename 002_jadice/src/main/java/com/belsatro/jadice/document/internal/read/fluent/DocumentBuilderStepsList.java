/*
 * Ordered list of document builder steps that also remembers the document they target, so
 * doExecute can set that document's state while running them. The constructors mirror ArrayList's,
 * each taking the document first.
 */
package com.belsatro.jadice.document.internal.read.fluent;

import com.belsatro.jadice.document.Document;

import java.util.ArrayList;
import java.util.Collection;

public class DocumentBuilderStepsList extends ArrayList<DocumentBuilderImpl.DocumentBuilderStep> {
  
  private final Document document;
  
  public DocumentBuilderStepsList(Document document) {
    this.document = document;
  }
  
  public DocumentBuilderStepsList(Document document, final Collection<? extends DocumentBuilderImpl.DocumentBuilderStep> c) {
    super(c);
    this.document = document;
  }
  
  public DocumentBuilderStepsList(Document document, int initialCapacity) {
    super(initialCapacity);
    this.document = document;
  }
  
  public Document getDocument() {
    return document;
  }
}
