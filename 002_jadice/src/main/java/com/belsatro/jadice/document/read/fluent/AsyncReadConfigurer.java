package com.belsatro.jadice.document.read.fluent;

import com.belsatro.jadice.document.Document;
import com.belsatro.util.concurrent.tasks.Task;
import com.belsatro.util.concurrent.tasks.TaskExecutor;

import java.util.List;

/**
 * This is a {@link ReadConfigurer} that will be used to execute the
 * read configuration asynchronously.
 * 
 * @see Read#asynchronously()
 */
public interface AsyncReadConfigurer extends ReadConfigurer {
  /**
   * Returns a task that will read the configured documents.
   */
  public Task<List<Document>> asTask();

  /**
   * Executes this configurer asynchronously using the given executor.
   * 
   * @param handler
   *          the executor handling the read task
   * @see #asTask()
   */
  public void execute(TaskExecutor<List<Document>> handler);

  /**
   * Executes this configurer asynchronously and returns immediately.
   * For ways to be notified upon completion of the configuration task
   * see {@link #asTask()} and {@link #execute(TaskExecutor)}.
   */
  public void execute();
}
