/*
 * Reads a MO:DCA stream one structured field at a time and turns its pages into page segments for
 * the reader processor. doRead runs one loop that dispatches on each field's code. As it goes, it
 * tracks the current index data, medium map, document, page group, page and code page, and it
 * builds an index outline plus NOP and TLE metadata trees. Each page is handed on through
 * doAddPage. After the loop, the collected metadata and outline are reported. checkIMMPageRange
 * may then add extra pages from the overlays of the last medium map's form map, and it runs the
 * same way each time a new IMM field replaces the previous one. fillIndexFromBDI seeds a
 * document's index from a BDI field that was read before it.
 */
package com.belsatro.jadice.format.modca;

import com.belsatro.jadice.annotation.embedded.internal.EmbeddedAnnotationPageSegment;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.FormatReader;
import com.belsatro.jadice.document.FormatReaderProcessor;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.internal.outline.OldOutline;
import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.io.SubfileSeekableInputStream;
import com.belsatro.jadice.document.metadata.MetadataBuilder;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;
import com.belsatro.jadice.document.read.ReaderParameters;
import com.belsatro.jadice.format.modca.internal.ModcaAnnotation;
import com.belsatro.jadice.format.modca.internal.ModcaNodeSpecifier;
import com.belsatro.jadice.format.modca.internal.ModcaPageSegment;
import com.belsatro.jadice.format.modca.internal.ModcaUtils;
import com.belsatro.jadice.format.modca.internal.TripletUtils;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.index.BDI_Element;
import com.belsatro.jadice.format.modca.internal.index.BNG_Element;
import com.belsatro.jadice.format.modca.internal.index.IEL_Element;
import com.belsatro.jadice.format.modca.internal.index.IndexImpl;
import com.belsatro.jadice.format.modca.internal.index.TLE_Element;
import com.belsatro.jadice.format.modca.internal.index.tree.NOP_Tree;
import com.belsatro.jadice.format.modca.internal.index.tree.TLE_Tree;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.jadice.format.modca.internal.resource.ResourceObject;
import com.belsatro.jadice.format.modca.internal.resource.ResourceRequest;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** MODCA Reader */
public final class ModcaReader extends FormatReader {
  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(ModcaReader.class);

  /**
   * This is the field itself, not a copy, so callers of getMissingResourceList see and can change
   * the same list.
   */
  private final ArrayList<String> missingResourceList = new ArrayList<>();

  private boolean isAFP = false;

  /**
   * Builds the page segment from the given context specifiers and the settings' resource loader
   * and font mode, then passes it to the processor on the default layer. The segment is returned
   * so doRead can read its source ID and build its inline annotations.
   */
  private PageSegment doAddPage(final ModcaNodeSpecifier bdi,
                                final ModcaNodeSpecifier mmc,
                                final ModcaNodeSpecifier doc,
                                final ModcaNodeSpecifier imm,
                                final ModcaNodeSpecifier pgd,
                                final int immIdx,
                                final ReaderParameters p,
                                final int index,
                                final FormatReaderProcessor readerProcessor,
                                final MODCAReaderSettings settings,
                                final boolean fIMM,
                                final BNG_Element bngElement) {
    final ModcaPageSegment pageSegment = new ModcaPageSegment(p, index, bdi, mmc, doc, imm, pgd, immIdx, settings.getResourceLoader(),
                                                              settings.getFontMode(), fIMM, bngElement);
    readerProcessor.processPageSegment(pageSegment, index, DocumentLayer.DEFAULT, null, null);
    return pageSegment;
  }

  /**
   * Reflects the last BDT field read; it stays false until one has been read.
   */
  public boolean isAFP() {
    return isAFP;
  }

