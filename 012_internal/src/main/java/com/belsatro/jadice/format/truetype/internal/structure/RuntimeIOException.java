/*
 * Unchecked exception for I/O and format failures, such as PrepTable's invalid-length check. Table
 * load and write methods can declare it without forcing callers to catch it.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

/**
 * Unchecked exception for I/O failures.
 */
public class RuntimeIOException extends RuntimeException
{

  private static final long serialVersionUID = 2007864367486264229L;

  public RuntimeIOException()
  {
    super();
  }

  public RuntimeIOException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public RuntimeIOException(String message)
  {
    super(message);
  }

  public RuntimeIOException(Throwable cause)
  {
    super(cause);
  }

}
