package com.belsatro.jadice.document.read;

import com.belsatro.util.log.qualified.QualifiedLogEvent;

/**
 * Convenience implementation of {@link ReaderListener}.
 * 
 */
public class ReaderListenerAdapter implements ReaderListener {
  /**
   * The log callbacks are no-ops here; override them to receive warnings, errors and fatal events.
   */
  public void warn (QualifiedLogEvent logEvent) {
  }

  public void error (QualifiedLogEvent logEvent) {
  }

  public void fatal (QualifiedLogEvent logEvent) {
  }

  /**
   * This implementation calls one of the methods
   * formatReadStarted(...), formatReadCompleted(...),
   * formatReadFailed(...), formatReadCanceled(...), pageReadStarted(...),
   * pageReadCompleted(...) or readCompleted(...)
   * based on the read state change. Override at will to capture the below messages.
   */
  public void readStateChanged (ReaderEvent readStateChange) {
    // Each type maps to exactly one hook. An event whose type is null makes this enum switch throw
    // NullPointerException.
    switch (readStateChange.getType()) {
    case FORMAT_READ_STARTED:
      formatReadStarted(readStateChange);
      break;    
      
    case FORMAT_READ_COMPLETED:
      formatReadCompleted(readStateChange);
      break;
  
    case FORMAT_READ_FAILED:
      formatReadFailed(readStateChange);
      break;
  
    case FORMAT_READ_CANCELED:
      formatReadCanceled(readStateChange);
      break;
     
    case PAGE_READ_STARTED:
      pageReadStarted(readStateChange);
      break;
   
    case PAGE_READ_COMPLETED:
      pageReadCompleted(readStateChange);
      break;
    // The last case has no break, but nothing follows it, so there is no fall-through.
    case READ_COMPLETED:
      readCompleted(readStateChange);
  }
  }

  /**
   * Notifies about the start of processing with the passed format.
   * 
   * @param readStateChange event for this change.
   */
  protected void formatReadStarted(ReaderEvent readStateChange) {    
  }
  
  /**
   * Notifies about the completion of the read operation of a format reader
   * (represented by the callback readStateChange object).
   * 
   * @param readStateChange event for this change.
   */
  protected void formatReadCompleted(ReaderEvent readStateChange) {    
  }

  /**
   * Notifies that the read operation of a format reader has failed.
   * 
   * @param readStateChange event for this change.
   */
  protected void formatReadFailed(ReaderEvent readStateChange) {
  }
  
  /**
   * Notifies about the cancellation of a format reader's read operation.
   * 
   * @param readStateChange event for this change.
   */
  protected void formatReadCanceled(ReaderEvent readStateChange) {
  }

  /**
   * Notifies about the start of processing a page
   * @param readStateChange
   */
  protected void pageReadStarted(ReaderEvent readStateChange) {
  }

   /**
   * Notifies that a page of the document has been read
   * 
   * @param data provides information to the reading process.
   */
  protected void pageReadCompleted(ReaderEvent data) {
  }
  
  /**
   * Fired when reading is complete
   * 
   * @param data provides information to the reading process.
   */
  protected void readCompleted(ReaderEvent data) {
  }

}
