/*
 * Finds the page whose default-layer segment has the given read ID, stream index and stream page
 * index, then shows that page's document in the context's page view and selects the page. The
 * search starts at a Document from the context if one is there, otherwise at a Folder, which is
 * searched recursively. Each search holds the read lock of the list it iterates until it returns.
 * If nothing matches, a warning is logged and the view is left unchanged.
 */
package com.belsatro.jadice.swing.internal.executor;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.Folder;
import com.belsatro.jadice.document.Item;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.SourceID;
import com.belsatro.jadice.document.internal.PageAddress;
import com.belsatro.jadice.document.internal.instruction.Instruction;
import com.belsatro.jadice.document.internal.instruction.InstructionExecutor;
import com.belsatro.jadice.document.internal.instruction.PageByStreamIDInstruction;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.base.Objects;
import ca.odell.glazedlists.EventList;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.action.ContextUtils;

import java.util.Collection;
import java.util.Iterator;

public class PageByStreamIDExecutor implements InstructionExecutor {

  public PageByStreamIDExecutor() {
    super();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.belsatro.jadice.document.internal.instruction.InstructionExecutor#pertainsTo
   * (java.lang.Class)
   */
  @Override
  public boolean pertainsTo(Class<? extends Instruction> instructionClass) {
    return PageByStreamIDInstruction.class == instructionClass;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.belsatro.jadice.document.internal.instruction.InstructionExecutor#canExecute
   * (com.belsatro.jadice.document.internal.instruction.Instruction,
   * java.util.Collection)
   */
  @Override
  public boolean canExecute(Instruction instruction, Collection<Object> context) {
    // Refuses a foreign instruction type, a missing source ID, a missing PageView, or a context
    // with neither a Document nor a Folder to search.
    if (!(instruction instanceof PageByStreamIDInstruction)) {
      return false;
    }

    PageByStreamIDInstruction instr = (PageByStreamIDInstruction) instruction;

    if (instr.getSourceID() == null) {
      return false;
    }

    PageView pageView = ContextUtils.findFirst(context, PageView.class);

    if (pageView == null) {
      return false;
    }

    // The Document is checked before the Folder, which matches the precedence used in execute.
    Document doc = ContextUtils.findFirst(context, Document.class);
    if (doc != null) {
      return true;
    }

    Folder folder = ContextUtils.findFirst(context, Folder.class);

    if (folder != null) {
      return true;
    }

    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.belsatro.jadice.document.internal.instruction.InstructionExecutor#execute
   * (com.belsatro.jadice.document.internal.instruction.Instruction,
   * java.util.Collection)
   */
  @Override
  public void execute(Instruction instruction, Collection<Object> context) {
    PageByStreamIDInstruction instr = (PageByStreamIDInstruction) instruction;

    PageAddress pageAddress = null;
    SourceID id = instr.getSourceID();

    Document document = ContextUtils.findFirst(context, Document.class);
    if (null != document) {
      pageAddress = findPage(id, document);

    } else {
      // This is reached only when the context has no Document, and canExecute has then required a
      // Folder.
      Folder folder = ContextUtils.findFirst(context, Folder.class);

      pageAddress = findPage(id, folder);
    }

    if (null != pageAddress) {
      PageView pageView = ContextUtils.findFirst(context, PageView.class);
      // The document is set before the index, so the index is applied to the document that holds
      // the match.
      pageView.setDocument(pageAddress.document);
      pageView.setCurrentPageIndex(pageAddress.pageIndex);
    } else {
      destinationNotFound(id);
    }
  }

  /**
   * Only three parts of the SourceID are compared. A page without a segment on the default layer
   * never matches.
   */
  private boolean matchPage(SourceID id, final Page page) {
    final PageSegment ps = page.getPageSegment(DocumentLayer.DEFAULT);
    if (null != ps) {
      final SourceID sourceID = ps.getSource().getSourceID();

      return Objects.equals(id.getReadID(), sourceID.getReadID()) && Objects.equals(id.getStreamIndex(), sourceID.getStreamIndex())
          && Objects.equals(id.getStreamPageIndex(), sourceID.getStreamPageIndex());
    }
    return false;
  }

  private void destinationNotFound(SourceID id) {
    LoggerFactory.getLogger(getClass()).warn("Page segment with ID " + id + " could not be found");
  }

  /**
   * Documents at this level are searched before any sub-folder, so a match in a direct document
   * wins over one that is nested deeper. The folder's read lock stays held while the sub-folders
   * are searched, so nested locks are taken while outer ones are still held.
   */
  private PageAddress findPage(SourceID id, Folder folder) {
    final EventList<Item> content = folder.getContent();
    content.getReadWriteLock().readLock().lock();
    try {
      // Documents on this level first, then the sub-folders
      for (final Iterator<Item> it = content.iterator(); it.hasNext();) {
        final Item item = it.next();
        if (item instanceof Document) {
          final PageAddress id2 = findPage(id, (Document) item);
          if (null != id2) {
            return id2;
          }
        }
      }

      for (final Iterator<Item> it = content.iterator(); it.hasNext();) {
        final Item item = it.next();
        if (item instanceof Folder) {
          final PageAddress id2 = findPage(id, (Folder) item);
          if (null != id2) {
            return id2;
          }
        }
      }

      return null;

    } finally {
      // The finally block releases the lock on every path, including the early returns inside the
      // loops.
      content.getReadWriteLock().readLock().unlock();
    }
  }

  /**
   * Returns the first matching page in list order, together with its index from getPageIndex, or
   * null when no page matches.
   */
  private PageAddress findPage(SourceID id, final Document document) {
    EventList<Page> pages = document.getPages();
    // lock the document, so that it stays stable for this search
    pages.getReadWriteLock().readLock().lock();
    try {
      for (final Iterator<Page> it = pages.iterator(); it.hasNext();) {
        final Page page = it.next();
        if (matchPage(id, page)) {
          return new PageAddress(document, page, document.getPageIndex(page));
        }
      }
      return null;
    } finally {
      pages.getReadWriteLock().readLock().unlock();
    }
  }
}
