/*
 * Tests two tree modules on read and hand-built documents: SparsePagesModule, which lists a
 * document's pages as children and labels the document with its page count, and
 * PageMetaDataModule, which groups a page's structured fields into categories. The first test
 * builds AFP bytes by splicing a NOP into a two-page document, reads them synchronously and walks
 * the tree paths from the document down to the NOP. The second test checks that a tree callback
 * registered on a document stops hearing page changes once its registration is disposed. The third
 * test checks that a SparsePagesNode lists the pages it covers.
 */
package com.belsatro.jadice.afptrees;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsatro.jadice.document.BasicDocument;
import com.belsatro.jadice.document.BasicPage;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.config.JadicePropertiesConfiguration;
import com.belsatro.jadice.document.read.fluent.Read;
import com.belsatro.jadice.document.read.fluent.SyncReadConfigurer;
import com.belsatro.jadice.format.modca.ModcaTestData;
import com.belsatro.jadice.format.modca.internal.model.NoOperation;
import com.belsatro.util.base.Disposable;
import com.belsatro.util.swing.flextree.DynamicTreeModule.TreeCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * The page tree modules on a two-page AFP document whose first page holds a NOP.
 */
public class AfpTreeModulesTest {

	@Test
	public void pageTreeShowsPagesAndTheNopOfThePage() throws Exception {
		JadicePropertiesConfiguration.configure();
		byte[] note = "a note".getBytes(ModcaTestData.EBCDIC);
		byte[] afp = ModcaTestData.twoPageDocument(true, "one", "two");
		// the NOP goes right after the first BPG, which follows the BDT
		int at = ModcaTestData.sf(true, 0xA8A8, new byte[10]).length + ModcaTestData.sf(true, 0xA8AF, new byte[8]).length;
		// The bytes are the document up to the first BPG's end, then a NOP (0xEEEE) carrying the
		// EBCDIC note, then the rest, so only page one holds a NOP.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(afp, 0, at);
		out.write(ModcaTestData.sf(true, 0xEEEE, note));
		out.write(afp, at, afp.length - at);
		// execute runs the read on this thread, so getFirstDocument already holds the parsed pages
		// when it returns.
		SyncReadConfigurer r = Read.synchronously();
		r.newDocument().append(r.task(new ByteArrayInputStream(out.toByteArray())));
		r.execute();
		Document doc = r.getFirstDocument();

		SparsePagesModule pages = new SparsePagesModule();
		TreePath docPath = new TreePath(doc);
		assertTrue(pages.hasChildren(docPath));
		List<?> children = pages.getChildren(docPath);
		assertEquals(2, children.size());
		// Children come in page order, so index 1 is the second page.
		assertEquals(doc.getPage(1), children.get(1));
		DefaultStyledDocument label = new DefaultStyledDocument();
		pages.updateLabel(docPath, label);
		// The label gets the count with a leading space, which fits after the document's name.
		assertEquals(" (2 pages)", label.getText(0, label.getLength()));

		PageMetaDataModule metaData = new PageMetaDataModule();
		// The path goes document, then first page; that page's only non-empty category is NOP.
		List<?> categories = metaData.getChildren(docPath.pathByAddingChild(children.get(0)));
		assertEquals(1, categories.size());
		PageMetaDataCategory<?> nops = (PageMetaDataCategory<?>) categories.get(0);
		assertEquals(PageMetaDataCategory.PageMetaDataCategories.NOP, nops.getType());
		StructuredFieldWrapper<?> nop = (StructuredFieldWrapper<?>) nops.getChildren().get(0);
		assertEquals(1, nops.getChildren().size());
		// The NOP's undefined data is the note bytes exactly as they were spliced in.
		assertArrayEquals(note, ((NoOperation) nop.getField()).getUndfData());
		assertArrayEquals(new String[] { "Page" }, nop.getPath());
		// empty categories are left out
		assertTrue(metaData.getChildren(docPath.pathByAddingChild(children.get(1))).isEmpty());
	}

	/**
	 * Only nodeRefreshRequired is counted; the other callbacks are left empty.
	 */
	@Test
	public void aDisposedPageCountCallbackHearsNoMorePageChanges() throws Exception {
		BasicDocument doc = new BasicDocument("test");
		doc.getPages().add(new BasicPage());
		final AtomicInteger refreshes = new AtomicInteger();
		Disposable registration = new SparsePagesModule().registerTreeCallback(new TreePath(doc), new TreeCallback() {
			public void nodeRefreshRequired() {
				refreshes.incrementAndGet();
			}

			public void childrenRefreshRequired() {
			}

			public void childrenRefreshRequired(List<?> children) {
			}

			public void subtreeRefreshRequired(List<?> children) {
			}
		});
		// One added page gives one node refresh.
		doc.getPages().add(new BasicPage());
		// the document's listeners hear its page changes on the event dispatch thread
		SwingUtilities.invokeAndWait(() -> { });
		// The empty runnable runs after everything queued before it, so the count is settled once
		// invokeAndWait returns.
		assertEquals(1, refreshes.get());

		// After dispose, a further added page must leave the count at 1.
		registration.dispose();
		doc.getPages().add(new BasicPage());
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(1, refreshes.get());
	}

	@Test
	public void aSparsePagesNodeListsItsPages() {
		BasicDocument doc = new BasicDocument("test");
		doc.getPages().add(new BasicPage());
		// A node over the single page here has the document's whole page list as its children.
		TreePath nodePath = new TreePath(doc).pathByAddingChild(new SparsePagesNode(1, 1, doc.getPages()));
		assertEquals(doc.getPages(), new SparsePagesModule().getChildren(nodePath));
	}
}
