package com.belsatro.jadice.document.read.fluent;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.read.ReaderSettings;
import com.belsatro.util.base.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Root of the fluent read API. newDocument and into return builders for target documents, and task
 * and skip create TaskBuilders to append to them. add takes reusable ReadConfigurations.
 * defaultLayerMapping returns a LayerMappingBuilder typed to ReadConfigurer, so after the target
 * layer is chosen the chain continues on this configurer.
 */
public interface ReadConfigurer {
  /**
   * Adds inner {@link ReadConfiguration}s. This allows to reuse already
   * defined configurations.
   */
  public ReadConfigurer add(ReadConfiguration... configurations);

  /**
   * Returns the default reader settings of the given type.
   * 
   * @return the default settings
   */
  public <T extends ReaderSettings> T defaultControls(Class<T> clazz);

  /**
   * Defines a default layer mapping for the source layer with the given name.
   */
  public LayerMappingBuilder<ReadConfigurer> defaultLayerMapping(String sourceName);

  /**
   * Defines a default layer mapping for the given source layer.
   */
  public LayerMappingBuilder<ReadConfigurer> defaultLayerMapping(DocumentLayer source);

  /**
   * Returns a document builder for a new document.
   */
  public DocumentBuilder newDocument();

  /**
   * Returns a document builder for a new document.
   * 
   * @param reader
   *          the string passed on to the configurer
   */
  public DocumentBuilder newDocument(String reader);

  /**
   * Returns a document builder reading into the given existing document.
   */
  public DocumentBuilder into(Document doc);

  /**
   * Returns a {@link TaskBuilder} for the given source.
   */
  public TaskBuilder task(InputStream src);

  /**
   * Returns a {@link TaskBuilder} for the given source provider.
   */
  public TaskBuilder task(Provider<? extends InputStream, IOException> src);

  /**
   * Returns a {@link TaskBuilder} that skips the given number of pages.
   */
  public TaskBuilder skip(int src);

  /**
   * Returns the first document of this read configuration.
   */
  public Document getFirstDocument();

  /**
   * Returns a list of the registered documents of this read configuration.
   */
  public List<Document> getRegisteredDocuments();

}
