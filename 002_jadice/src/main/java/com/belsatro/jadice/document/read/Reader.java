package com.belsatro.jadice.document.read;

import com.belsatro.jadice.document.BasicDocument;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.read.ReadSession;
import com.belsatro.jadice.document.internal.read.ReadTask;
import com.belsatro.jadice.document.io.RandomAccessFileInputStream;
import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.util.PropertiesProvider;
import com.belsatro.util.base.Provider;
import com.belsatro.util.base.SimpleProvider;
import com.belsatro.util.log.qualified.QualifiedLogEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This {@linkplain Reader} is responsible for filling the content of a BasicDocument.
 * 
 */
public class Reader implements PropertiesProvider {
  /**
   * Fans every callback out to all registered listeners in registration order.
   * CopyOnWriteArrayList lets listeners be added or removed during dispatch without a
   * ConcurrentModificationException; a dispatch that is already running iterates the list as it
   * was when it started.
   */
  private static final class FormatReaderListenerMulticaster implements ReaderListener {
    private final List<ReaderListener> listeners = new CopyOnWriteArrayList<ReaderListener> ();
    
    public void warn (final QualifiedLogEvent logEvent) {
      for (ReaderListener listener : listeners) {
        listener.warn (logEvent);
      }
    }

    public void error (final QualifiedLogEvent logEvent) {
      for (ReaderListener listener : listeners) {
        listener.error (logEvent);
      }
    }

    public void fatal (final QualifiedLogEvent logEvent) {
      for (ReaderListener listener : listeners) {
        listener.fatal (logEvent);
      }
    }

    public void readStateChanged (final ReaderEvent readStateChange) {
      for (ReaderListener listener : listeners) {
        listener.readStateChanged (readStateChange);
      }
    }

    public void add (ReaderListener listener) {
      listeners.add (listener);
    }
    
    public void clear () {
      listeners.clear ();
    }

    public void remove (ReaderListener listener) {
      listeners.remove (listener);
    }
  }

  // A listener being informed about what happening while reading the format.
  private transient final FormatReaderListenerMulticaster listeners = new FormatReaderListenerMulticaster ();

  /**
   * Created eagerly; getDocument lazily replaces it if setDocument(null) was called.
   */
  private Document document = new BasicDocument ();

  /**
   * Value for targetIndex used to indicate that pages should be added after
   * the end of the document.
   */
  public static final int AFTER_LAST_PAGE = Integer.MAX_VALUE;
  
  /**
   * Value for targetIndex used to indicate that pages should be added before
   * the beginning of the document.
   */
  public static final int BEFORE_FIRST_PAGE = Integer.MIN_VALUE;
  
  /**
   * By default read pages are appended at the end of the document.
   */
  private int targetIndex = AFTER_LAST_PAGE;

  private ReaderControls controls = new DefaultReaderControls();

  private final Map<String, Object> properties = new HashMap<String, Object> ();

  private Metadata metadata;

  private Map<DocumentLayer, DocumentLayer> layerMapping;
  
  private Format format;
  
  /**
   * Static, so the counter is shared by all readers and each session name is unique within the
   * JVM, e.g. "Reader-0", "Reader-1".
   */
  private final static AtomicInteger readerIDCounter = new AtomicInteger ();

  private final ReadSession session = new ReadSession (Reader.class.getSimpleName () + "-"
          + readerIDCounter.getAndIncrement());
  
  /**
   * Set only by complete(); once true, read() refuses further tasks.
   */
  protected boolean complete;
  
  /**
   * Clears the reader's settings of the given type.
   * 
   * @param type
   */
  public void clearSettings (Class<? extends ReaderSettings> type) {
    if (this.controls == null) this.controls = new DefaultReaderControls();
    controls.clearSettings (type);
  }
  
  /**
   * Returns previously applied reader settings of the given type.
   * 
   * @param settingsClass
   * @return
   */
  public <S extends ReaderSettings> S getSettings (Class<S> settingsClass) {
    if (this.controls == null) this.controls = new DefaultReaderControls();
    return controls.getSettings (settingsClass);
  }
  
  /**
   * Adds a format reader listener to this reader.
   * 
   * @param formatReaderListener the listener to be added
   */
  public void addReaderListener (ReaderListener formatReaderListener) {
    this.listeners.add (formatReaderListener);
  }
  
  /**
   * Removes a format reader listener from this reader.
   * 
   * @param formatReaderListener the listener to be removed
   */
  public void removeReaderListener (ReaderListener formatReaderListener) {
    this.listeners.remove (formatReaderListener);
  }
  
