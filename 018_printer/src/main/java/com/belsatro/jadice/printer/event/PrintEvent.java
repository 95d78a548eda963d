package com.belsatro.jadice.printer.event;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;

import java.util.EventObject;

/**
 * A document printing data event.
 * 
 * 
 */
public class PrintEvent extends EventObject {
  /**
   * page is transient, and EventObject's source is transient as well. A deserialized event
   * therefore returns null from getPage() and getSource().
   */
  private static final long serialVersionUID = -1354696910871369220L;

  /**
   * Identifies the type of PrintEvent
   */
  public static enum PrintEventType {
    /** 
     * Preparation of printing data, e.g. checking, transformation etc. */
    PREPARATION,
    /** The print job has started. */
    STARTED,
    /** One page of the document has printed. */
    PAGE,
    /** The print job has finished. */
    FINISHED,
    /** The PrintJob was aborted. */
    ABORTED,
    /** An error occurred during printing. */
    ERROR
  }

  /** Describes the type of the PrintEvent */
  private final PrintEventType type;

  /** One page of the document to be printed */
  private transient Page page;

  /** The document to be printed */
  private final Document document;

  /** Holds the errors that occurred during printing */
  private final String  eventMessage;

  /**
   * Creates a PrintEvent with the given parameters.
   * 
   * @param source
   *          the source of the event
   * @param typeArg
   *          the type of data event
   * @param documentArg
   *          the document to be printed
   * @param pageArg
   *          the page concerned by this event, may be <code>null</code>
   * @param eventMessageArg
   *          a string containing information about an error, may be
   *          <code>null</code>
   */
  public PrintEvent(Object source, PrintEventType typeArg,
      Document documentArg, Page pageArg, String eventMessageArg) {
    // EventObject rejects a null source with IllegalArgumentException, so the null check in
    // toString matters only after deserialization.
    super(source);

    this.eventMessage = eventMessageArg;
    this.document = documentArg;
    this.page = pageArg;
    this.type = typeArg;
  }

  /**
   * Returns the source {@link Object} of this event.
   * 
   * @return Returns the printSource.
   */
  public Object getPrintSource() {
    return getSource();
  }

  /**
   * Returns a string containing information about an error.
   * 
   * @return Returns the errors.
   */
  public String getErrorMessage() {
    // The message is returned for any event type and may be null.
    return eventMessage;
  }

  /**
   * Returns the type of this PrintEvent.
   * 
   * @return the type of this PrintEvent.
   */
  public PrintEventType getType() {
    return type;
  }

  /**
   * Returns the page concerned by this event.
   * 
   * @return the page concerned by this event.
   */
  public Page getPage() {
    return page;
  }

  /**
   * The document to be printed.
   * 
   * @return the document to be printed
   */
  public Document getDocument() {
    return document;
  }

  /**
   * Implemented for debugging purposes. Supplies a description relating to the
   * current printing progress, the page in process and possibly an error
   * message.
   * 
   * @return a string describing the current printing progress
   */
  public String paramString() {
    final StringBuffer sb = new StringBuffer();
    sb.append(getType());
    sb.append(", Page: ");
    // A null page prints as "NULL", while a null message is appended as "null". An ERROR event
    // with neither gives "ERROR, Page: NULL, Error: null".
    sb.append(page == null ? "NULL" : page.toString());
    sb.append(", Error: ");
    sb.append(eventMessage);

    return sb.toString();
  }

  @Override
  public String toString() {
    return getClass().getName() + "[" + paramString() + "] on "
        + (getSource() != null ? getSource().getClass().getName() : "NULL");
  }

}
