/*
 * Gathers the entries of one page group: add builds a task builder's parts at once and stores
 * them, and the AppendGroupDocumentBuilderStep holding this object reads them when the document's
 * steps run. The append and appendGroup methods do not add to this group; they forward to the
 * owning document builder, which adds a new step after this group's step.
 */
package com.belsatro.jadice.document.internal.read.fluent;

import com.belsatro.jadice.document.read.fluent.DocumentBuilder;
import com.belsatro.jadice.document.read.fluent.GroupBuilder;
import com.belsatro.jadice.document.read.fluent.TaskBuilder;
import com.belsatro.util.base.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GroupBuilderImpl implements GroupBuilder {

  private final DocumentBuilderImpl documentBuilder;

  /**
   * One built part array per add call, in call order; each entry starts at the group's start
   * index.
   */
  private final List<TaskBuilderImpl.TaskPart[]> entries;

  public GroupBuilderImpl(final DocumentBuilderImpl documentBuilder) {
    this.documentBuilder = documentBuilder;
    this.entries = new ArrayList<>(2);
  }

  @Override
  public DocumentBuilder append(final TaskBuilder task) {
    return documentBuilder.append(task);
  }

  @Override
  public DocumentBuilder append(final Provider<? extends InputStream, IOException> source) {
    return documentBuilder.append(source);
  }

  @Override
  public DocumentBuilder append(final InputStream source) {
    return documentBuilder.append(source);
  }

  @Override
  public GroupBuilder appendGroup() {
    return documentBuilder.appendGroup();
  }

  protected List<TaskBuilderImpl.TaskPart[]> getEntries() {
    return entries;
  }

  /*
   * (non-Javadoc)
   * @see com.belsatro.jadice.document.read.fluent.GroupBuilder#add(com.belsatro.jadice.document.read.fluent.TaskBuilder)
   */
  @Override
  public GroupBuilderImpl add(final TaskBuilder task) {
    if (task instanceof TaskBuilderImpl) {
      // Built at add time, whereas a plain append builds its parts only when its step runs.
      entries.add(((TaskBuilderImpl) task).build());
    } else {
      throw new IllegalArgumentException("TaskBuilder is not intended to be subclassed");
    }
    return this;
  }

}