  /**
   * Reads the data from the given URL.
   */
  public ReadTask read (final URL url) throws JadiceException, IOException, IllegalArgumentException {
    if (url == null) {
      throw new IllegalArgumentException ("url must not be null");
    } else {
      // The URL is opened lazily, only when the task asks the provider for a stream.
      return read (new Provider<InputStream, IOException>() {
        public InputStream get() throws IOException {
          return url.openStream ();
        }
      });
    }
  }
  
  /**
   * Reads the document from the given file.
   * 
   * @param file
   * @throws JadiceException 
   */
  public ReadTask read (final File file) throws JadiceException, IOException {
    // The file is opened lazily by the provider; nothing is checked or opened here.
    return read (new Provider<InputStream, IOException>() {
      public InputStream get () throws IOException {
        return new RandomAccessFileInputStream (file);
      }
    });
  }
  
  /**
   * Reads the document from the given input stream.
   * 
   * @param stream
   * @throws JadiceException
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public ReadTask read(InputStream stream) throws JadiceException, IOException {
    // Raw cast adapts SimpleProvider to the provider type expected by the overload below.
    return read((Provider) new SimpleProvider(stream));
  }

  /**
   * Reads the document into a task.
   * 
   * @param streamProvider
   * @throws JadiceException
   */
  public ReadTask read(Provider<? extends InputStream, IOException> streamProvider)
      throws JadiceException, IOException {
    // Reading after complete() fails with IllegalStateException instead of adding pages to a
    // finished document.
    if(complete) {
      throw new IllegalStateException ("This reader has already been marked as 'complete'");
    }
    
    // The task captures the reader's state at creation; handleTask may be overridden to run it
    // elsewhere, so later setter calls must not affect it.
    final ReadTask task = createTask(streamProvider);
    handleTask(task);
    
    return task;
  }

  /**
   * Creates a task for reading the document.
   * 
   * @param streamProvider
   * @return the task
   */
  protected ReadTask createTask(Provider<? extends InputStream, IOException> streamProvider) {
    final ReadTask task = new ReadTask(session);
    
    // The multicaster is passed by reference, so listeners added or removed later still affect
    // this task, and complete() clears them for it too.
    task.setListener(listeners);
    task.setTargetDocument(getDocument());
    task.setTargetIndex(targetIndex);
    task.setSourceStream(streamProvider);
    // Controls, properties and the layer mapping are copied so later changes on the reader do not
    // alter this task. Document, metadata and format are shared references, and the property map
    // copy is shallow.
    task.setControls(controls.createSnapshot());
    task.setProperties(new HashMap<String, Object> (properties));
    task.setMetadata(metadata);
    // A null mapping stays null, meaning no layer mapping is applied.
    task.setLayerMapping((layerMapping != null ) ? new HashMap<DocumentLayer, DocumentLayer>(layerMapping) : null);
    task.setFormat(format);
    return task;
  }

  /**
   * You may override this method to customize the strategy on how to execute the ReadTask. Subclasses might
   * want to execute the Task differently (e.g. execute it in a separate thread, use different error handling
   * strategies or whatever).
   * 
   * <p>
   * This reader implmentation will run the task synchronously in the current thread. Exceptions are propagated
   * to the caller.
   * 
   * @param task
   *          the task that should be handled
   * @throws IOException
   * @throws JadiceException
   */
  protected void handleTask(final ReadTask task)
      throws IOException, JadiceException {
    // Run the task synchronously
    task.execute();
  }
  
  /**
   * Returns the document that is filled by this reader.
   * 
   * @return The target document.
   */
  public Document getDocument () {
    // This only happens after setDocument(null). The replacement is stored, so later calls and new
    // tasks use the same document.
    if (null == document) {
      document = new BasicDocument ("Document loaded by Loader");
    }
    
    return document;
  }

  /**
   * Sets the document that will be filled by this reader.
   * 
   * @param document The target document.
   */
  public void setDocument (Document document) {
    this.document = document;
  }

  /**
   * Returns the index in the document's structure to which pages are added.
   * 
   * @return The target index.
   */
  public int getTargetIndex () {
    return targetIndex;
  }

  /**
   * Sets the index in the document's structure to which pages are added.
   * 
   * <p>
   * Valid values are in the range of [0..document.getPages().size()], but some convenience
   * constants are defined for quickly selecting the most common positions:
   * <ul>
   * <li><b>Reader.AFTER_LAST_PAGE</b> (preselected): inserts the read pages at the end
   * of the document</li>
   * <li><b>Reader.BEFORE_FIRST_PAGE</b>: inserts the read pages at the beginning of the
   * document</li>
   * </ul>
   * 
   * @param targetIndex The index to use for reading the document.
   */
  public void setTargetIndex (int targetIndex) {
    // No range check is made; any value, including the two constants, is passed unchanged to tasks
    // created afterwards.
    this.targetIndex = targetIndex;
  }
  
