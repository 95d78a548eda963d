/*
 * Describes one input stream to be read into a document: where its bytes come from, its format,
 * its target page index, and its properties, metadata, listener and controls. execute marks the
 * document as loading, detects the format when none is set, and takes a stream index from the
 * session. It then builds an ApplyToDocumentFormatReaderProcessor that puts pages at the resolved
 * target index, and runs the format reader. doRead surrounds the reader with lifecycle events and
 * registers the listener for log messages on the current thread. cancel works only after execute
 * has created the processor.
 */
package com.belsatro.jadice.document.internal.read;

import com.belsatro.jadice.document.AbstractFormatReaderProcessor;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.FormatReader;
import com.belsatro.jadice.document.FormatRegistry;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.LogMessages;
import com.belsatro.jadice.document.io.IOUtils;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.metadata.MetadataProvider;
import com.belsatro.jadice.document.read.ReaderControls;
import com.belsatro.jadice.document.read.ReaderListener;
import com.belsatro.jadice.document.read.ReaderListenerAdapter;
import com.belsatro.jadice.document.read.ReaderParameters;
import com.belsatro.jadice.document.util.PropertiesProvider;
import com.belsatro.util.base.Provider;
import com.belsatro.util.base.SimpleProvider;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.internal.config.LoggingConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ReadTask implements PropertiesProvider, MetadataProvider {
  /**
   * Sentinel target index meaning append after the document's current pages; itarget turns it into
   * the page count.
   */
  public static final int AFTER_LAST_PAGE = Integer.MAX_VALUE;
  /**
   * Sentinel target index meaning insert at page 0.
   */
  public static final int BEFORE_FIRST_PAGE = Integer.MIN_VALUE;

  private Document document;
  private int targetIndex = AFTER_LAST_PAGE;

  /**
   * Only read in execute, so a provider can defer opening the stream until the task runs.
   */
  private Provider<? extends InputStream, IOException> streamProvider;
  private Map<String, Object> properties = new HashMap<String, Object>();
  private Metadata metadata;
  private Format format;

  private ReaderListener listener = new ReaderListenerAdapter();
  private ReaderControls controls;

  /**
   * Created in execute; until then cancel has nothing to reach and returns false.
   */
  private AbstractFormatReaderProcessor processor;
  private Map<DocumentLayer, DocumentLayer> layerMapping;
  
  private final ReadSession session;
  
  /**
   * The stream index assigned to this read task.
   */
	private int streamIndex;

  public ReadTask(ReadSession readSession) {
  	this.session = readSession;
  }
  
	public ReaderControls getControls() {
    return controls;
  }

  public void setControls(ReaderControls controls) {
    this.controls = controls;
  }

  public ReaderListener getListener() {
    return listener;
  }

  public void setListener(ReaderListener listener) {
    this.listener = listener;
  }

  public Document getTargetDocument() {
    return document;
  }

  public void setTargetDocument(Document document) {
    this.document = document;
  }

  public int getTargetIndex() {
    return targetIndex;
  }

  public void setTargetIndex(int targetIndex) {
    this.targetIndex = targetIndex;
  }

  public InputStream getSourceStream() throws IOException {
    return this.streamProvider.get();
  }

  public void setSourceStream(InputStream is) {
    this.streamProvider = new SimpleProvider<InputStream, IOException>(is);
  }

  public void setSourceStream(Provider<? extends InputStream, IOException> p) {
    this.streamProvider = p;
  }

  public void setProperties(Map<String, Object> properties) {
    this.properties = properties;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  public Metadata getMetadata() {
    return metadata;
  }

  public void setMetadata(Metadata metadata) {
    this.metadata = metadata;
  }

  public void execute() throws IOException, JadiceException {
    // The state is written only when it differs, so a document that is already loading is not set
    // again.
    if (getTargetDocument().getState() != Document.BasicState.LOADING)
      getTargetDocument().setState(Document.BasicState.LOADING);
    SeekableInputStream sis = IOUtils.wrap(this.streamProvider.get());
    // A format set with setFormat skips detection.
    if (null == format)
      format = FormatRegistry.detectFileFormat(sis);
    if (null == format) {
      // A stream obtained from a provider has no other owner, so it is closed here.
      if (!(this.streamProvider instanceof SimpleProvider))
        sis.close();
      throw new JadiceException(LogMessages.NO_MATCHING_FORMAT);
    }

		// Secondary formats take no session index and report -1, so primary streams keep
		// consecutive indexes.
		streamIndex = format.isSecondary() ? -1 : session.nextStreamIndex();
    final FormatReader reader = format.createReader();

    // Rewinds so the reader starts at byte 0, whatever position format detection left the stream
    // at.
    sis.seek(0);

    // Resolves the sentinels: with AFTER_LAST_PAGE and a 4-page document the stream's first page
    // goes to index 4; explicit values pass through unchanged.
    int targetIndex = this.itarget(this.targetIndex);

    this.processor = new ApplyToDocumentFormatReaderProcessor(format, this.document, targetIndex, streamIndex, session, this.layerMapping, this.listener, this.controls);

    // The reader gets the session's read ID and shared state, so readers of different streams in
    // one read see the same map.
    doRead(reader, new ReaderParameters(sis, getMetadata(), this.properties, session.getReadID(), streamIndex, session.getSharedState(), controls));
  }

  private int itarget(int t) {
    // Only the two sentinels are translated; any other value, negative or beyond the page count,
    // is returned as given.
    switch (t) {
      case BEFORE_FIRST_PAGE:
        return 0;
      case AFTER_LAST_PAGE:
        return this.document.getPageCount();
    }
    return t;
  }

  private final ThreadLocal<ReaderListener> threadLocalListener = new ThreadLocal<ReaderListener>();

  private void doRead(FormatReader reader, ReaderParameters parameters) throws IOException, JadiceException {
    threadLocalListener.set(this.listener);

    if (null != this.listener) {
      this.fireReadLifecycleEvent(ReaderListener.ReaderEvent.Type.FORMAT_READ_STARTED);
      // Log messages produced on this thread while reading are also sent to the listener until the
      // finally block removes it.
      LoggingConfiguration.getGlobal().addThreadLocalQualifiedLogListener(this.listener);
    }

    try {
      reader.read(parameters, this.processor);

      // After the reader returns, the processor's cancel flag decides whether listeners see
      // CANCELED or COMPLETED.
      if (null != this.listener)
        if (this.processor.isCancelRequested())
          this.fireReadLifecycleEvent(ReaderListener.ReaderEvent.Type.FORMAT_READ_CANCELED);
        else
          this.fireReadLifecycleEvent(ReaderListener.ReaderEvent.Type.FORMAT_READ_COMPLETED);
    } catch (IOException e) {
      if (null != this.listener)
        this.fireReadFailed(e);

      // IOException and JadiceException reach the caller unchanged after the failure event.
      throw e;

    } catch (JadiceException e) {
      if (null != this.listener)
        this.fireReadFailed(e);

      throw e;

    } catch (Exception e) {
      // Any other exception is logged, reported, and rethrown wrapped in a JadiceException; Errors
      // are not caught here.
      LoggerFactory.getQualifiedLogger(FormatReader.class).fatal(LogMessages.FORMAT_READ_FAILED, e);
      if (null != this.listener)
        this.fireReadFailed(e);

      throw new JadiceException(LogMessages.FORMAT_READ_FAILED, e);
    } finally {
      if (null != listener) {
		    LoggingConfiguration.getGlobal().removeThreadLocalQualifiedLogListener(this.listener);
		    threadLocalListener.remove();
      }
    }
  }

  protected void fireReadLifecycleEvent(ReaderListener.ReaderEvent.Type type) {
    // Reports the target index as set, so a task left at the default reports AFTER_LAST_PAGE
    // rather than the resolved page; the page index and page count are -1.
    this.listener.readStateChanged(new ReaderListener.ReaderEvent(type, this.format, this.document, session.getReadID(),
        streamIndex, -1, null, this.targetIndex, null, -1, null, this.controls));
  }

  protected void fireReadFailed(Throwable throwable) {
    this.listener.readStateChanged(new ReaderListener.ReaderEvent(ReaderListener.ReaderEvent.Type.FORMAT_READ_FAILED, this.format, this.document, session.getReadID(),
        streamIndex, -1, null, this.targetIndex, null, -1, throwable, this.controls));
  }

  public boolean cancel() {
    if (null != this.processor) {
      // Returns true once the processor exists, whether or not the reader stops.
      this.processor.cancel();
      return true;
    }

    return false;
  }

  public void setLayerMapping(Map<DocumentLayer, DocumentLayer> map) {
    this.layerMapping = map;
  }

  public Map<DocumentLayer, DocumentLayer> getLayerMapping() {
    return this.layerMapping;
  }
  
  public Format getFormat() {
	  return format;
  }
  
  public void setFormat(Format format) {
	  this.format = format;
  }
}
