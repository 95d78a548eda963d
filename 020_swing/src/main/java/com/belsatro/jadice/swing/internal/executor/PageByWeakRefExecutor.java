/*
 * Moves a page view to the page carried by a PageByWeakRefInstruction. canExecute accepts the
 * instruction only when its page is non-null and the first PageView among the context objects
 * shows a document that contains that page. execute repeats the lookups without checks, so it
 * depends on canExecute having passed, then changes the current page index.
 */
package com.belsatro.jadice.swing.internal.executor;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.internal.instruction.Instruction;
import com.belsatro.jadice.document.internal.instruction.InstructionExecutor;
import com.belsatro.jadice.document.internal.instruction.PageByWeakRefInstruction;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.swing.action.ContextUtils;

import java.util.Collection;

public class PageByWeakRefExecutor implements InstructionExecutor {

  @Override
  public boolean pertainsTo(Class<? extends Instruction> type) {
    // Class identity rather than isAssignableFrom, so subclasses of the instruction type are not
    // claimed by this executor.
    return PageByWeakRefInstruction.class == type;
  }

  @Override
  public boolean canExecute(Instruction instruction, Collection<Object> contextObjects) {
    if (!(instruction instanceof PageByWeakRefInstruction))
      return false;

    final Page page = ((PageByWeakRefInstruction) instruction).getPage();

    // Without a page there is nothing to navigate to, so the instruction is rejected.
    if (page == null)
      return false;

    final PageView pageView = ContextUtils.findFirst(contextObjects, PageView.class);
    // getPageIndex returning -1 means the page is not in the shown document, so a page from
    // another document is rejected.
    return pageView != null && pageView.getDocument() != null && pageView.getDocument().getPageIndex(page) > -1;
  }

  @Override
  public void execute(Instruction instruction, Collection<Object> contextObjects) {
    Page page = ((PageByWeakRefInstruction) instruction).getPage();

    PageView pageView = ContextUtils.findFirst(contextObjects, PageView.class);

    final int newIndex = ((Document) pageView.getDocument()).getPageIndex(page);
    // Setting the index only when it differs avoids a needless page change when the view already
    // shows the target page.
    if (pageView.getCurrentPageIndex() != newIndex) {
      pageView.setCurrentPageIndex(newIndex);
    }
  }
}
