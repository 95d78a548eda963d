package com.belsatro.util.swing.componentdecorator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.ComboBoxEditor;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Shows an info text (such as "Search...") in an empty text component that does not have the
 * focus. The text is painted by a border wrapped around the component's border, so set the
 * component's own border first.
 */
public final class NonFocusedInfo {
	private NonFocusedInfo() {
	}

	/**
	 * The info disappears while the component has the focus.
	 */
	public static void decorate(JTextComponent c, String info) {
		decorate(c, info, false);
	}

	/**
	 * @param whileFocused whether the info stays while the empty component has the focus
	 */
	public static void decorate(final JTextComponent c, final String info, final boolean whileFocused) {
		final Border inner = c.getBorder();
		c.setBorder(new Border() {
			public void paintBorder(Component comp, Graphics g, int x, int y, int width, int height) {
				if (inner != null) {
					inner.paintBorder(comp, g, x, y, width, height);
				}
				if (c.getDocument().getLength() == 0 && (whileFocused || !c.isFocusOwner())) {
					final Insets i = c.getInsets();
					final Graphics2D g2 = (Graphics2D) g.create();
					g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					final Color color = UIManager.getColor("TextField.inactiveForeground");
					g2.setColor(color != null ? color : Color.GRAY);
					g2.setFont(c.getFont().deriveFont(Font.ITALIC));
					final int ascent = g2.getFontMetrics().getAscent();
					final int textHeight = ascent + g2.getFontMetrics().getDescent();
					g2.drawString(info, x + i.left, y + i.top + (height - i.top - i.bottom - textHeight) / 2 + ascent);
					g2.dispose();
				}
			}

			public Insets getBorderInsets(Component comp) {
				return inner != null ? inner.getBorderInsets(comp) : new Insets(0, 0, 0, 0);
			}

			public boolean isBorderOpaque() {
				return inner != null && inner.isBorderOpaque();
			}
		});
		c.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				c.repaint();
			}

			@Override
			public void focusLost(FocusEvent e) {
				c.repaint();
			}
		});
		c.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				c.repaint();
			}

			public void removeUpdate(DocumentEvent e) {
				c.repaint();
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
	}

	/**
	 * Decorates the editor's component, which must be a text component.
	 */
	public static void decorate(ComboBoxEditor editor, String info, boolean whileFocused) {
		decorate((JTextComponent) editor.getEditorComponent(), info, whileFocused);
	}
}
