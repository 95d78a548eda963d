/*
 * Wraps a KeyEvent for tools and is built by EditEvent.create for key input. It keeps the event in
 * a typed field so the key accessors read it without a cast, while getInputEvent casts the base
 * class's field, which holds the same object.
 */
package com.belsatro.jadice.swing.tool;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.RenderControls;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

/**
 * Represents a {@link KeyEvent} that occurred within a ViewComponent.
 *
 */
public class KeyEditEvent extends EditEvent {
	
    private static final long serialVersionUID = 1L;

    private final KeyEvent keyEvent;
	
    KeyEditEvent(final JComponent eventSource, final KeyEvent keyEvent, final Page page, final int pageIndex, final Rectangle pageBounds, final RenderControls pageRenderControls) {
        super(eventSource, keyEvent, page, pageIndex, pageBounds, pageRenderControls);
		this.keyEvent = keyEvent;
	}

    // delegated methods from KeyEvent

	public char getKeyChar() {
		return keyEvent.getKeyChar();
	}

	public int getKeyCode() {
		return keyEvent.getKeyCode();
	}

	public int getKeyLocation() {
		return keyEvent.getKeyLocation();
	}

	@Override
	public KeyEvent getInputEvent() {
		// The cast holds because the constructor passes keyEvent to the base class as the input
		// event.
		return (KeyEvent) inputEvent;
	}
}
