package com.belsatro.jadice.document;

import com.belsatro.util.log.qualified.AbstractQualifiedRuntimeException;
import com.belsatro.util.log.qualified.MessageID;

/**
 * This is a generic root runtime exception for document framework internal problems,
 * like wrong configurations or missing resources. Exception message types are
 * qualified by {@link MessageID}s.
 * 
 * @see com.belsatro.util.log.qualified.AbstractQualifiedRuntimeException
 */
public class JadiceRuntimeException extends AbstractQualifiedRuntimeException {

  /**
   * Fixed value; changing it breaks deserialization of instances written with this one.
   */
  private static final long serialVersionUID = -2783145045104322067L;

  /**
   * Constructs a new generic document exception with a given message id and
   * format arguments.
   * 
   * @param afID
   *          message id for this exception
   * @param afArgs
   *          format arguments to be used within the exception message
   */
  public JadiceRuntimeException(MessageID afID, Object... afArgs) {
    // Unchecked counterpart of JadiceException. The message text comes from afID, formatted with
    // afArgs.
    super(afID, afArgs);
  }

  /**
   * Constructs a new generic document exception with a given message id, an
   * exception cause and format arguments.
   * 
   * @param afID
   *          message id for this exception
   * @param afCause
   *          an exception cause
   * @param afArgs
   *          format arguments to be used within the exception message
   */
  public JadiceRuntimeException(MessageID afID, Throwable afCause,
      Object... afArgs) {
    super(afID, afCause, afArgs);
  }
}
