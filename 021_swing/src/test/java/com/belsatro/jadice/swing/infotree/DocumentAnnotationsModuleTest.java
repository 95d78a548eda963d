/*
 * Checks that listing a document's annotations inline does not keep the document reachable once
 * the returned FilterList is disposed. The test drops its only strong reference, then calls
 * System.gc up to 50 times, 10 ms apart, until the weak reference clears.
 */
package com.belsatro.jadice.swing.infotree;

import static org.junit.Assert.assertNull;

import com.belsatro.jadice.document.BasicDocument;
import com.belsatro.jadice.document.BasicPage;
import com.belsatro.jadice.document.Document;

import java.lang.ref.WeakReference;

import javax.swing.tree.TreePath;

import ca.odell.glazedlists.FilterList;

import org.junit.Test;

public class DocumentAnnotationsModuleTest {
	@Test
	public void aDocumentWhoseAnnotationsWereListedCanBeCollected() throws InterruptedException {
		final DocumentAnnotationsModule module = new DocumentAnnotationsModule();
		module.setPresentationMode(AnnotationsModule.PresentationMode.Inline);
		Document doc = new BasicDocument();
		doc.getPages().add(new BasicPage());
		((FilterList<?>) module.getChildren(new TreePath(doc))).dispose();
		final WeakReference<Document> ref = new WeakReference<Document>(doc);
		doc = null;
		for (int i = 0; i < 50 && ref.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(ref.get());
	}
}