  /**
   * Returns metadata set as predefined metadata.
   * 
   * @return The predefined metadata
   */
  public Metadata getMetadata () {
    return metadata;
  }

  /**
   * Sets predefined metadata.
   * 
   * @param metadata The metadata
   */
  public void setMetadata (Metadata metadata) {
    this.metadata = metadata;
  }
  
  /* (non-Javadoc)
   * @see com.belsatro.jadice.document.util.PropertiesProvider#getProperties()
   */
  public Map<String, Object> getProperties () {
    // Returns the live map, not a copy. Edits affect only tasks created afterwards, because
    // createTask copies it.
    return properties;
  }

  /**
   * Returns the layer mapping that will applied to all new layers created by the documents format reader.
   * 
   * @return the layer mapping or null
   */
  public Map<DocumentLayer, DocumentLayer> getLayerMapping () {
    return layerMapping;
  }
  
  /**
   * Sets the layer mapping that will applied to all new layers created by the documents format reader.
   * If null the layer mapping will not be set at the target document and new layers are created as normal.
   * 
   * @param layerMapping the mapping or null
   */
  public void setLayerMapping (Map<DocumentLayer, DocumentLayer> layerMapping) {
    this.layerMapping = layerMapping;
  }
  
  /**
   * Returns the format that will be used by the format reader.
   * If null the image format is detected by the reader.
   * 
   * @return format or null
   */
  public Format getFormat () {
    return format;
  }
  
  /**
   * Sets the format that will be used by the format reader.
   * If null the image format is detected by the reader. Default is null.
   * 
   * @param format the format or null
   */
  public void setFormat (Format format) {
    this.format = format;
  }
  
  /**
   * Sets the controls that will influence the parsing of the source.
   * 
   * @param controls the controls
   */
  public void setReaderControls (ReaderControls controls) {
    // Null restores default controls, so the controls field stays non-null through this setter.
    this.controls = (null != controls) ? controls : new DefaultReaderControls ();
  }

  /**
   * Returns the indentifier for the current read task (as used by this reader's {@link ReadSession#getReadID()}) 
   * @return the current read ID, unique within this reader's session
   * @see ReadSession
   * @see ReadTask
   */
  public String getReadID() {
    return session.getReadID ();
  }
  
  /**
   * Updates the read ID for future read tasks
   * @see ReadSession#setReadID 
   * 
   * @param readID the new Read ID
   * @see ReadTask
   */
  public void setReadID(String readID) {
    session.setReadID (readID);
  }

  /**
   * Returns the index of the stream for the current read task (as used by this reader's {@link ReadSession#getStreamIndex()})
   * 
   * @return the stream index for the current read task, unique within the current
   *         read session.
   * @see ReadSession
   * @see ReadTask
   */
  public int getStreamIndex() {
    return session.getStreamIndex ();
  }

  /**
   * Call this method once all files/streams for this document have been
   * processed to notify all listeners about the end of the reading phase.
   * Listeners will receive an {@link ReaderListener.ReaderEvent} indicating {@link ReaderListener.ReaderEvent.Type#READ_COMPLETED}.
   * 
   * <p>
   * The {@link com.belsatro.jadice.document.read.ReaderListener.ReaderEvent#getReadID()} for the delivered event is the
   * current read ID of this reader's session.
   * </p>
   */
  public void complete() {
    // Idempotent: a second call returns without firing another READ_COMPLETED.
    if (complete) return;
    complete = true;
    // The event refers to the whole read, so stream and page indices are -1 and format, page,
    // segment and cause are null. It carries the live controls, not a snapshot.
    listeners.readStateChanged (new ReaderListener.ReaderEvent (ReaderListener.ReaderEvent.Type.READ_COMPLETED, null, document, session.getReadID (),
        -1, -1, null, -1, null, -1, null, controls));
    // Listeners are cleared after the event, so they receive nothing further from this reader.
    listeners.clear ();
    
    // Uses getDocument rather than the field, so a null document is replaced before its state is
    // set. This runs after listeners have already seen the event.
    this.getDocument ().setState (Document.BasicState.READY);
  }

  /** @see java.lang.Object#finalize() */
  @Override
  protected void finalize () throws Throwable {
    // A reader that was never completed still delivers READ_COMPLETED when finalized. Unlike
    // complete(), this does not clear listeners or set the document state.
    if (!complete) {
      listeners.readStateChanged (new ReaderListener.ReaderEvent (ReaderListener.ReaderEvent.Type.READ_COMPLETED, null, document, session.getReadID (),
          -1, -1, null, -1, null, -1, null, controls));
    }
    super.finalize ();
  }
}
