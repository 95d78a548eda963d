/*
 * Holds the shared state of a fluent read setup: document builders registered through into or
 * newDocument, defaults for reader controls and layer mapping, and one ReadSession handed to every
 * builder and task it creates. The task and skip methods create task builders and copy the
 * defaults onto them. Subclasses move pending builders into documentsInProcess and pass their step
 * lists to doExecute, which runs each document's steps in order and moves its state from LOADING
 * to READY, or to UNKNOWN on failure. Controls are copied as a snapshot when a task is created, so
 * later changes to them do not reach tasks created earlier.
 */
package com.belsatro.jadice.document.internal.read.fluent;

import com.belsatro.jadice.document.BasicDocument;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.read.ReadSession;
import com.belsatro.jadice.document.read.DefaultReaderControls;
import com.belsatro.jadice.document.read.ReaderControls;
import com.belsatro.jadice.document.read.ReaderSettings;
import com.belsatro.jadice.document.read.fluent.LayerMappingBuilder;
import com.belsatro.jadice.document.read.fluent.ReadConfiguration;
import com.belsatro.jadice.document.read.fluent.ReadConfigurer;
import com.belsatro.jadice.document.read.fluent.TaskBuilder;
import com.belsatro.util.base.Provider;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractReadConfigurerImpl implements ReadConfigurer {

  private final static QualifiedLogger log = LoggerFactory.getQualifiedLogger(AbstractReadConfigurerImpl.class);

  /**
   * Builders that have not yet been handed over for execution; into only searches this list.
   */
  protected final List<DocumentBuilderImpl> documentBuilders;
  /**
   * Documents whose builders were already taken for execution; getFirstDocument and
   * getRegisteredDocuments report these before the pending ones.
   */
  protected final List<Document> documentsInProcess;

  /**
   * Stays null until defaultControls is first called, and while null installDefaults adds no
   * controls.
   */
  private ReaderControls defaultControls;
  /**
   * One map shared by every LayerMappingBuilderImpl created by defaultLayerMapping and passed as
   * it is to each new task.
   */
  private Map<DocumentLayer, DocumentLayer> defaultLayerMapping;

  /**
   * Static, so configurers of all kinds draw from one sequence and each session name is distinct,
   * e.g. SyncReadConfigurerImpl-0, then AsyncReadConfigurerImpl-1.
   */
  private final static AtomicInteger readerIDCounter = new AtomicInteger();
  private final ReadSession session;

  public AbstractReadConfigurerImpl() {
    super();
    this.session = new ReadSession(getClass().getSimpleName() + "-" + readerIDCounter.getAndIncrement());
    this.documentBuilders = new ArrayList<>(2);
    this.documentsInProcess = new ArrayList<>(2);
  }

  @Override
  public AbstractReadConfigurerImpl add(final ReadConfiguration... configurations) {
    // Each configuration calls back into this configurer, in array order, so later configurations
    // see the defaults and builders set by earlier ones.
    for (final ReadConfiguration config : configurations) {
      config.configure(this);
    }
    return this;
  }

  /**
   * Runs the lists one after another; the first failure propagates and the remaining lists in the
   * argument are not run.
   */
  protected void doExecute(final List<DocumentBuilderStepsList> list) throws JadiceException, IOException {
    for (final DocumentBuilderStepsList builderSteps : list) {
      Document doc = builderSteps.getDocument();
      try {
        doc.setState(Document.BasicState.LOADING);
        // -1 tells the first step to append after the document's existing pages; each step returns
        // the index where the next step continues.
        int index = -1;
        for (final DocumentBuilderImpl.DocumentBuilderStep step : builderSteps) {
          index = step.execute(index);
        }
        doc.setState(Document.BasicState.READY);
      } catch (Throwable e) {
        // Disposed documents are left alone, and a failure while setting UNKNOWN is only logged so
        // it cannot hide the original exception.
        if (!doc.isDisposed()) {
          try {
            doc.setState(Document.BasicState.UNKNOWN);
          } catch (Throwable t) {
            log.info("Unable to set state unknown.", t);
          }
        }

        if (e instanceof Error) {
          throw (Error) e;
        }
        if (e instanceof RuntimeException) {
          throw (RuntimeException) e;
        }
        if (e instanceof JadiceException) {
          throw (JadiceException) e;
        }
        if (e instanceof IOException) {
          throw (IOException) e;
        }

        throw new RuntimeException(e);
      }
    }
  }

  @Override
  public Document getFirstDocument() {
    // Returns null only when nothing is in process and no builder is registered.
    if (documentsInProcess.size() > 0) {
      return documentsInProcess.get(0);
    } else {
      return documentBuilders.size() > 0 ? documentBuilders.get(0).getDocument() : null;
    }
  }

  @Override
  public List<Document> getRegisteredDocuments() {
    // In-process documents come first, then one document per pending builder, in registration
    // order.
    final List<Document> docs = new ArrayList<>(documentBuilders.size());
    docs.addAll(documentsInProcess);
    for (final DocumentBuilderImpl b : documentBuilders) {
      docs.add(b.getDocument());
    }
    return docs;
  }

  private void installDefaults(final TaskBuilderImpl task) {
    if (defaultControls != null) {
      // Each task gets its own snapshot of the default controls.
      task.with(defaultControls.createSnapshot());
    }
    if (defaultLayerMapping != null) {
      task.setLayerMapping(defaultLayerMapping);
    }
  }

  @Override
  public DocumentBuilderImpl into(final Document doc) {
    // Compares by identity, so repeated into calls for the same document return the same builder
    // and its steps accumulate; once that builder was executed, a new one is created.
    for (final DocumentBuilderImpl b : documentBuilders) {
      if (b.getDocument() == doc) {
        return b;
      }
    }
    return register(new DocumentBuilderImpl(doc, session));
  }

  @Override
  public DocumentBuilderImpl newDocument() {
    return register(new DocumentBuilderImpl(new BasicDocument(), session));
  }

  @Override
  public DocumentBuilderImpl newDocument(final String name) {
    return register(new DocumentBuilderImpl(new BasicDocument(name), session));
  }

  private DocumentBuilderImpl register(final DocumentBuilderImpl impl) {
    documentBuilders.add(impl);
    return impl;
  }

  @Override
  public TaskBuilderImpl task(final InputStream in) {
    TaskBuilderImpl impl = new TaskBuilderImpl(in, session);
    installDefaults(impl);
    return impl;
  }

  @Override
  public TaskBuilderImpl task(final Provider<? extends InputStream, IOException> source) {
    TaskBuilderImpl impl = new TaskBuilderImpl(source, session);
    installDefaults(impl);
    return impl;
  }

  @Override
  public <T extends ReaderSettings> T defaultControls(final Class<T> controlsType) {
    // Created on first use, so every later call returns settings from the same controls object.
    if (defaultControls == null) {
      defaultControls = new DefaultReaderControls();
    }
    return defaultControls.getSettings(controlsType);
  }

  @Override
  public LayerMappingBuilder<ReadConfigurer> defaultLayerMapping(DocumentLayer from) {
    if (from == null)
      throw new IllegalArgumentException("from must not be null");
    // Created once and kept; a second mapping for the same source layer replaces the first.
    if (defaultLayerMapping == null) {
      defaultLayerMapping = new HashMap<>(2);
    }
    return new LayerMappingBuilderImpl<>(this, from, defaultLayerMapping);
  }

  @Override
  public LayerMappingBuilder<ReadConfigurer> defaultLayerMapping(String fromName) {
    if (fromName == null)
      throw new IllegalArgumentException("from must not be null");
    return defaultLayerMapping(DocumentLayer.get(fromName));
  }

  @Override
  public TaskBuilder skip(int skip) {
    // A task without a source that only skips pages; defaults are installed first, as in the other
    // task factories.
    TaskBuilderImpl impl = new TaskBuilderImpl(session);
    installDefaults(impl);
    impl.skip(skip);
    return impl;
  }
}
