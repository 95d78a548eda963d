package com.belsatro.jadice.document.read.fluent;

import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.read.ReaderControls;
import com.belsatro.util.base.Provider;

import java.io.IOException;
import java.io.InputStream;

/**
 * Configures one read task. Every method except the map methods returns a TaskBuilder, so sources,
 * controls, format (by instance or class), skipped page count and properties can be chained. The
 * map methods return a LayerMappingBuilder typed to TaskBuilder, so choosing the target continues
 * this chain, for example mapAnnotationsLayer().toDefaultLayer().skip(1).
 */
public interface TaskBuilder {

  /**
   * Adds the given source to the task.
   * 
   * @param src
   *          the source to register
   * @return the task builder
   */
  public TaskBuilder add(InputStream src);

  /**
   * Adds the given source provider to the task.
   * 
   * @param src
   *          the source provider to register
   * @return the task builder
   */
  public TaskBuilder add(Provider<? extends InputStream, IOException> src);

  /**
   * Sets the reader controls of the task.
   * 
   * @return the task builder
   */
  public TaskBuilder with(ReaderControls controls);

  /**
   * Sets a format for the task.
   * 
   * @param format
   *          the format to use for this task builder
   * @return the task builder
   */
  public TaskBuilder using(Format format);

  /**
   * Sets a format for the task by its class.
   * 
   * @param format
   *          the format class to use for this task builder
   * @return the task builder
   */
  public TaskBuilder using(Class<? extends Format> format);

  /**
   * Maps the given source layer.
   */
  public LayerMappingBuilder<TaskBuilder> map(DocumentLayer sourceLayer);

  /**
   * Maps the default layer.
   */
  public LayerMappingBuilder<TaskBuilder> mapDefaultLayer();

  /**
   * Maps the background layer.
   */
  public LayerMappingBuilder<TaskBuilder> mapBackgroundLayer();

  /**
   * Maps the annotations layer.
   */
  public LayerMappingBuilder<TaskBuilder> mapAnnotationsLayer();

  /**
   * Maps the form layer.
   */
  public LayerMappingBuilder<TaskBuilder> mapFormLayer();

  /**
   * Maps the layer of the given name.
   */
  public LayerMappingBuilder<TaskBuilder> map(String name);

  /**
   * Skips the given count of pages.
   * 
   * @param src
   * @return the task builder
   */
  public TaskBuilder skip(int src);

  /**
   * Sets a property for the task.
   * 
   * @param key
   *          the property key
   * @param value
   *          the value of this property
   * @return the task builder
   */
  public TaskBuilder property(String key, Object value);
}
