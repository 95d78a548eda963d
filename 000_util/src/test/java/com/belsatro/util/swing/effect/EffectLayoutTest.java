/*
 * Lays out effect components over a main component in an EffectContainer and checks where each
 * lands. The main component fills the container. Each effect gets its preferred size and a place
 * along its edge from its constraints, and an absolutely positioned one keeps the location set on
 * it. A second test checks that a FadeBox with no animation steps hides itself before
 * fadeCompleted runs.
 */
package com.belsatro.util.swing.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.junit.Test;

import com.belsatro.util.swing.effect.EffectLayout.Constraints;
import com.belsatro.util.swing.effect.EffectLayout.Edge;

public class EffectLayoutTest {

	private static JPanel sized(int w, int h) {
		final JPanel p = new JPanel();
		p.setPreferredSize(new Dimension(w, h));
		return p;
	}

	@Test
	public void placesEffectsByTheirConstraints() {
		final JComponent main = sized(400, 300);
		final EffectContainer container = new EffectContainer(main);
		final JPanel top = sized(100, 20);
		final JPanel left = sized(30, 50);
		final JPanel bottom = sized(10, 40);
		final JPanel tall = sized(100, 400);
		final JPanel positioned = sized(60, 70);
		// The alignment, from -1 to 1, places the effect along its edge: (400 - 100) × (0.5 + 1) /
		// 2 = 225. Likewise left's -1 gives 0 and tall's 0 gives 150.
		container.add(top, Constraints.relative(Edge.TOP, 0.5f, false, true));
		container.add(left, Constraints.relative(Edge.LEFT, -1f, false, true));
		// Spans the full 400 width and sits at 300 - 40 = 260 on the bottom edge.
		container.add(bottom, Constraints.fill(Edge.BOTTOM, false, true));
		container.add(tall, Constraints.relative(Edge.BOTTOM, 0f, true, false));
		container.add(positioned, Constraints.absolutePosition());
		positioned.setLocation(7, 8);
		container.setSize(container.getPreferredSize());

		container.doLayout();

		assertEquals(new Rectangle(0, 0, 400, 300), main.getBounds());
		assertEquals(new Rectangle(225, 0, 100, 20), top.getBounds());
		assertEquals(new Rectangle(0, 0, 30, 50), left.getBounds());
		assertEquals(new Rectangle(0, 260, 400, 40), bottom.getBounds());
		assertEquals(new Rectangle(150, 0, 100, 400), tall.getBounds());
		assertEquals(new Rectangle(7, 8, 60, 70), positioned.getBounds());
		// Added last, yet it is found at index 0 of the container.
		assertSame(positioned, container.getComponent(0));
		assertSame(container, EffectContainer.get(main));
	}

	@Test
	public void fadingOutHidesTheBoxBeforeItCompletes() {
		final List<Boolean> visibleWhenDone = new ArrayList<Boolean>();
		final FadeBox box = new FadeBox(new JPanel()) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void fadeCompleted() {
				visibleWhenDone.add(isVisible());
			}
		};
		box.setAnimationSteps(0);

		// With zero steps, disabling fades out at once: alpha drops to 0, and the box is already
		// hidden when fadeCompleted sees it.
		box.setEnabled(false);

		assertEquals(0f, box.getAlpha(), 0f);
		assertFalse(box.isVisible());
		assertEquals(List.of(false), visibleWhenDone);
	}
}
