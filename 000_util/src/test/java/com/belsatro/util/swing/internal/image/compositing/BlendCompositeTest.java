/*
 * Draws colours through blend composites into small ARGB images and checks the resulting pixels.
 * One test covers a simple multiply mode over an opaque backdrop. The other covers a PDF normal
 * mode inside a transparency group switched between knockout and non-knockout.
 */
package com.belsatro.util.swing.internal.image.compositing;

import static org.junit.Assert.assertEquals;

import com.belsatro.util.swing.internal.image.compositing.pdf.PdfBlendMode;
import com.belsatro.util.swing.internal.image.compositing.pdf.PdfBlendModeComposite;
import com.belsatro.util.swing.internal.image.compositing.pdf.TransparencyGroupCompositingState;
import com.belsatro.util.swing.internal.image.compositing.simple.SimpleBlendMode;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class BlendCompositeTest {
	/**
	 * Fills the whole 2 by 2 image with the backdrop if one is given, then paints each colour only
	 * into pixel 0,0, so pixel 1,1 keeps the backdrop.
	 */
	private static BufferedImage draw(Color backdrop, Composite composite, Color... colors) {
		BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		if (backdrop != null) {
			g.setColor(backdrop);
			g.fillRect(0, 0, 2, 2);
		}
		g.setComposite(composite);
		for (Color c : colors) {
			g.setColor(c);
			g.fillRect(0, 0, 1, 1);
		}
		g.dispose();
		return image;
	}

	@Test
	public void simpleMultiplyMultipliesTheColours() {
		// Each channel is the product over 255: 200 × 128 / 255 rounds to 100, 100 × 255 / 255 =
		// 100, and 50 × 0 = 0.
		BufferedImage image = draw(new Color(200, 100, 50), SimpleBlendMode.SimpleMultiply.getComposite(),
				new Color(128, 255, 0));
		assertEquals(new Color(100, 100, 0).getRGB(), image.getRGB(0, 0));
		assertEquals(new Color(200, 100, 50).getRGB(), image.getRGB(1, 1));
	}

	@Test
	public void knockoutGroupElementReplacesTheOneBelow() {
		TransparencyGroupCompositingState state = new TransparencyGroupCompositingState();
		state.setIsolatedKnockout();
		Composite composite = PdfBlendModeComposite.getInstance(PdfBlendMode.NORMAL, state, false);
		BufferedImage image = draw(null, composite, new Color(255, 0, 0, 128), new Color(0, 0, 255, 128));
		assertEquals(new Color(0, 0, 255, 128), new Color(image.getRGB(0, 0), true));

		// The same composite object is reused after the state changes and gives a different
		// result, so the group state is read when drawing.
		state.setIsolatedNonKnockout();
		image = draw(null, composite, new Color(255, 0, 0, 128), new Color(0, 0, 255, 128));
		// alpha 0.5 over 0.5 gives 0.75; blue covers two thirds of it
		assertEquals(new Color(85, 0, 170, 192), new Color(image.getRGB(0, 0), true));
	}
}
