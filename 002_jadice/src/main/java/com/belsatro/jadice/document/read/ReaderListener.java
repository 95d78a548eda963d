package com.belsatro.jadice.document.read;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.SourceID;
import com.belsatro.util.log.qualified.QualifiedLogListener;

/**
 * You can register an implementation of this interface at the {@linkplain Reader}'s
 * {@link Reader#addReaderListener(ReaderListener)} method to get informed about what's happening during read processing.
 * 
 */
public interface ReaderListener extends QualifiedLogListener {
  /**
   * This event will be passed to read state change methods for reflecting what's happening.
   * 
   */
  public static class ReaderEvent implements SourceID {
    /**
     * READ_COMPLETED concerns the whole reader; the FORMAT_* types concern one format read and the
     * PAGE_* types one page.
     */
    public enum Type {
      /**
       * An indicator for a read state change that informs about the
       * start of reading a format by a format reader
       */
      FORMAT_READ_STARTED,

      /**
       * An indicator for a read state change that informs about the
       * start of processing a page
       */
      PAGE_READ_STARTED,

      /**
       * An indicator for a read state change that informs about the
       * completion of processing a page
       */
      PAGE_READ_COMPLETED,

      /**
       * An indicator for a read state change that informs about
       * the cancelation of a format reader's read operation (ie.
       * after aborting).
       */
      FORMAT_READ_CANCELED,
      /**
       * An indicator for a read state change that informs about
       * the bad ending of a format reader's read operation
       * due to a failure.
       */
      FORMAT_READ_FAILED,

      /**
       * An indicator for a read state change that informs about
       * the completion of a format reader's read operation successfully. 
       */
      FORMAT_READ_COMPLETED,

      /**
       * An indicator for a read state change that informs about the complete completion of a reading process.
       * This event will be delivered once even if multiple streams have been processed for this reader.
       */
      READ_COMPLETED;
    };
    

    /**
     * All fields are final, so an event cannot be changed after construction; the objects it
     * references may still change.
     */
    private final Type type;
    private final Document document;
    private final String readID;
    private final int streamIndex;
    private final Format format;
    private final int streamPageIndex;
    private final Page page;
    private final PageSegment pageSegment;
    private final int pageIndex;
    private final int expectedPageCount;
    private final Throwable cause;
    private final ReaderControls controls;
    
    /**
     * Constructor available for sub classes
     */
    public ReaderEvent (Type type, Format format, Document document, String readID, int streamIndex, int streamPageIndex, Page page, int pageIndex, PageSegment pageSegment,
        int expectedPageCount, Throwable cause, ReaderControls controls) {
      this.type = type;
      this.format = format;
      this.document = document;
      this.readID = readID;
      this.streamIndex = streamIndex;
      this.streamPageIndex = streamPageIndex;
      this.page = page;
      this.pageIndex = pageIndex;
      this.pageSegment = pageSegment;
      this.expectedPageCount = expectedPageCount;
      this.cause = cause;
      this.controls = controls;
    }
    
    /**
     * Returns the target document of this event
     */
    public Document getDocument () {
      return document;
    }
    
    /**
     * Returns page for this document.
     * 
     * @return the page of this document
     */
    public Page getPage () {
      return page;
    }

    /**
     * Returns the page index of the appended page.
     * 
     * @return the index in this doucment
     */
    public int getPageIndex () {
      // -1 when the event concerns no page, as in the READ_COMPLETED event sent by Reader.
      return this.pageIndex;
    }

    /**
     * Returns the current page segment.
     * 
     * @return the segment
     */
    public PageSegment getPageSegment () {
      return pageSegment;
    }

    /**
     * Returns the original data's format
     * 
     * @return the format
     */
    public Format getFormat () {
      return format;
    }
    
    /**
     * Returns the read ID
     * 
     * @return read ID
     */
    public String getReadID () {
      return readID;
    }

    /**
     * Returns the stream index within the current read session (of the format reader).
     */
    public int getStreamIndex () {
      return streamIndex;
    }

    /**
     * Returns the page index within the current stream.
     */
    public int getStreamPageIndex() {
      return streamPageIndex;
    }
    
    /**
     * Returns the number of pages expected to be found in this document.
     * 
     * @return the number of pages this doc will have after loading.
     */
    public int getExpectedPageCount () {
      // -1 in the READ_COMPLETED event sent by Reader, where no count applies.
      return expectedPageCount;
    }

    /**
     * Returns the Throwable attached to this event
     * @return a Throwable or null
     */
    public Throwable getCause () {
      return cause;
    }

    /**
     * returns the type of this event.
     * 
     * @return the type
     */
    public Type getType () {
      return type;
    }

    /**
     * Returns the reader controls attached to this event
     * 
     * @return the reader controls
     */
    public ReaderControls getReaderControls () {
      // For Reader's READ_COMPLETED event this is the reader's live controls, not the snapshot a
      // task used.
      return controls;
    }
  }
  
  /**
   * Called when a format reader's processing state changes.
   * 
   * @param readStateChange a ReaderEvent describing the type of event and
   * providing context information
   */
  void readStateChanged (ReaderEvent readStateChange);
}
