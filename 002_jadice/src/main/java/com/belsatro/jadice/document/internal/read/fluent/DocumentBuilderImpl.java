/*
 * Collects, for one document, an ordered list of steps that insert pages read from input streams.
 * Each append adds one step that runs a task's parts in sequence, while appendGroup adds one step
 * whose entries all start at the same page index. Steps run only when a read configurer passes the
 * list to doExecute; each step receives the index left by the previous one, or -1 for the first,
 * and returns where the next should continue. property writes into the document at once, not at
 * execution.
 */
package com.belsatro.jadice.document.internal.read.fluent;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.read.ReadSession;
import com.belsatro.jadice.document.internal.read.ReadTask;
import com.belsatro.jadice.document.read.fluent.DocumentBuilder;
import com.belsatro.jadice.document.read.fluent.TaskBuilder;
import com.belsatro.util.base.Provider;

import java.io.IOException;
import java.io.InputStream;

public class DocumentBuilderImpl implements DocumentBuilder {
  
  /**
   * currentPage is -1 for the first step, meaning after the document's last page; the return value
   * is the next step's start index.
   */
  public static abstract class DocumentBuilderStep {
    public abstract int execute(int currentPage) throws JadiceException, IOException;
  }
  
  private final class AppendDocumentBuilderStep extends DocumentBuilderStep {
    private final TaskBuilderImpl impl;
    
    public AppendDocumentBuilderStep(final TaskBuilderImpl impl) {
      this.impl = impl;
    }
    
    @Override
    public int execute(int currentPage) throws JadiceException, IOException {
      // Parts are built when the step runs, not when it is appended.
      TaskBuilderImpl.TaskPart[] parts = impl.build();
      
      // With 5 existing pages and currentPage -1, reading starts at index 5.
      int index = ( currentPage == -1 ) ? doc.getPageCount() : currentPage;
      
      for (final TaskBuilderImpl.TaskPart part : parts) {
        if (part instanceof TaskBuilderImpl.DocumentTaskPart) {
          final ReadTask task = ((TaskBuilderImpl.DocumentTaskPart) part).createReadTask();
          task.setTargetDocument(doc);
          task.setTargetIndex(index);
          task.execute();
          
          // After a read the index jumps to the document's new end; skip parts only advance it,
          // e.g. 5 plus a skip of 2 makes the next read target index 7.
          index = doc.getPageCount();
        } else {
          index += ((TaskBuilderImpl.SkipTaskPart) part).getPageCountToBeSkipped();
        }
      }
      return index;
    }
  }
  
  private final class AppendGroupDocumentBuilderStep extends DocumentBuilderStep {
    private final GroupBuilderImpl impl;
    
    public AppendGroupDocumentBuilderStep(final GroupBuilderImpl impl) {
      this.impl = impl;
    }
    
    @Override
    public int execute(int currentPage) throws JadiceException, IOException {
      // Every entry starts at the same index and the largest end index is returned: from 5, an
      // entry reading 3 pages ends at 8 and an entry skipping 4 ends at 9, so 9 is returned.
      int index = ( currentPage == -1 ) ? doc.getPageCount() : currentPage;
      
      int max = index;
      
      for (final TaskBuilderImpl.TaskPart[] parts : impl.getEntries()) {
        int tmpIndex = index;
        
        for (final TaskBuilderImpl.TaskPart part : parts) {
          if (part instanceof TaskBuilderImpl.DocumentTaskPart) {
            final ReadTask task = ((TaskBuilderImpl.DocumentTaskPart) part).createReadTask();
            
            task.setTargetDocument(doc);
            task.setTargetIndex(tmpIndex);
            task.execute();
            
            // The page count includes pages inserted by earlier entries of this group.
            tmpIndex = doc.getPageCount();
          } else {
            tmpIndex += ((TaskBuilderImpl.SkipTaskPart) part).getPageCountToBeSkipped();
          }
        }
        max = Math.max(tmpIndex, max);
      }
      
      return max;
    }
  }
  
  private final Document doc;
  private final DocumentBuilderStepsList steps;
  private final ReadSession session;
  
  public DocumentBuilderImpl(final Document doc, final ReadSession session) {
    this.doc = doc;
    this.session = session;
    this.steps = new DocumentBuilderStepsList(doc);
  }
  
  /*
   * (non-Javadoc)
   * @see com.belsatro.jadice.document.read.fluent.DocumentBuilder#append(com.belsatro.jadice.document.read.fluent.TaskBuilder)
   */
  @Override
  public DocumentBuilder append(final TaskBuilder task) {
    // Only TaskBuilderImpl is accepted because the step needs its build method.
    if (task instanceof TaskBuilderImpl) {
      steps.add(new AppendDocumentBuilderStep((TaskBuilderImpl) task));
    } else {
      throw new IllegalArgumentException("TaskBuilder is not intended to be subclassed");
    }
    return this;
  }
  
  /*
   * (non-Javadoc)
   * @see com.belsatro.jadice.document.read.fluent.DocumentBuilder#append(java.io.InputStream)
   */
  @Override
  public DocumentBuilder append(final InputStream source) {
    // Task builders created here do not receive the configurer's default controls or layer
    // mapping.
    return append(new TaskBuilderImpl(source, session));
  }
  
  /*
   * (non-Javadoc)
   * @see com.belsatro.jadice.document.read.fluent.DocumentBuilder#append(com.belsatro.util.base.Provider)
   */
  @Override
  public DocumentBuilder append(final Provider<? extends InputStream, IOException> source) {
    return append(new TaskBuilderImpl(source, session));
  }
  
  /*
   * (non-Javadoc)
   * @see com.belsatro.jadice.document.read.fluent.DocumentBuilder#appendGroup()
   */
  @Override
  public GroupBuilderImpl appendGroup() {
    // The step holds the same group object, so entries added after this call are read when the
    // step runs.
    GroupBuilderImpl group = new GroupBuilderImpl(this);
    steps.add(new AppendGroupDocumentBuilderStep(group));
    return group;
  }
  
  @Override
  public Document getDocument() {
    return doc;
  }
  
  protected DocumentBuilderStepsList getDocumentBuilderSteps() {
    return steps;
  }
  
  /*
   * (non-Javadoc)
   * @see com.belsatro.jadice.document.read.fluent.DocumentBuilder#property(java.lang.String, java.lang.Object)
   */
  @Override
  public DocumentBuilder property(final String key, final Object value) {
    doc.getProperties().put(key, value);
    return this;
  }
}
