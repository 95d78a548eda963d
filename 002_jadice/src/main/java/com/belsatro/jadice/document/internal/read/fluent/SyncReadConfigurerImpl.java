/*
 * Runs all pending document builders on the calling thread: execute moves them under the lock into
 * the in-process list, then passes their step lists to doExecute, which rethrows the first failure
 * after setting that document's state.
 */
package com.belsatro.jadice.document.internal.read.fluent;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.read.fluent.SyncReadConfigurer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SyncReadConfigurerImpl extends AbstractReadConfigurerImpl implements SyncReadConfigurer {

  public SyncReadConfigurerImpl() {
    super();
  }

  @Override
  public void execute() throws JadiceException, IOException {
    final List<DocumentBuilderStepsList> list = new ArrayList<>(documentBuilders.size());
    synchronized (this) {
      while (documentBuilders.size() > 0) {
        final DocumentBuilderImpl b = documentBuilders.remove(0);
        list.add(b.getDocumentBuilderSteps());
        documentsInProcess.add(b.getDocument());
      }
    }
    doExecute(list);
  }
}
