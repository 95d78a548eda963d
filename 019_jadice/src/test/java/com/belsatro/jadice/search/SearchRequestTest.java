/*
 * Tests SearchRequest on plain-text and sparsely read AFP documents: which page each hit reports,
 * its text and relative bounds, and that cancelling leaves the CANCELLED state with no results.
 * The last test drives a PageView's TextSelectionTool on the event dispatch thread with synthetic
 * mouse events, capturing repaint regions through a replacement RepaintManager to check that
 * extending a drag repaints the newly selected text.
 */
package com.belsatro.jadice.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belsatro.jadice.document.FormatRegistry;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.config.Jadice;
import com.belsatro.jadice.document.config.JadicePropertiesConfiguration;
import com.belsatro.jadice.document.internal.plugins.JadicePluginRegistry;
import com.belsatro.jadice.document.internal.sparse.BasicSparseDocument;
import com.belsatro.jadice.document.internal.sparse.SparseReaderServicesRegistry;
import com.belsatro.jadice.document.internal.sparse.reader.SparseReader;
import com.belsatro.jadice.document.internal.text.TextContentServiceInternal;
import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.document.metadata.MetadataBuilder;
import com.belsatro.jadice.document.read.DefaultReaderControls;
import com.belsatro.jadice.document.read.Reader;
import com.belsatro.jadice.document.read.ReaderParameters;
import com.belsatro.jadice.format.modca.ModcaTestData;
import com.belsatro.jadice.format.text.TextFormat;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.swing.effect.EffectContainer;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class SearchRequestTest {

	@Test
	public void searchReportsPageAndPositionOfEachHit() throws Exception {
		final Reader reader = new Reader();
		reader.setFormat(new TextFormat());
		// The form feed puts both search words on the second page, on consecutive lines in the
		// same column.
		reader.read(new ByteArrayInputStream("first page\falpha beta\ngamma delta\n".getBytes("ISO-8859-1")));
		reader.complete();
		final List<Page> pages = reader.getDocument().getPages();

		final SearchRequest request = new SearchRequest();
		request.setPages(pages);
		request.setSearchStrings(new String[] {"beta", "delta"});
		// Runs the search on the calling thread and returns when it ends, so results can be read
		// at once.
		request.executeSync();

		final List<Result> results = request.getResultList();
		assertEquals(2, results.size());
		final Result beta = results.get(0);
		final Result delta = results.get(1);
		assertSame(pages.get(1), beta.getPage());
		assertSame(pages.get(1), delta.getPage());
		assertEquals("delta", delta.getSelectedText());
		// both words start in the same column, delta one line below beta
		assertEquals(beta.getBounds().getX(), delta.getBounds().getX(), 1);
		assertTrue(delta.getBounds().getY() > beta.getBounds().getY());
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void searchOfASparselyOpenedDocumentFindsTheHitsOnPagesNotYetShown() throws Exception {
		JadicePropertiesConfiguration.configure();
		// Three page texts, each containing HELLO, so one hit per page is expected.
		final byte[] afp = ModcaTestData.twoPageDocument(true, "PAGE 1 HELLO AFP", "PAGE 2 HELLO AFP", "PAGE 3 HELLO AFP");
		// The sparse reader is picked by the format detected from the bytes.
		final SparseReader reader = JadicePluginRegistry.getRegistry(SparseReaderServicesRegistry.class)
				.getSparseReaderForFormat(FormatRegistry.detectFileFormat(new MemoryInputStream(afp)));
		final BasicSparseDocument document = new BasicSparseDocument("sparse");
		reader.read(new ReaderParameters(new MemoryInputStream(afp), MetadataBuilder.newDocument(false).addRoot("doc").getDocument(),
				new HashMap<String, Object>(), "sparse", 0, new HashMap<String, Object>(), new DefaultReaderControls()),
				reader.createDefaultWritableIndex(ModcaTestData.memoryIndex()), document);

		final SearchRequest request = new SearchRequest();
		request.setPages(document.getPages());
		request.setSearchStrings(new String[] {"HELLO"});
		request.executeSync();

		// Hits are found on all three pages although none was shown.
		assertEquals(3, request.getResultList().size());
		// the hit lies on the page the viewer shows once the slot is materialized
		assertSame(document.getPages().get(2), request.getResultList().get(2).getPage());
	}

	@Test
	public void cancelStopsTheSearch() throws Exception {
		final Reader reader = new Reader();
		reader.setFormat(new TextFormat());
		reader.read(new ByteArrayInputStream("alpha\falpha\falpha\n".getBytes("ISO-8859-1")));
		reader.complete();

		final SearchRequest request = new SearchRequest();
		request.setPages(reader.getDocument().getPages());
		request.setSearchStrings(new String[] {"alpha"});
		request.addSearchStateListener(new SearchStateListener() {
			public void searchStateChanged(SearchStateChangeEvent e) {
				// Cancels on the first state event that reports no processed pages, before any
				// page is searched.
				if (e.getProcessedPagesCount() == 0) request.cancel();
			}
		});
		request.executeSync();
		// Clearing the interrupt flag keeps it from affecting later code on this thread.
		Thread.interrupted(); // cancel interrupts the thread running the task

		assertEquals(SearchRequest.SearchState.CANCELLED, request.getState());
		// Cancelled before any page, so nothing was found.
		assertEquals(0, request.getResultList().size());
	}

	@Test
	public void draggingTheTextSelectionFurtherRepaintsTheNewlySelectedText() throws Exception {
		final Reader reader = new Reader();
		reader.setFormat(new TextFormat());
		reader.read(new ByteArrayInputStream("alpha beta gamma delta\n".getBytes("ISO-8859-1")));
		reader.complete();
		final Page page = reader.getDocument().getPages().get(0);
		// the text is extracted up front, so the tool finds it at once
		final Rectangle2D text = TextContentServiceInternal.getInstance().getSelection(page).getBounds();
		// Negative size makes this rectangle empty, so the first add yields a copy of the added
		// region.
		final Rectangle dirty = new Rectangle(0, 0, -1, -1);
		// All Swing work runs on the event dispatch thread; an assertion failing inside reaches
		// the test through invokeAndWait's exception.
		SwingUtilities.invokeAndWait(() -> {
			final PageView view = Jadice.create(PageView.class);
			// the tool's hover toolbar lives in the view's effect container
			new EffectContainer(view).setSize(600, 400);
			view.setSize(600, 400);
			view.setDocument(reader.getDocument());
			// as a window would: listeners are installed when shown, pages laid out when painted
			view.addNotify();
			final Graphics2D g = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB).createGraphics();
			g.setClip(0, 0, 600, 400);
			view.paint(g);
			g.dispose();
			// no activation policy is installed, so the tool is activated by hand
			view.getToolManager().register(TextSelectionTool.class, true);
			view.getToolManager().activate(TextSelectionTool.class);
			// Records only the view's dirty regions in the shared rectangle instead of scheduling
			// paints.
			RepaintManager.setCurrentManager(new RepaintManager() {
				@Override
				public void addDirtyRegion(JComponent c, int dx, int dy, int w, int h) {
					if (c == view) {
						dirty.add(new Rectangle(dx, dy, w, h));
					}
				}
			});
			try {
				// the page's bounds in the view, as its repaint marks them
				view.repaint(page);
				// Copied before the rectangle is reset later.
				final Rectangle bounds = new Rectangle(dirty);
				// Pixels per page unit: a page 595 units wide marked 476 pixels wide gives 0.8.
				final double scale = bounds.width / page.getSize().getWidth();
				final int y = bounds.y + (int) (text.getCenterY() * scale);
				final int[] x = new int[4];
				for (int i = 0; i < 4; i++) {
					// Points at 1/8, 3/8, 5/8 and 7/8 of the text width; i=2 gives 5/8.
					x[i] = bounds.x + (int) ((text.getX() + text.getWidth() * (2 * i + 1) / 8) * scale);
				}
				mouse(view, MouseEvent.MOUSE_PRESSED, x[0], y);
				mouse(view, MouseEvent.MOUSE_DRAGGED, x[1], y);
				// Resetting here leaves only the repaints of the second drag, from 3/8 to 7/8.
				dirty.setBounds(0, 0, -1, -1);
				mouse(view, MouseEvent.MOUSE_DRAGGED, x[3], y);
				// the text between the two drag points is now selected and must be repainted
				assertTrue(dirty.toString(), dirty.contains(x[2], y) && dirty.contains(x[3] - 2, y));
			} finally {
				// Setting null restores the default manager even when the assertion fails.
				RepaintManager.setCurrentManager(null);
			}
		});
	}

	private static void mouse(PageView view, int id, int x, int y) {
		// Left-button event with click count 1 and screen coordinates equal to view coordinates.
		view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, x, y,
				1, false, MouseEvent.BUTTON1));
	}
}
