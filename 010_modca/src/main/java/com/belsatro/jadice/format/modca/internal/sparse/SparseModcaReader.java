/*
 * Builds a sparse index of a MO:DCA stream in one sequential pass and serves pages lazily from
 * that index. read walks the structured fields with a stack of open documents and named page
 * groups, so each page inherits the nearest enclosing document, page group, resource group and
 * medium map offsets. Pages are skipped as whole subtrees and recorded with their containment
 * links while the document's page count grows. open reuses a finished index without rescanning.
 */
package com.belsatro.jadice.format.modca.internal.sparse;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.internal.sparse.SparseDocumentContentProvider;
import com.belsatro.jadice.document.internal.sparse.WritableSparseDocument;
import com.belsatro.jadice.document.internal.sparse.index.GenericIndex;
import com.belsatro.jadice.document.internal.sparse.index.WritableGenericIndex;
import com.belsatro.jadice.document.internal.sparse.reader.SparseReader;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.io.SubfileSeekableInputStream;
import com.belsatro.jadice.document.read.ReaderParameters;
import com.belsatro.jadice.format.modca.MODCAReaderSettings;
import com.belsatro.jadice.format.modca.internal.ModcaNodeSpecifier;
import com.belsatro.jadice.format.modca.internal.ModcaPageSegment;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.util.concurrent.tasks.Task;
import com.belsatro.util.concurrent.tasks.ThreadPoolTaskService;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Dimension;
import java.awt.geom.Dimension2D;
import java.io.EOFException;
import java.io.IOException;
import java.util.ListIterator;
import java.util.Stack;
import java.util.concurrent.Future;

public final class SparseModcaReader implements SparseReader<ModcaIndex, WritableModcaIndex> {

  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(SparseModcaReader.class);

  private final boolean isAFP = false;

  public SparseModcaReader() {
    super();
  }

  /**
   * Per-container scan state kept on the stack: the begin code and its matching end code, the
   * container's ID and start offset, the enclosing offsets last seen inside it (-1 if none), pages
   * counted since its medium map invocation, and the next child sequence number.
   */
  private static class ContainerContext {
    final int endCode;
    int startCode;
    public long startOffset;
    public int id = 0;
    public long currentDocumentOffset = -1;
    public long currentPageGroupOffset = -1;
    public long currentResourceGroupOffset = -1;
    public long currentMediaMapOffset = -1;
    public int immPageIndex = -1;
    public long preamblePosition;
    int childSequenceNumber;

    public ContainerContext(ModcaStruct struct) {
      startCode = struct.getCode();
      endCode = struct.getCorrespondingEndCode();
    }

    /**
     * Root context: endCode -1, so no field closes it, and ID 0, so top-level children are linked
     * to container 0.
     */
    public ContainerContext() {
      this.endCode = -1;
      this.startOffset = 0;
      this.preamblePosition = -1;
    }

    public ContainerContext(ModcaStruct struct, long startOffset, int id, long preamblePosition) {
      this(struct);
      this.startOffset = startOffset;
      this.id = id;
      this.preamblePosition = preamblePosition;
    }

  }

  /**
   * Turns an index entry into a page on demand. It reads through its own substream with a 4 KB
   * read-ahead, separate from the one read scans.
   */
  private static class ModcaContentProvider implements SparseDocumentContentProvider {

    private final ModcaIndex index;
    private final WritableSparseDocument document;
    private final SeekableInputStream stream;
    private final ReaderParameters readerParameters;
    private final MODCAReaderSettings modcaReaderSettings;

    public ModcaContentProvider(WritableSparseDocument document, ModcaIndex index, SeekableInputStream stream, ReaderParameters rp) {
      super();
      this.document = document;
      this.index = index;

      this.readerParameters = rp;
      SubfileSeekableInputStream substream = new SubfileSeekableInputStream(stream, 0, Long.MAX_VALUE);
      substream.setReadAhead(4096);

      this.stream = substream;

      modcaReaderSettings = rp.getControls().getSettings(MODCAReaderSettings.class);

    }

