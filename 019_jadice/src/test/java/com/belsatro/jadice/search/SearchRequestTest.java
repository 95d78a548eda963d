package com.belsatro.jadice.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.read.Reader;
import com.belsatro.jadice.format.text.TextFormat;

import java.io.ByteArrayInputStream;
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
}
