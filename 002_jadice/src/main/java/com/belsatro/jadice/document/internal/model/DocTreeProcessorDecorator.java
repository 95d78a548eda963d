package com.belsatro.jadice.document.internal.model;

import com.belsatro.jadice.document.JadiceException;

/**
 * Decorator class that wraps others {@link DocTreeProcessor}s.
 * <p>
 * All calls are simply passed through to the decorated {@link DocTreeProcessor} object.
 * 
 * @param <T>
 *      the type of the DocTreeProcessor to decorate
 */
public abstract class DocTreeProcessorDecorator<T extends DocTreeProcessor> implements DocTreeProcessor {
  /** {@link DocTreeProcessor} instance to code against */
  private final T delegate;

  /**
   * Constructor taking the processor to decorate.
   * @param delegate
   */
  public DocTreeProcessorDecorator(final T delegate) {
    // The delegate is not checked for null; a null delegate fails on the first forwarded callback.
    this.delegate = delegate;
  }

  /**
   * Get the delegate for this class.
   * 
   * @return <T> the delegate
   */
  public T getDelegate() {
    return delegate;
  }

  /**
   * Every callback, including the boolean results of enter, is forwarded unchanged. Subclasses
   * therefore override only the callbacks they want to alter and can reach the wrapped processor
   * through getDelegate.
   */
  @Override
  public void process(final ModelElement content) throws JadiceException {
    delegate.process(content);
  }

  @Override
  public boolean enter(final Container container) throws JadiceException {
    return delegate.enter(container);
  }

  @Override
  public void leave(final Container container) throws JadiceException {

    delegate.leave(container);
  }

  @Override
  public boolean enter(final TransparencyGroupContainer transparencyGroup) throws JadiceException {
    return delegate.enter(transparencyGroup);
  }

  @Override
  public void leave(final TransparencyGroupContainer transparencyGroup) throws JadiceException {
    delegate.leave(transparencyGroup);
  }

  @Override
  public boolean enter(RenderRoot root) throws JadiceException {
    return delegate.enter(root);
  }

  @Override
  public void leave(RenderRoot root) throws JadiceException {
    delegate.leave(root);
  }
}