    public Dimension2D getTentativePageSize(int pageIndex) {
      return new Dimension(100, 100);
    }

    /**
     * Runs on the default thread pool. The Future completes with the document's existing page,
     * which now carries a MO:DCA segment built from the index entry.
     */
    public Future<Page> initializePage(final int pageIndex) {
      return ThreadPoolTaskService.getDefault().getExecutor().execute(new Task<Page>() {

        @Override
        public Page call() throws Exception {
          PageInfo pageInfo = index.getPageInfo(pageIndex);

          final ModcaNodeSpecifier pageSegmentSpecifier = new ModcaNodeSpecifier(stream, pageInfo.getStartOffset(), MODCAConstants.BPG, 500);
          // The resource group, document and medium map specifiers are built only when the page
          // recorded such an offset. Otherwise null is passed.
          final ModcaNodeSpecifier resourceGroupSpecifier = pageInfo.getResourceGroupOffset() >= 0 ? new ModcaNodeSpecifier(stream, pageInfo.getResourceGroupOffset(),
              MODCAConstants.BRG, 500) : null;
          final ModcaNodeSpecifier documentSpecifier = pageInfo.getDocumentOffset() >= 0 ? new ModcaNodeSpecifier(stream, pageInfo.getDocumentOffset(), MODCAConstants.BDT, 500) : null;
          final ModcaNodeSpecifier mediaMapSpecifier = pageInfo.getMediaMapOffset() >= 0 ? new ModcaNodeSpecifier(stream, pageInfo.getMediaMapOffset(), MODCAConstants.IMM, 500) : null;

          final ModcaPageSegment modcaPageSegment = new ModcaPageSegment(readerParameters, pageIndex, null, resourceGroupSpecifier, documentSpecifier, mediaMapSpecifier,
              pageSegmentSpecifier, pageInfo.getImmPageIndex(), modcaReaderSettings.getResourceLoader(), modcaReaderSettings.getFontMode(), false, null);

          // The page info and the index are stored in the segment's properties under their class
          // names, for later consumers of the segment.
          modcaPageSegment.getProperties().put(PageInfo.class.getName(), pageInfo);
          modcaPageSegment.getProperties().put(ModcaIndex.class.getName(), index);
          final Page page;
          // Only the read lock is taken, because the page list is looked up but not changed.
          document.getPages().getReadWriteLock().readLock().lock();
          try {
            page = document.getPages().get(pageIndex);
            page.add(DocumentLayer.DEFAULT, modcaPageSegment);
          } finally {
            document.getPages().getReadWriteLock().readLock().unlock();
          }
          return page;
        }
      });

    }

  }

