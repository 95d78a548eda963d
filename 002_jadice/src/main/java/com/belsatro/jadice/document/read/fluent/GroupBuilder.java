package com.belsatro.jadice.document.read.fluent;

import com.belsatro.util.base.Provider;

import java.io.IOException;
import java.io.InputStream;

/**
 * The append methods return the DocumentBuilder, which ends this group's chain. add returns this
 * group so further task builders can go into it, and appendGroup nests a group.
 */
public interface GroupBuilder {
  /**
   * Appends the given task builder to the group.
   */
  public DocumentBuilder append(TaskBuilder taskBuilder);

  /**
   * Appends the given source to the group.
   */
  public DocumentBuilder append(InputStream src);

  /**
   * Appends the given source provider to the group.
   */
  public DocumentBuilder append(Provider<? extends InputStream, IOException> src);

  /**
   * Returns a builder for a nested group.
   */
  public GroupBuilder appendGroup();

  /**
   * Adds the given task builder to this group and returns this group
   * builder.
   *
   * @param task
   *          the task builder
   * @return the group builder
   */
  public GroupBuilder add(TaskBuilder task);

}
