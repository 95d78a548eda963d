package com.belsatro.jadice.document.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class MetadataBuilderTest {
	@Test
	public void metadataBuiltIsWrittenReadBackAndQueried() {
		final MutableMetadataNode root = MetadataBuilder.newDocument(false)
				.setInvalidCharacterHandling(MetadataBuilder.InvalidCharacterHandling.STRIP).addRoot("image");
		final MutableMetadataNode info = root.addNode("jpeg").addNode("resolution-info");
		info.addAttribute("xResolution", 72).addAttribute("unit", "cm\u0001");
		root.addNode("comment").addText("a\u0000b");

		final MetadataNode read = MetadataBuilder.from(root.getDocument().toString("UTF-8"), false);
		assertEquals("image", read.getName());
		assertEquals(72, read.evalToNumber("/image/jpeg/resolution-info/@xResolution").intValue());
		assertEquals("cm", read.getAttribute("unit", "jpeg/resolution-info"));
		assertEquals("ab", read.gotoChild("comment").getTextOrCDATA());
		final List<? extends MetadataNode> children = read.getChildren();
		assertEquals(2, children.size());
		assertEquals("", children.get(0).getTextOrCDATA());
		assertFalse(read.hasAttribute("unit", "comment"));
		assertTrue(MetadataUtil.containsInvalidXMLCharacters("a\u0000b"));
	}
}
