package com.belsatro.jadice.document.read.fluent;

import com.belsatro.jadice.document.Document;
import com.belsatro.util.base.Provider;

import java.io.IOException;
import java.io.InputStream;

/**
 * Chaining builder for one target document. Methods returning DocumentBuilder let calls chain.
 * appendGroup switches to a GroupBuilder, whose append methods hand back a DocumentBuilder to
 * continue on the document.
 */
public interface DocumentBuilder {
  /**
   * Appends the given source to the document.
   * 
   * @param src
   *          the source to register
   * @return the affected builder
   */
  public DocumentBuilder append(InputStream src);

  /**
   * Appends the given source provider to the document.
   * 
   * @param src
   *          the source provider to register
   * @return the affected builder
   */
  public DocumentBuilder append(Provider<? extends InputStream, IOException> src);

  /**
   * Appends the given task builder to the document.
   * 
   * @param taskBuilder
   *          the task builder to register
   * @return the affected builder
   */
  public DocumentBuilder append(TaskBuilder taskBuilder);

  /**
   * Returns a group builder that allows to group sources.
   * 
   * @return a group builder
   */
  public GroupBuilder appendGroup();

  /**
   * Returns the document built by this builder.
   */
  public Document getDocument();

  /**
   * Sets the property with the given key to the given value.
   * 
   * @param key
   * @param value
   * @return the affected document builder
   */
  public DocumentBuilder property(String key, Object value);
}
