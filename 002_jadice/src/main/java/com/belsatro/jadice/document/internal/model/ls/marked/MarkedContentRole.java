package com.belsatro.jadice.document.internal.model.ls.marked;

/**
 * A {@linkplain MarkedContentRole} denotes the role a marked-content section has.
 */
public interface MarkedContentRole {
    /**
     * StandardRole, being an enum, meets this through the built-in constant name.
     */
    String name();
}
