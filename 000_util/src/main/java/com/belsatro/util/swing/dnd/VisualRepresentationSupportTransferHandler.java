package com.belsatro.util.swing.dnd;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * A transfer handler whose drags show the {@link #getVisualRepresentation(Transferable) visual
 * representation} of what is dragged, centred on the pointer, where the platform supports drag
 * images. To get the picture, a drag calls {@link #createTransferable(JComponent)} once more than a
 * plain transfer handler does, so that must not have one-off side effects.
 */
public class VisualRepresentationSupportTransferHandler extends TransferHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void exportAsDrag(JComponent comp, InputEvent e, int action) {
		BufferedImage image = null;
		if ((getSourceActions(comp) & action) != 0) {
			final Transferable t = createTransferable(comp);
			final Icon icon = t != null ? getVisualRepresentation(t) : null;
			if (icon != null && icon.getIconWidth() > 0 && icon.getIconHeight() > 0) {
				image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
				final Graphics g = image.createGraphics();
				icon.paintIcon(comp, g, 0, 0);
				g.dispose();
			}
		}
		setDragImage(image);
		setDragImageOffset(image != null ? new Point(-image.getWidth() / 2, -image.getHeight() / 2) : new Point());
		super.exportAsDrag(comp, e, action);
	}
}
