/*
 * Loads the test-icons16 icon set and checks three kinds of lookup. Listed keys give their images,
 * listed keys without a file give blank 16 by 16 icons, and unlisted keys give null. A relative
 * set name resolves against the class's package, and looking up the same set by its absolute path
 * returns the same instance.
 */
package com.belsatro.util.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Icon;

import org.junit.Test;

public class IconManagerTest {

	@Test
	public void loadsListedImagesAndBlankPlaceholdersForMissingFiles() {
		final IconManager im = IconManager.getInstance(IconManagerTest.class, "test-icons16");

		assertSame(im, IconManager.getInstance(Painter.class, "/com/belsatro/util/swing/test-icons16"));
		assertEquals(Arrays.asList("arrow", "missing", "sized"), new ArrayList<String>(im.getAllKeys()));
		final Image image = im.getImage("arrow");
		assertEquals(2, image.getWidth(null));
		assertEquals(3, image.getHeight(null));
		final Icon placeholder = im.getIcon("missing");
		assertEquals(16, placeholder.getIconWidth());
		assertEquals(16, placeholder.getIconHeight());
		assertNull(im.getIcon("unlisted"));
	}

	@Test
	public void sizeStepsPickTheListedFileAndStopAtTheLast() {
		final IconManager im = IconManager.getInstance(IconManagerTest.class, "test-icons16");

		assertEquals(2, im.getIcon("sized").getIconWidth());
		// Size step 2 picks a larger listed file, width 5. Step 72 goes beyond the last one and
		// still gets that file.
		assertEquals(5, im.getIcon("sized", 2).getIconWidth());
		assertEquals(5, im.getIcon("sized", 72).getIconWidth());
		assertNull(IconManager.getInstance(IconManagerTest.class, "no-such-set"));
	}
}
