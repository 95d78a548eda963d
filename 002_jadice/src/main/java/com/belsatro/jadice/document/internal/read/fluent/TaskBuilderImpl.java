/*
 * Collects the sources and page skips of a read task in one ordered list. The settings for
 * controls, format, layer mapping and properties are held separately and are not tied to any one
 * source. build() walks the list and turns each entry into a part. Each document part copies the
 * settings the builder holds at that moment, so calls to with(), using() or property() made after
 * add() still apply if they come before build(). A ReadTask is then created from each document
 * part.
 */
package com.belsatro.jadice.document.internal.read.fluent;

import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.FormatRegistry;
import com.belsatro.jadice.document.internal.read.ReadSession;
import com.belsatro.jadice.document.internal.read.ReadTask;
import com.belsatro.jadice.document.read.ReaderControls;
import com.belsatro.jadice.document.read.fluent.LayerMappingBuilder;
import com.belsatro.jadice.document.read.fluent.TaskBuilder;
import com.belsatro.util.base.Provider;
import com.belsatro.util.base.SimpleProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records the sources and skips of a task in order; {@link #build()} turns them into parts that
 * carry the controls, format, layer mapping and properties set at that time.
 */
public class TaskBuilderImpl implements TaskBuilder {

  /**
   * One part of a built task: reading a source, or skipping pages.
   */
  public interface TaskPart {
  }

  /**
   * Reads one source.
   */
  public static final class DocumentTaskPart implements TaskPart {
    private final Provider<? extends InputStream, IOException> source;
    private final ReadSession session;
    private final ReaderControls controls;
    private final Format format;
    private final Map<DocumentLayer, DocumentLayer> layerMapping;
    private final Map<String, Object> properties;

    /**
     * The copies taken here cut the part off from the builder, so changing the builder after
     * build() leaves parts already built unchanged. Controls are copied by their own snapshot; a
     * null controls or layer mapping stays null.
     */
    DocumentTaskPart(final Provider<? extends InputStream, IOException> source, final TaskBuilderImpl builder) {
      this.source = source;
      this.session = builder.session;
      this.controls = builder.controls != null ? builder.controls.createSnapshot() : null;
      this.format = builder.format;
      this.layerMapping = builder.layerMapping != null ? new HashMap<>(builder.layerMapping) : null;
      this.properties = new HashMap<>(builder.properties);
    }

    /**
     * The properties are copied again for each task, so every ReadTask made from this part gets
     * its own map. The source provider, however, is shared by all of them.
     */
    public ReadTask createReadTask() {
      final ReadTask task = new ReadTask(session);
      task.setSourceStream(source);
      task.setControls(controls);
      task.setFormat(format);
      task.setLayerMapping(layerMapping);
      task.setProperties(new HashMap<>(properties));
      return task;
    }
  }

  /**
   * Skips pages of the target document.
   */
  public static final class SkipTaskPart implements TaskPart {
    private final int count;

    SkipTaskPart(final int count) {
      this.count = count;
    }

    public int getPageCountToBeSkipped() {
      return count;
    }
  }

  /**
   * Passed unchanged to every document part and, through it, to each ReadTask.
   */
  private final ReadSession session;

  /** Sources (providers) and skips (Integers) in the order they were given. */
  private final List<Object> entries = new ArrayList<>(2);
  private ReaderControls controls;
  private Format format;
  private Map<DocumentLayer, DocumentLayer> layerMapping;
  private final Map<String, Object> properties = new HashMap<>();

  public TaskBuilderImpl(final ReadSession session) {
    this.session = session;
  }

  public TaskBuilderImpl(final InputStream source, final ReadSession session) {
    this(session);
    add(source);
  }

  public TaskBuilderImpl(final Provider<? extends InputStream, IOException> source, final ReadSession session) {
    this(session);
    add(source);
  }

  /**
   * Entries become parts in their own order. For example, add(a).skip(2).add(b) yields
   * [document(a), skip(2), document(b)]. Both document parts carry the settings the builder holds
   * when build() runs.
   */
  public TaskPart[] build() {
    final TaskPart[] parts = new TaskPart[entries.size()];
    for (int i = 0; i < parts.length; i++) {
      final Object entry = entries.get(i);
      // Integers come only from skip(), and add() stores only non-null providers, so every other
      // entry can be cast to a provider.
      parts[i] = entry instanceof Integer ? new SkipTaskPart((Integer) entry) : new DocumentTaskPart(
          (Provider<? extends InputStream, IOException>) entry, this);
    }
    return parts;
  }

  /**
   * Replaces the layer mapping by a copy of the given one.
   */
  public void setLayerMapping(final Map<DocumentLayer, DocumentLayer> mapping) {
    // Copying keeps later changes to the caller's map out of the builder; a null mapping makes the
    // HashMap constructor throw a NullPointerException.
    this.layerMapping = new HashMap<>(mapping);
  }

  @Override
  public TaskBuilder add(final InputStream src) {
    // Wrapping the stream lets stream and provider sources be stored and built alike.
    return add(new SimpleProvider<InputStream, IOException>(src));
  }

  @Override
  public TaskBuilder add(final Provider<? extends InputStream, IOException> src) {
    // Rejecting null here ensures build() never meets a null entry.
    if (src == null)
      throw new IllegalArgumentException("src must not be null");
    entries.add(src);
    return this;
  }

  @Override
  public TaskBuilder with(final ReaderControls controls) {
    this.controls = controls;
    return this;
  }

  @Override
  public TaskBuilder using(final Format format) {
    this.format = format;
    return this;
  }

  /**
   * Uses the registered format of the class, or a new instance of it.
   */
  @Override
  public TaskBuilder using(final Class<? extends Format> formatClass) {
    // The class must match exactly, so a registered subclass of formatClass is not picked.
    for (final Format f : FormatRegistry.getFormatInformation()) {
      if (f.getClass() == formatClass)
        return using(f);
    }
    try {
      // Needs an accessible no-argument constructor; any reflective failure is rethrown as an
      // IllegalArgumentException.
      return using(formatClass.getDeclaredConstructor().newInstance());
    } catch (final ReflectiveOperationException e) {
      throw new IllegalArgumentException("Can't create the format " + formatClass, e);
    }
  }

  @Override
  public LayerMappingBuilder<TaskBuilder> map(final DocumentLayer sourceLayer) {
    if (sourceLayer == null)
      throw new IllegalArgumentException("sourceLayer must not be null");
    // The map is created only on first use. LayerMappingBuilderImpl is given this map itself, not
    // a copy.
    if (layerMapping == null)
      layerMapping = new HashMap<>(2);
    return new LayerMappingBuilderImpl<TaskBuilder>(this, sourceLayer, layerMapping);
  }

  @Override
  public LayerMappingBuilder<TaskBuilder> mapDefaultLayer() {
    return map(DocumentLayer.DEFAULT);
  }

  @Override
  public LayerMappingBuilder<TaskBuilder> mapBackgroundLayer() {
    return map(DocumentLayer.BACKGROUND);
  }

  @Override
  public LayerMappingBuilder<TaskBuilder> mapAnnotationsLayer() {
    return map(DocumentLayer.ANNOTATIONS);
  }

  @Override
  public LayerMappingBuilder<TaskBuilder> mapFormLayer() {
    return map(DocumentLayer.FORM);
  }

  @Override
  public LayerMappingBuilder<TaskBuilder> map(final String name) {
    // The layer is looked up by name through DocumentLayer.get.
    return map(DocumentLayer.get(name));
  }

  @Override
  public TaskBuilder skip(final int count) {
    // Autoboxed to an Integer, which is how build() tells skips apart from sources.
    entries.add(count);
    return this;
  }

  @Override
  public TaskBuilder property(final String key, final Object value) {
    // A later call with the same key replaces the earlier value, and every document part built
    // afterwards gets it.
    properties.put(key, value);
    return this;
  }
}
