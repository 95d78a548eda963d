/*
 * Unchecked exception for metadata failures, built either from a printf-style format with
 * arguments or from a text plus its cause's message.
 */
package com.belsatro.jadice.document.metadata;

import com.belsatro.util.base.Exceptions;

public final class MetadataException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  
  public MetadataException(final String format, final Object... args) {
    super(String.format(format, args));
  }
  
  public MetadataException(final String text, final Throwable cause) {
    // Joins the text and the cause's message with ": " and keeps the cause for chaining.
    super(text + ": " + Exceptions.getMessage(cause), cause);
  }
}
