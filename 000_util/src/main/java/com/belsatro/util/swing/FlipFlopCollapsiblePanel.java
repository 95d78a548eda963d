package com.belsatro.util.swing;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A {@link CollapsiblePane} (squeezed horizontally, expanded at first) under a button that flips it
 * between collapsed and expanded. The button is labelled with what a click does.
 */
public class FlipFlopCollapsiblePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final CollapsiblePane collapsible;
	private final JButton toggle = new JButton();

	/**
	 * @param expandText the button's text while collapsed
	 * @param collapseText the button's text while expanded
	 * @param contentLayout the layout of the collapsible's first content panel
	 */
	public FlipFlopCollapsiblePanel(final String expandText, final String collapseText, LayoutManager contentLayout) {
		super(new BorderLayout());
		collapsible = new CollapsiblePane(new JPanel(contentLayout));
		collapsible.setStyle(CollapsiblePane.Style.SQUEEZE_HORIZONZAL);
		toggle.setText(collapseText);
		toggle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				collapsible.setCollapsed(!collapsible.isCollapsed());
			}
		});
		collapsible.addPropertyChangeListener("collapsed", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				toggle.setText(collapsible.isCollapsed() ? expandText : collapseText);
				revalidate();
			}
		});
		add(toggle, BorderLayout.NORTH);
		add(collapsible, BorderLayout.CENTER);
	}

	public CollapsiblePane getCollapsible() {
		return collapsible;
	}

	public boolean isCollapsed() {
		return collapsible.isCollapsed();
	}
}
