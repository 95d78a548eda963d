package com.belsatro.jadice.annotation;

import com.belsatro.util.base.Memento;

/**
 * A simple memento implementation for annotation rollbacks
 */
public class AnnotationMemento implements Memento {

  private final Annotation originator;
  final Annotation originalState;
  final int modCount;

  /**
   * Creates a new memento for the given parameters.
   * 
   * @param originator the object to be managed
   * @param modCount the state of the object to manage
   */
  public AnnotationMemento(Annotation originator, int modCount) {
    this.originator = originator;
    this.modCount = modCount;
    // The state is captured via clone() at construction. restore() later copies it back onto the
    // originator.
    this.originalState = this.originator.clone();
  }

  @Override
  public void restore() {
    originator.restoreFrom(this);
  }
}
