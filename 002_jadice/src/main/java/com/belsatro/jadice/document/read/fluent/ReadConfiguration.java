/*
 * Lets a subclass describe a read setup in doConfigure through protected helpers, each forwarding
 * to the ReadConfigurer passed to configure. That configurer is held only while configure runs, so
 * the helpers work only from within doConfigure; called at any other time they throw a
 * NullPointerException.
 */
package com.belsatro.jadice.document.read.fluent;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.read.ReaderSettings;
import com.belsatro.util.base.Provider;

import java.io.IOException;
import java.io.InputStream;

public abstract class ReadConfiguration {
  private ReadConfigurer readConfigurer;

  protected abstract void doConfigure();

  /**
   * Runs {@link #doConfigure()} against the given configurer; nested calls are rejected.
   */
  public final synchronized void configure(ReadConfigurer readConfigurer) {
    // A set field means this instance is already inside configure, for example when its own
    // doConfigure adds this same configuration again. Because the method is synchronized, other
    // threads wait, so only such a nested call on the same thread fails here.
    if(this.readConfigurer != null) {
      throw new IllegalStateException("Re-entry is not allowed."); //$NON-NLS-1$
    }

    this.readConfigurer = readConfigurer;
    try {
      this.doConfigure();

    } finally {
      // Cleared even when doConfigure throws, so the instance can be configured again later.
      this.readConfigurer = null;
    }
  }

  protected final DocumentBuilder into(Document document) {
    return readConfigurer.into(document);
  }

  protected final DocumentBuilder newDocument() {
    return readConfigurer.newDocument();
  }

  protected final DocumentBuilder newDocument(String reader) {
    return readConfigurer.newDocument(reader);
  }

  protected TaskBuilder skip(int src) {
    return readConfigurer.skip(src);
  }

  protected TaskBuilder task(InputStream src) {
    return readConfigurer.task(src);
  }

  protected TaskBuilder task(Provider<? extends InputStream, IOException> src) {
    return readConfigurer.task(src);
  }

  protected void add(ReadConfiguration... configurations) {
    readConfigurer.add(configurations);
  }

  protected <T extends ReaderSettings> T defaultControls(Class<T> clazz) {
    return readConfigurer.defaultControls(clazz);
  }

  protected LayerMappingBuilder<ReadConfigurer> defaultLayerMapping(DocumentLayer source) {
    return readConfigurer.defaultLayerMapping(source);
  }

  protected LayerMappingBuilder<ReadConfigurer> defaultLayerMapping(String sourceName) {
    return readConfigurer.defaultLayerMapping(sourceName);
  }

}
