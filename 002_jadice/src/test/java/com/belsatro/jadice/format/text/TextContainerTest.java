/*
 * Checks that, with preformatted text at two lines per page, a page filled exactly by "a\nb\n"
 * keeps both lines in its first block instead of dropping the last one.
 */
package com.belsatro.jadice.format.text;

import static org.junit.Assert.assertEquals;

import com.belsatro.jadice.document.internal.text.Block;
import com.belsatro.jadice.document.io.MemoryInputStream;

import org.junit.Test;

public class TextContainerTest {

	@Test
	public void lastLineOfAFullPageKeepsItsText() throws Exception {
		final TextReaderSettings settings = new TextReaderSettings();
		settings.setPreformatted(true);
		settings.setLinesPerPage(2);
		final byte[] data = "a\nb\n".getBytes("ISO-8859-1");

		final TextContainer container = new TextContainer(new PageSpecifier(0, data.length, 2), new MemoryInputStream(data), settings);

		final Block block = container.getTextContent().iterator().next();
		// Two children are expected, one for each of the lines "a" and "b".
		assertEquals(2, block.getChildren().size());
	}
}