  /**
   * The loop's normal end is when reading runs out of data, which shows up as an EOFException
   * caught below. Cancellation, or a BMO or BPS field, returns early and skips all the metadata,
   * outline and medium map steps after the loop.
   */
  protected void doRead(final ReaderParameters p, final FormatReaderProcessor readerProcessor)
      throws IOException, JadiceException {
    final SeekableInputStream requestedStream = p.getStream();
    final MODCAReaderSettings settings = p.getControls().getSettings(MODCAReaderSettings.class);
    final long t1 = System.currentTimeMillis();
    // Fields are read through this unbounded view, which starts at position 0. Each node specifier
    // instead holds requestedStream plus an offset, so the field can be re-read later at that
    // position.
    final SeekableInputStream inStream = new SubfileSeekableInputStream(requestedStream, 0, Long.MAX_VALUE);
    int pageCount = 0;
    ModcaNodeSpecifier bdi = null;
    ModcaNodeSpecifier doc = null;
    ModcaNodeSpecifier imm = null;
    ModcaNodeSpecifier mmc = null;
    ModcaNodeSpecifier pgd = null;
    boolean fIMM = false;
    int immIdx = 0;
    long loaded = 0;
    // Begin fields that carry a 0x01 triplet replace this value. Every specifier made afterwards
    // captures whatever value is current at that moment.
    int codePage = 500; // Default EBCDIC code page

    if (log.isDebugEnabled()) {
      log.debug("Start loading MO:DCA document");
    }

    // Characters that are invalid for metadata are stripped instead of failing. The root node is
    // named after this class.
    MutableMetadataNode rootNode = MetadataBuilder.newDocument(true)
        .setInvalidCharacterHandling(MetadataBuilder.InvalidCharacterHandling.STRIP).addRoot(this.getClass().getName());

    // A placeholder index at offset 0, so TLE fields seen before any BDT still have an index to go
    // into. Each BDT replaces it, and each EDT reports it and sets it to null.
    IndexImpl currentIndex = new IndexImpl(0);
    final OldOutline outline = new OldOutline("Embedded");
    final NOP_Tree nopElementTree = new NOP_Tree();
    final TLE_Tree tleTree = new TLE_Tree();
    BNG_Element bngElement = null;
    try {
      while (true) {
        if (readerProcessor.isCancelRequested()) {
          log.info("Modca reader cancelled at page index " + pageCount);
          return;
        }

        boolean fSkipChilds = false;
        // The start offset is taken before the load. It lets specifiers point back at this field
        // and lets offsets relative to the document be computed.
        final long offset = inStream.getStreamPosition();

        final ModcaStruct m = ModcaStruct.loadStruct(null, inStream);

        if (m.isBeginCode() && m.getTripletID(0x01) != null) {
          codePage = m.getCodePage();
        }

        // For a BRS field, fSkipChilds is set, so the generic loadChildren call at the bottom of
        // the loop is not made for it.
        if (m.getCode() == MODCAConstants.BRS) {
          fSkipChilds = true;
        } else
          if (m.getCode() == MODCAConstants.BRG) {
            // The medium map specifier is created before the children are loaded, so it points at
            // the begin field itself.
            mmc = new ModcaNodeSpecifier(requestedStream, offset, m, codePage);

            // read again to get the children which are normally skipped
            try {
              m.loadChildren(inStream);
            } catch (final EOFException e) {
              // On EOF the stream is set back to the field's start and the field is read again.
              // mmc is rebuilt from the first struct m, not from the re-read one, and then the
              // next structure is loaded together with its children.
              inStream.seek(offset);

              // workaround: read the structured field again and build its children
              ModcaStruct.loadStruct(null, inStream);
              mmc = new ModcaNodeSpecifier(requestedStream, offset, m, codePage);
              final ModcaStruct begin = ModcaStruct.loadStruct(null, inStream);
              begin.loadChildren(inStream);
            }

            fSkipChilds = true;
          } else
            if (m.getCode() == MODCAConstants.BDI) {
              // A new BDI field drops the medium map and page from before it, so they do not
              // leak into what follows.
              imm = null;
              pgd = null;
              // The children are loaded now so that fillIndexFromBDI can read its TLE and IEL
              // entries when the next BDT arrives.
              bdi = new ModcaNodeSpecifier(requestedStream, offset, m, codePage);
              m.loadChildren(inStream);
              fSkipChilds = true;
            } else
              if (m.getCode() == MODCAConstants.BDT) {
                // A new document drops the medium map, page and page group from before it. bdi is
                // kept, because it belongs to this document.
                imm = null;
                pgd = null;
                bngElement = null;

                isAFP = m.isAFP();

                doc = new ModcaNodeSpecifier(requestedStream, offset, m, codePage);

                // Change currentIndex
                currentIndex = new IndexImpl(offset);
                // if we have a bdi then fill this new index
                if (bdi != null) {
                  fillIndexFromBDI(currentIndex, bdi, requestedStream);
                }
                nopElementTree.enterDocument();
                tleTree.enterDocument();
                fSkipChilds = true;
              } else
                if ((m.getCode() == MODCAConstants.BMO) || (m.getCode() == MODCAConstants.BPS)) {
                  // The page is built only from this field, with no document, medium map or index
                  // context.
                  readerProcessor.readStarted(pageCount);
                  doAddPage(null, null, null, null, new ModcaNodeSpecifier(requestedStream, offset, m, codePage), immIdx, p, pageCount,
                            readerProcessor, settings, false, bngElement);
                  pageCount++;
                  return;
                } else
                  if (m.getCode() == MODCAConstants.BPG) {
                    // fIMM records that a real page followed the current IMM. checkIMMPageRange
                    // does nothing unless it is set.
                    if (imm != null) {
                      fIMM = true;
                    }

                    pgd = new ModcaNodeSpecifier(requestedStream, offset, m, codePage);
                    // Page offsets are relative to the start of the document, or absolute if no
                    // BDT was seen. For example, a BDT at 100 and a BPG at 350 give 250.
                    long docStartOffset = 0;
                    if (doc != null) {
                      docStartOffset = doc.getOffset();
                    }

                    // Because of the finally block, the page is still added if loading the
                    // children throws. An EOFException then carries on to the outer handler and
                    // ends the read.
                    try {
                      m.loadChildren(inStream);

                      if (currentIndex != null && !currentIndex.isInitializedFromBDI()) {
                        // The BPG context (page name, group name, offset) is set only while this
                        // page's TLE children are applied, and it is cleared right after.
                        currentIndex.setBPG(m.getName(), bngElement == null ? null : bngElement.getName(), offset - docStartOffset);
                        @SuppressWarnings("unchecked")
                        final
                        Iterator<ModcaStruct> iter = m.getChildren().iterator();
                        while (iter.hasNext()) {
                          final ModcaStruct child = iter.next();
                          if (child.getCode() == MODCAConstants.TLE) {
                            currentIndex.applyTLE(new TLE_Element(child), requestedStream);
                          }
                        }
                        currentIndex.clearBPG();
                      }
                      // The trees get a page number starting at 1, while pageCount itself starts
                      // at 0.
                      nopElementTree.addBPG(m, pageCount + 1);
                      tleTree.addBPG(m, pageCount + 1);
                    }

                    finally {
                      readerProcessor.readStarted(pageCount);

                      final PageSegment page = doAddPage(bdi, mmc, doc, imm, pgd, immIdx, p, pageCount, readerProcessor,
                                                         settings, false, bngElement);

                      if (currentIndex != null) {
                        // Records the page's source ID together with the same relative offset and
                        // the page number starting at 1.
                        currentIndex.updatePage(page.getSource().getSourceID(), offset - docStartOffset, pageCount + 1);
                      }

                      if (ModcaPageSegment.showInlineAnnotation) {
                        // An annotation failure is logged and swallowed, so the page is still
                        // counted and the read goes on.
                        try {
                          final EmbeddedAnnotationPageSegment annotationsSegment = ModcaAnnotation.initAnnotations((ModcaPageSegment) page);
                          if (annotationsSegment != null) {
                            readerProcessor.processPageSegment(annotationsSegment, pageCount, DocumentLayer.EMBEDDED_ANNOTATIONS, null, null);
                          }
                        } catch (final Exception ex) {
                          if (log.isErrorEnabled()) {
                            log.error(ModcaLogMessages.ANNOTATION_CREATION_ERROR, new Object[] {"Error creating annotations", ex});
                          }
                        }
                      }

                      pageCount++;
                      if (log.isDebugEnabled()) {
                        log.debug("Page " + pageCount + " added");
                      }

                      // immIdx counts the real pages under the current IMM. checkIMMPageRange
                      // starts at the form map entry with this index.
                      if (imm != null) {
                        immIdx++;
                      }
                      fSkipChilds = true;
                    }
                  } else
                    if (m.getCode() == MODCAConstants.IMM) {
                      // Before the new IMM replaces the old one, the old one gets its range check.
                      // Any overlay pages it adds shift pageCount, and then the counter and flag
                      // are reset for the new medium map.
                      pageCount += checkIMMPageRange(bdi, mmc, doc, imm, pgd, immIdx, p, pageCount, readerProcessor, fIMM, settings);
                      imm = new ModcaNodeSpecifier(requestedStream, offset, m, codePage);
                      immIdx = 0;
                      fSkipChilds = true;
                      fIMM = false;
                    } else
                      if (m.getCode() == MODCAConstants.BNG) {
                        fSkipChilds = true;
                        long docOffset;
                        for (final Iterator<ModcaStruct.Triplet> iter = m.getTriplets().iterator(); iter.hasNext();) {
                          final ModcaStruct.Triplet triplet = iter.next();
                          final byte bId = triplet.bId;
                          // Only the first 0x02 triplet whose first byte is 0x8D is used. Its name
                          // becomes a synthetic IMM field saved to memory, so imm points at
                          // offset 0 of that in-memory copy.
                          if (bId == (byte) 0x02 && triplet.getInt(0, 1) == 0x8D) {
                            final String imebn = TripletUtils.parseTriplet0x02String(triplet);

                            // A minimal IMM struct whose data is 8 zero bytes. Only its name, set
                            // next, is used when the form map is looked up.
                            final ModcaStruct bng = ModcaStruct.create(null, MODCAConstants.IMM, new byte[] {0, 0, 0, 0, 0, 0, 0, 0});
                            bng.setName(imebn);

                            final ByteArrayOutputStream memOut = new ByteArrayOutputStream();
                            bng.saveStruct(memOut, true);
                            memOut.close();

                            imm = new ModcaNodeSpecifier(new MemoryInputStream(memOut.toByteArray()), 0, bng, codePage);

                            log.info("BNG referenced medium map (IMM) found");
                            break;
                          }
                        }

                        docOffset = 0;
                        if (doc != null) {
                          docOffset = doc.getOffset();
                        }

                        // The page group offset is relative to the current document, like page
                        // offsets.
                        bngElement = new BNG_Element(m, offset - docOffset);

                        nopElementTree.enterPageGroup(bngElement.getName());
                        tleTree.enterPageGroup(bngElement.getName());
                      } else
                        if (m.getCode() == MODCAConstants.ENG) {
                          fSkipChilds = true;
                          // Ending a page group clears its context in the index and in both trees,
                          // so later TLE fields are no longer tagged with it.
                          bngElement = null;
                          if (currentIndex != null) {
                            currentIndex.clearBNG();
                          }
                          nopElementTree.leavePageGroup();
                          tleTree.leavePageGroup();
                        } else
                          if (m.getCode() == MODCAConstants.NOP) {
                            fSkipChilds = true;
                            nopElementTree.addNOP(m);
                          } else
                            if (m.getCode() == MODCAConstants.EDT) {
                              final ModcaNodeSpecifier e = new ModcaNodeSpecifier(requestedStream, offset, m, codePage);
                              // The index is reported and merged into the outline once per
                              // document, then dropped. TLE fields that come after
                              // this are still added to tleTree, but no longer to an index.
                              if (currentIndex != null) {
                                rootNode.add(currentIndex.getMetadata());
                                currentIndex.updateOutline(outline);
                                currentIndex = null;
                              }
                              nopElementTree.leaveDocument();
                              tleTree.leaveDocument();
                              // A BDI applies only to the next document. Clearing it stops the
                              // next BDT from filling its index with the same entries.
                              bdi = null;
                              loaded += getLoadedBytes(offset, requestedStream.getStreamPosition());
                            } else
                              if (m.getCode() == MODCAConstants.TLE) {
                                if (currentIndex != null) {
                                  // TLE fields inside a page group are tagged with
                                  // that group's name and offset.
                                  if (bngElement != null) {
                                    currentIndex.setBNG(bngElement.getName(), bngElement.getOffset());
                                  }
                                  currentIndex.applyTLE(new TLE_Element(m), requestedStream);
                                }
                                // tleTree gets every TLE field, even when no index is active.
                                tleTree.addTLE(m);
                              }

        // Fields that no branch handled get their children loaded generically here.
        if (!fSkipChilds) {
          m.loadChildren(inStream);
        }

        loaded += getLoadedBytes(offset, inStream.getStreamPosition());
      }

    } catch (final EOFException e) {
      if (log.isDebugEnabled()) {
        log.debug("MO:DCA document loaded");
      }
    } catch (final IOException e) {
      if (log.isErrorEnabled()) {
        log.error(ModcaLogMessages.MODCAFILE_ERROR_LOADING_DOCUMENT, e);
      }
    }
    // These trees are added after any index metadata that EDT fields added during the loop.
    rootNode.add(tleTree.getMetaData());
    rootNode.add(nopElementTree.getMetaData());
    readerProcessor.processDocumentMetadata(rootNode.getDocument());

    // check also the outline, if result is not empty add it as property
    if (outline.getRoot().getChildren().size() > 0) {
      readerProcessor.processDocumentProperty(outline.getDocumentPropertyKey(), outline);
    }

    // The last IMM is not followed by another IMM that would trigger its check, so it is checked
    // here.
    pageCount += checkIMMPageRange(bdi, mmc, doc, imm, pgd, immIdx, p, pageCount, readerProcessor, fIMM, settings);

    if (log.isDebugEnabled()) {
      log.debug("Loading modca document took " + (System.currentTimeMillis() - t1) + " ms");
    }
  }

