package com.belsatro.jadice.document;

/**
 * This is an abstraction for all things that could be made dependent on business
 * rules/logic.
 * <p>
 * Whether an <code>Intent</code> may be carried out is decided by a
 * {@link Permission permission}, which votes on it.
 * </p>
 * 
 * @see com.belsatro.jadice.document.Permission Permission
 * @see Permission.Vote Vote
 */
public interface Intent {
}
