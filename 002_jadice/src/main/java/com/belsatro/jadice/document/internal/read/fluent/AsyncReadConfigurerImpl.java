/*
 * Runs the registered document builders as a task: asTask moves every pending builder into the
 * in-process list under this object's lock and wraps their step lists in a task whose call runs
 * doExecute and returns the documents. execute without an argument submits that task to an
 * executor obtained lazily from the default ThreadPoolTaskService, with a scope that only logs
 * failures; the other execute uses the caller's executor.
 */
package com.belsatro.jadice.document.internal.read.fluent;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.read.fluent.AsyncReadConfigurer;
import com.belsatro.util.concurrent.tasks.AbstractTask;
import com.belsatro.util.concurrent.tasks.Task;
import com.belsatro.util.concurrent.tasks.TaskExecutor;
import com.belsatro.util.concurrent.tasks.TaskScope;
import com.belsatro.util.concurrent.tasks.ThreadPoolTaskService;
import com.belsatro.util.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class AsyncReadConfigurerImpl extends AbstractReadConfigurerImpl implements AsyncReadConfigurer {

  /**
   * Ignores completion and logs failures at error level.
   */
  private final class Scope implements TaskScope<List<Document>> {

    @Override
    public void taskCompleted(final List<Document> result) {
    }

    public void taskFailed(final Task<List<Document>> task, final Throwable th) {
      LoggerFactory.getLogger(AsyncReadConfigurerImpl.class).error("Document loading failed.", th);
    }

  }

  /**
   * Volatile so that the double-checked locking in getExecutor publishes a fully created executor
   * to other threads.
   */
  private volatile TaskExecutor<List<Document>> executor;

  public AsyncReadConfigurerImpl() {
    super();
  }

  @Override
  public void execute() {
    Task<List<Document>> task = asTask();
    getExecutor().execute(task);
  }

  /**
   * Returns a scoped task executor for the {@link Document}s contained in this builder, creating it
   * lazily.
   */
  private TaskExecutor<List<Document>> getExecutor() {
    if (executor == null) {
      synchronized (this) {
        if (executor == null) {
          executor = ThreadPoolTaskService.getDefault().getExecutor(new Scope());
        }
      }
    }
    return executor;
  }

  @Override
  public Task<List<Document>> asTask() {
    final List<DocumentBuilderStepsList> list = new ArrayList<>(documentBuilders.size());
    // The lock keeps two concurrent asTask or execute calls from taking the same builder;
    // afterwards the pending list is empty.
    synchronized (this) {
      while (documentBuilders.size() > 0) {
        final DocumentBuilderImpl b = documentBuilders.remove(0);
        list.add(b.getDocumentBuilderSteps());
        documentsInProcess.add(b.getDocument());
      }
    }
    // The result is a copy of documentsInProcess, which is never cleared here, so it also holds
    // documents handed over by earlier asTask calls; each task gets a fresh owner object.
    return new AsyncReadTask(new Object(), list, new ArrayList<>(documentsInProcess));
  }

  private class AsyncReadTask extends AbstractTask<List<Document>> {

    private final List<DocumentBuilderStepsList> tasks;
    private final List<Document> documents;

    public AsyncReadTask(final Object owner, final List<DocumentBuilderStepsList> tasks, final List<Document> documents) {
      super(owner, "Read Document");
      this.tasks = tasks;
      this.documents = documents;
    }

    @Override
    public List<Document> call() throws Exception {
      doExecute(tasks);
      return documents;
    }
  }

  @Override
  public void execute(final TaskExecutor<List<Document>> taskExecutor) {
    // Checked before asTask, so a rejected call leaves the builders registered.
    if (taskExecutor == null) {
      throw new IllegalArgumentException("taskExecutor must not be null");
    }
    taskExecutor.execute(asTask());
  }
}
