package com.belsatro.jadice.document;

import com.belsatro.util.log.qualified.AbstractQualifiedException;
import com.belsatro.util.log.qualified.MessageID;

/**
 * This is a generic root exception for document framework internal problems,
 * like wrong configurations or missing resources. Exception message types
 * are qualified by message-ids.
 *  
 * @see com.belsatro.util.log.qualified.AbstractQualifiedException
 */
public class JadiceException extends AbstractQualifiedException {

  /**
   * Fixed value; changing it breaks deserialization of instances written with this one.
   */
  private static final long serialVersionUID = 7484940114311810818L;

  /**
   * Constructs a new generic document exception with a given message id and
   * format arguments. 
   * 
   * @param afID
   *          message id for this exception
   * @param afArgs
   *          format arguments to be used within the exception message
   */
  public JadiceException(MessageID afID, Object... afArgs) {
    // The message text comes from afID. afArgs are passed through unchanged as its format
    // arguments.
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
  public JadiceException(MessageID afID, Throwable afCause, Object... afArgs) {
    super(afID, afCause, afArgs);
  }
}
