package com.belsatro.jadice.document;

import com.belsatro.util.log.qualified.MessageID;

/**
 * An exception that arises in case of internal or immediate state inconsistencies of a data model component,
 * such as a {@link Document}, {@link Page} or {@link PageSegment}.
 * 
 */
public class DocumentStateException
    extends JadiceRuntimeException
{
  /**
   * Serial Version UID
   */
  private static final long serialVersionUID = 1L;

  /**
   * Creates a {@link DocumentStateException}.
   * @param messageID the message key
   * @param arguments arguments to the message
   */

  public DocumentStateException(MessageID messageID, Object... arguments)
  {
    // The message key and its arguments pass unchanged to the superclass.
    super(messageID, arguments);
  }

  /**
   * Creates a {@link DocumentStateException}.
   * @param messageID the message key
   * @param cause the cause (or {@code null})
   * @param arguments arguments to the message
   */
  public DocumentStateException(MessageID messageID, Throwable cause, Object... arguments)
  {
    // Same as above, with an optional cause that may be null.
    super(messageID, cause, arguments);
  }
}