  /**
   * Number of bytes consumed between two stream positions, for example 1000 and 1042 give 42.
   */
  private long getLoadedBytes(final long oldOffset, final long newOffset) {
    return newOffset - oldOffset;
  }

  public ArrayList<String> getMissingResourceList() {
    return missingResourceList;
  }

  /**
   * Returns how many overlay pages were added, starting at page index index. It acts only if the
   * setting is on, fIMM is set, and both imm and pgd exist. Any exception is logged. Pages already
   * passed to the processor before that point are still counted in the returned value.
   */
  private int checkIMMPageRange(final ModcaNodeSpecifier bdi,
                                final ModcaNodeSpecifier mmc,
                                final ModcaNodeSpecifier doc,
                                final ModcaNodeSpecifier imm,
                                final ModcaNodeSpecifier pgd,
                                final int immIdx,
                                final ReaderParameters p,
                                final int index,
                                final FormatReaderProcessor readerProcessor,
                                final boolean fIMM,
                                final MODCAReaderSettings settings) {
    int addedPages = 0;
    // entries whose overlay is missing: their page is left out, the next entry reads the next overlay
    int skippedPages = 0;
    try {
      // Page range check is only performed if an IMM was found!
      if (!settings.isEnableMediumMapPageRangeCheck() || !fIMM || (imm == null) || (pgd == null)) {
        // nothing to do
      } else {
        // resources are located relative to the document, or to the page if there is no document
        final ModcaNodeSpecifier resourceContext = doc != null ? doc : pgd;
        ModcaStruct jpmpt = null;

        // The IMM's name picks the form map, which the resource loader locates relative to the
        // medium map and resourceContext.
        jpmpt = imm.loadStructure(true);
        final ModcaStruct jpmptLocal = jpmpt;
        final ResourceObject jpmptObject = ModcaUtils.locateResource(ModcaUtils.createResourceRequest(jpmptLocal.getName(),
                                                                                                      ResourceLoader.Type.FormMap),
                                                                     mmc, resourceContext, settings.getResourceLoader());
        if ((jpmptObject != null) && (jpmptObject.getResource() != null)) {
          final List<ModcaStruct> children = ModcaUtils.getElements(jpmptObject.getResource(), MODCAConstants.MMC, true);
          final int size = children.size();
          int i;
          // Entries below immIdx are passed over because real pages already covered them. Entry
          // IDs start at 1, so i=2 looks up ID 3.
          for (i = immIdx; i < size; i++) {
            final ModcaStruct jpm = ModcaUtils.getMMCForId(children, i + 1);
            if (jpm != null) {
              if (ModcaUtils.getMMCKeywordValue(jpm, 0xF2) != null) {
                // The overlay index moves on for both added and skipped entries. For example, with
                // immIdx 2, one page added and one skipped, overlay 4 is asked for.
                final String jpoName = ModcaUtils.getMediumMapOverlayNameForPageIndex(jpmptObject.getResource(), immIdx + addedPages + skippedPages);

                if (jpoName != null) {
                  final ResourceObject jpoObject = ModcaUtils.locateResource(new ResourceRequest(jpoName, ResourceLoader.Type.Overlay),
                                                                             mmc, resourceContext, settings.getResourceLoader());
                  if ((jpoObject == null) || (jpoObject.getResource() == null)) {
                    log.info("IMM[" + jpmptLocal.getName() + "] overlay " + jpoName + " not found");
                    skippedPages++;
                    // Neither addedPages nor pageCount grows for a missing overlay, so the next
                    // added page takes this page index.
                    continue;
                  }

                  final ByteArrayOutputStream memOut = new ByteArrayOutputStream();
                  // The overlay is serialized to memory so that a specifier can address it at
                  // offset 0.
                  jpoObject.getResource().saveStruct(memOut, true);
                  final byte data[] = memOut.toByteArray();
                  memOut.close();

                  final SeekableInputStream inStream = new MemoryInputStream(data);

                  // Uses a fixed code page of 0x01F4, which is 500 and matches the default above,
                  // instead of the document's current one.
                  final ModcaNodeSpecifier pgd2 = new ModcaNodeSpecifier(inStream, 0, jpoObject.getResource(), 0x01F4);

                  final Byte f1 = ModcaUtils.getMMCKeywordValue(jpm, 0xF9);
                  final int pageIndex = index + addedPages;
                  // If keyword 0xF9 is 0x00, the page is built from the current page with the
                  // medium map. Otherwise the overlay itself becomes the page and no medium map is
                  // used.
                  if ((f1 != null) && (f1 == 0x00)) {
                    readerProcessor.readStarted(pageIndex);
                    doAddPage(bdi, mmc, doc, imm, pgd, immIdx + addedPages, p, pageIndex, readerProcessor, settings, true, null);
                  } else {
                    readerProcessor.readStarted(pageIndex);
                    doAddPage(bdi, mmc, doc, null, pgd2, immIdx + addedPages, p, pageIndex, readerProcessor, settings, true, null);
                  }

                  log.info("IMM[" + jpmptLocal.getName() + "] page check added page at index " + (index + addedPages));
                  addedPages++;
                }
              }
            }
          }

        }
      }
    } catch (final Exception e) {
      if (log.isErrorEnabled()) {
        log.error(ModcaLogMessages.MEDIUM_MAP_PAGE_RANGE_ERROR, e);
      }
    }

    return addedPages;
  }

  /**
   * Applies the BDI's TLE entries and adds its IEL entries, in the order they appear, then clears
   * the IEL working set. It marks the index as initialized from the BDI, so doRead no longer
   * applies TLE fields per page to it.
   */
  private void fillIndexFromBDI(final IndexImpl index, final ModcaNodeSpecifier bdi, final SeekableInputStream src) {
    final BDI_Element element = new BDI_Element(bdi);
    for (final Iterator<?> iter = element.getElements().iterator(); iter.hasNext();) {
      final Object obj = iter.next();
      if (obj instanceof TLE_Element) {
        index.applyTLE((TLE_Element) obj, src);
      } else
        if (obj instanceof IEL_Element) {
          index.addIEL((IEL_Element) obj);
        }
    }

    index.clearIELs();
    index.setInitializedFromBDI(true);
  }
}