  @Override
  public void read(ReaderParameters rp, WritableModcaIndex indexWriter, WritableSparseDocument document) throws IOException, JadiceException {
    final SeekableInputStream stream = rp.getStream();

    // The provider gets the index that is being written, so pages already indexed can be
    // initialized while the scan continues.
    document.setContentProvider(new ModcaContentProvider(document, indexWriter, stream, rp));

    long startTime = System.currentTimeMillis();
    SubfileSeekableInputStream substream = new SubfileSeekableInputStream(stream, 0, Long.MAX_VALUE);
    substream.setReadAhead(64 * 1024);

    document.setState(Document.BasicState.LOADING);

    if (log.isDebugEnabled()) {
      log.debug("Start loading MO:DCA document");
    }

    int pageIndex = 0;
    int containerID = 0;
    long preamblePosition = -1;
    ContainerContext containerContext;

    Stack<ContainerContext> stack = new Stack<SparseModcaReader.ContainerContext>();
    stack.push(new ContainerContext());

    try {
      // The loop ends only through an exception. EOFException is the normal end of the stream, any
      // other IOException is logged, and both fall through to publish the pages found so far.
      while (true) {
        long startOffset = substream.getStreamPosition();

        // Read the structured field
        ModcaStruct struct = ModcaStruct.loadStruct(null, substream);

        containerContext = stack.peek();

        switch (struct.getCode()) {

        // Drops any pending no-operation run, so it is not counted as the preamble of a following
        // element.
        case MODCAConstants.EPG: // End Page
          preamblePosition = -1;
          break;
        case MODCAConstants.BDT: // Begin Document
          int parentID = containerContext.id;
          // The pre-increment makes the first container ID 1, which keeps 0 for the root. The link
          // is recorded under the current container before the new context is pushed.
          indexWriter.addContainment(parentID, containerContext.childSequenceNumber++, ++containerID, struct.getCode());
          containerContext = stack.push(new ContainerContext(struct, startOffset, containerID, preamblePosition));
          containerContext.currentDocumentOffset = startOffset;
          break;

        case MODCAConstants.BNG: // Begin Named Page Group
          parentID = containerContext.id;
          indexWriter.addContainment(parentID, containerContext.childSequenceNumber++, ++containerID, struct.getCode());
          containerContext = stack.push(new ContainerContext(struct, startOffset, containerID, preamblePosition));
          containerContext.currentPageGroupOffset = startOffset;
          break;
        case MODCAConstants.BPS: // Begin Page Segment
        case MODCAConstants.BPG: // Begin Page
        case MODCAConstants.BMO: // Begin Overlay


          // The whole page subtree is skipped, so fields inside a page never reach this switch.
          consumeSubtree(substream, startOffset, struct);

          PageInfo pageInfo = new PageInfo(startOffset);
          pageInfo.setParentContainerID(containerContext.id);

          // Walks from the innermost context outward, and the first context with an offset set
          // wins. Example: a medium map invoked in the document context sets immPageIndex to 0.
          // The first page takes 0 and the counter becomes 1, then the next page takes 1.
          for (ListIterator<ContainerContext> it = stack.listIterator(stack.size()); it.hasPrevious();) {
            ContainerContext outerContext = it.previous();
            if (pageInfo.getResourceGroupOffset() < 0 && outerContext.currentResourceGroupOffset >= 0)
              pageInfo.setResourceGroupOffset(outerContext.currentResourceGroupOffset);
            if (pageInfo.getPageGroupOffset() < 0 && outerContext.currentPageGroupOffset >= 0)
              pageInfo.setPageGroupOffset(outerContext.currentPageGroupOffset);
            if (pageInfo.getDocumentOffset() < 0 && outerContext.currentDocumentOffset >= 0)
              pageInfo.setDocumentOffset(outerContext.currentDocumentOffset);
            if (pageInfo.getMediaMapOffset() < 0 && outerContext.currentMediaMapOffset >= 0)
              pageInfo.setMediaMapOffset(outerContext.currentMediaMapOffset);
            if (pageInfo.getImmPageIndex() < 0 && outerContext.immPageIndex >= 0)
              pageInfo.setImmPageIndex(outerContext.immPageIndex);
            if (outerContext.immPageIndex >= 0)
              outerContext.immPageIndex++;
          }

          // The preamble zone is the byte distance from the first field of a no-operation run to
          // the page start. For example, a run at 1000 and a page at 1040 give 40.
          if (preamblePosition >= 0) {
            pageInfo.setPreambleZone((int) (startOffset - preamblePosition));
            preamblePosition = -1;
          }
          // A page's containment child ID is its page index, the same key that is passed to
          // addPage.
          indexWriter.addContainment(containerContext.id, containerContext.childSequenceNumber++, pageIndex, struct.getCode());
          indexWriter.addPage(pageInfo, pageIndex++);

          // Publishes a growing count at 10, 20 … 90, then every 100 up to 900, every 1000 up to
          // 9000, and every 10000 after that. The exact count is set after the scan.
          if (pageIndex < 100 && pageIndex % 10 == 0 || pageIndex < 1000 && pageIndex % 100 == 0 || pageIndex < 10000 && pageIndex % 1000 == 0 || pageIndex % 10000 == 0) {
            document.setPageCount(pageIndex);
          }
          break;
        case MODCAConstants.BRG: // Begin Resource Group
          // Resource groups are recorded on the current container and skipped whole, so their
          // contents are never scanned.
          containerContext.currentResourceGroupOffset = startOffset;
          consumeSubtree(substream, startOffset, struct);
          break;


        case MODCAConstants.IMM: // Invoke Medium Map
          containerContext.currentMediaMapOffset = startOffset;
          // A new medium map invocation restarts page counting at 0 for this container.
          containerContext.immPageIndex = 0;
          break;
        case MODCAConstants.NOP: // No Operation
          // Only the first field of a run of no-operation fields marks the preamble start.
          if (preamblePosition < 0)
            preamblePosition = startOffset;
          break;
        case MODCAConstants.BDI: // Begin Document Index
          // Fast skip of the whole subtree
          struct.skipSubtree(substream);
          break;
        default:
          break;
        }

        // When the field closes the innermost container, its record gets the end offset just past
        // this field and takes its parent from the new top of the stack.
        if (struct.getCode() == containerContext.endCode) {
          containerContext = stack.pop();
          ContainerContext parentContext = stack.peek();

          ContainerInfo containerInfo = new ContainerInfo(containerContext.startCode, containerContext.startOffset, substream.getStreamPosition(), parentContext != null ? parentContext.id
              : -1);
          if (containerContext.preamblePosition >= 0) {
            containerInfo.setPreambleZone((int) (containerContext.startOffset - containerContext.preamblePosition));
          }

          indexWriter.addContainer(containerInfo, containerContext.id);
          preamblePosition = -1;
        }
      }
    } catch (EOFException e) {
      if (log.isDebugEnabled()) {
        log.debug("MO:DCA document loaded");
      }
    } catch (IOException e) {
      if (log.isErrorEnabled()) {
        log.error(ModcaLogMessages.MODCAFILE_ERROR_LOADING_DOCUMENT, e);
      }
    }

    long endTime = System.currentTimeMillis();
    long needed = endTime - startTime;
    if (log.isInfoEnabled())
      log.info("Indexed " + document.getPageCount() + " pages in " + needed + "ms @" + document.getPageCount() * 1000 / (needed != 0 ? needed : 1) + "pages/s");
    // These steps also run after an IOException, so a stream that was only partly read yields a
    // ready document holding the pages found.
    document.setPageCount(pageIndex);
    document.setState(Document.BasicState.READY);
    indexWriter.setPageCount(pageIndex);
    indexWriter.indexComplete();
  }

  /**
   * On an EOFException it seeks back to startOffset, reloads the field and skips once more. A
   * second EOFException propagates to read and ends the scan.
   */
  private void consumeSubtree(SubfileSeekableInputStream in, long startOffset, ModcaStruct struct) throws IOException {
    try {
      struct.skipSubtree(in);
    } catch (EOFException e) {
      in.seek(startOffset);
      ModcaStruct struct2 = ModcaStruct.loadStruct(null, in);
      struct2.skipSubtree(in);
    }
  }

  @Override
  public void open(ReaderParameters rp, ModcaIndex indexReader, WritableSparseDocument document) throws IOException, JadiceException {
    final Number pageCount = indexReader.getPageCount();
    SeekableInputStream stream = rp.getStream();
    document.setContentProvider(new ModcaContentProvider(document, indexReader, stream, rp));
    document.setPageCount(pageCount.intValue());
  }

  @Override
  public ModcaIndex createDefaultIndex(GenericIndex index) {
    return new DefaultModcaIndex(index);
  }

  @Override
  public WritableModcaIndex createDefaultWritableIndex(WritableGenericIndex index) {
    return new DefaultWritableModcaIndex(index);
  }

  public boolean isAFP() {
    return false;
  }

}
