package com.belsatro.jadice.document.internal.cms.icc;

import com.belsatro.util.log.qualified.AbstractQualifiedRuntimeException;
import com.belsatro.util.log.qualified.MessageID;

/**
 * Unchecked, so the profile-reading constructor can throw it for invalid header fields or a
 * missing magic signature without declaring it.
 */
public class ICCException extends AbstractQualifiedRuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Shortcut constructor without a cause.
   * 
   * @param id
   *          the message identifier
   * @param params
   *          the parameters to the logging identifier
   */
  public ICCException(MessageID id, Object... params) {
    super(id, params);
  }

  /**
   * Constructor with a cause.
   * 
   * @param id
   *          the message identifier
   * @param cause
   *          the cause for this exception.
   * @param params
   *          the parameters to the logging identifier
   */
  public ICCException(MessageID id, Throwable cause, Object... params) {
    super(id, cause, params);
  }
}
