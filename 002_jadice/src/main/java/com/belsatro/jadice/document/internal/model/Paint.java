package com.belsatro.jadice.document.internal.model;

/**
 * A paint of the document model: a {@link Color} or a {@link Pattern}.
 */
public interface Paint {
}
