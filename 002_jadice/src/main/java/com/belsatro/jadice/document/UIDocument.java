package com.belsatro.jadice.document;

/**
 * We need a UI document to be able to track and secure various document manipulations.
 * 
 * This interface extends the <code>Document</code> interface with a couple of methods to support this.
 * 
 * Responsibility for the correctness and robustness of a UI Document implementation lies with the user or caller of its
 * methods.
 * 
 * 
 */
public interface UIDocument<C> extends Document {

  /**
   * Asserts that the current caller holds this UIDocument exclusively.
   * 
   * <p><em>Technology Preview Warning: The semantics of this parameter may change or be erased completely!</em></p>
   * 
   * @param caller the exclusive owner
   */
  public void assertOwnership(final C caller);

  /**
   * Returns the document's current owner. This method <b>must</b> return <code>null</code> in general and only returns
   * a non-null value if the current thread holds the {@link UIDocument}'s exclusive lock. Using this in every way
   * (either logically etc.) is forbidden.
   * <p>
   * Note that this method will never give you any information for how long the current exclusive lock will be held (if
   * any).
   * <p>
   * <b>This method is intended for use in assertion sites only!</b>
   * 
   * @return the current owner of the document
   */
  public C getCurrentOwner();

  /**
   * Returns the underlying source document.
   * 
   * @return the underlying source document.
   */
  public Document getSourceDocument();

  /**
   * Renounce the ownership of a client (if it currently owns it).
   * 
   * <p><em>Technology Preview Warning: The semantics of this parameter may change or be erased completely!</em></p>
   * 
   * @param caller the caller that owns the {@code UIDocument}  and which is to cancel the ownership
   */
  public void renounceOwnership(C caller);
}
