/*
 * Instruction that names a target document through a weak reference, so holding the instruction
 * does not keep the document reachable; getDocument yields null once it is collected or was never
 * set.
 */
package com.belsatro.jadice.document.internal.instruction;

import com.belsatro.jadice.document.Document;

import java.lang.ref.WeakReference;

public class DocumentByWeakRefInstruction implements Instruction {
  private WeakReference<Document> docRef;

  /**
   * Leaves docRef null, so getDocument returns null until setDocument is called.
   */
  @Deprecated
  public DocumentByWeakRefInstruction() {}

  public DocumentByWeakRefInstruction(final Document document) {
    setDocument(document);
  }

  @Override
  public String toString() {
    return "Go to the document " + getDocument();
  }

  public Document getDocument() {
    return docRef != null ? docRef.get() : null;
  }

  public void setDocument(final Document document) {
    this.docRef = new WeakReference<Document>(document);
  }
}
