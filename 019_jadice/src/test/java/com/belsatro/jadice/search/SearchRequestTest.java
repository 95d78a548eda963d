package com.belsatro.jadice.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belsatro.jadice.document.FormatRegistry;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.config.JadicePropertiesConfiguration;
import com.belsatro.jadice.document.internal.plugins.JadicePluginRegistry;
import com.belsatro.jadice.document.internal.sparse.BasicSparseDocument;
import com.belsatro.jadice.document.internal.sparse.SparseReaderServicesRegistry;
import com.belsatro.jadice.document.internal.sparse.reader.SparseReader;
import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.document.metadata.MetadataBuilder;
import com.belsatro.jadice.document.read.DefaultReaderControls;
import com.belsatro.jadice.document.read.Reader;
import com.belsatro.jadice.document.read.ReaderParameters;
import com.belsatro.jadice.format.modca.ModcaTestData;
import com.belsatro.jadice.format.text.TextFormat;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class SearchRequestTest {

	@Test
	public void searchReportsPageAndPositionOfEachHit() throws Exception {
		final Reader reader = new Reader();
		reader.setFormat(new TextFormat());
		reader.read(new ByteArrayInputStream("first page\falpha beta\ngamma delta\n".getBytes("ISO-8859-1")));
		reader.complete();
		final List<Page> pages = reader.getDocument().getPages();

		final SearchRequest request = new SearchRequest();
		request.setPages(pages);
		request.setSearchStrings(new String[] {"beta", "delta"});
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
		final byte[] afp = ModcaTestData.twoPageDocument(true, "PAGE 1 HELLO AFP", "PAGE 2 HELLO AFP", "PAGE 3 HELLO AFP");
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
				if (e.getProcessedPagesCount() == 0) request.cancel();
			}
		});
		request.executeSync();
		Thread.interrupted(); // cancel interrupts the thread running the task

		assertEquals(SearchRequest.SearchState.CANCELLED, request.getState());
		assertEquals(0, request.getResultList().size());
	}
}
