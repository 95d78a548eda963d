package com.belsatro.util.swing.dnd;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Recognizes a drag gesture from the mouse events of a component that has a
 * {@link TransferHandler}: a press arms it, a drag farther than the threshold starts the export.
 * The component's mouse listener passes its events on.
 */
public class BasicDragGestureRecognizer {
	/**
	 * Told just before a recognized drag is exported.
	 */
	public interface BeforeDrag {
		/**
		 * @param e the press that started the gesture
		 */
		void dragStarting(MouseEvent e);
	}

	private int dragThreshold = 5;
	private MouseEvent armedEvent;

	public void setDragThreshold(int dragThreshold) {
		this.dragThreshold = dragThreshold;
	}

	/**
	 * @return <code>true</code> if the press may start a drag: the component's transfer handler
	 *         offers an action for it
	 */
	public boolean mousePressed(MouseEvent e) {
		armedEvent = null;
		if (e.getComponent() instanceof JComponent && getAction(e) != TransferHandler.NONE) {
			armedEvent = e;
			return true;
		}
		return false;
	}

	/**
	 * Starts the export once the mouse moved farther than the threshold from the press.
	 * 
	 * @return <code>true</code> if a drag was started
	 */
	public boolean mouseDragged(MouseEvent e, BeforeDrag beforeDrag) {
		if (armedEvent == null || e.getComponent() != armedEvent.getComponent()) {
			return false;
		}
		if (Math.abs(e.getX() - armedEvent.getX()) <= dragThreshold && Math.abs(e.getY() - armedEvent.getY()) <= dragThreshold) {
			return false;
		}
		final MouseEvent press = armedEvent;
		armedEvent = null;
		final JComponent c = (JComponent) press.getComponent();
		if (beforeDrag != null) {
			beforeDrag.dragStarting(press);
		}
		c.getTransferHandler().exportAsDrag(c, press, getAction(press));
		return true;
	}

	/**
	 * @return the armed press when no drag was started, so the caller may treat it as a click; else
	 *         <code>null</code>
	 */
	public MouseEvent mouseReleased(MouseEvent e) {
		final MouseEvent press = armedEvent;
		armedEvent = null;
		return press != null && press.getComponent() == e.getComponent() ? press : null;
	}

	/**
	 * The action of the press: COPY with Ctrl held, else MOVE, if the transfer handler offers it;
	 * else COPY, MOVE or LINK, the first it offers.
	 */
	private static int getAction(MouseEvent e) {
		final TransferHandler th = ((JComponent) e.getComponent()).getTransferHandler();
		if (th == null) {
			return TransferHandler.NONE;
		}
		final int offered = th.getSourceActions((JComponent) e.getComponent());
		final int wanted = (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0 ? TransferHandler.COPY : TransferHandler.MOVE;
		if ((offered & wanted) != 0) {
			return wanted;
		}
		if ((offered & TransferHandler.COPY) != 0) {
			return TransferHandler.COPY;
		}
		if ((offered & TransferHandler.MOVE) != 0) {
			return TransferHandler.MOVE;
		}
		return offered & TransferHandler.LINK;
	}
}
