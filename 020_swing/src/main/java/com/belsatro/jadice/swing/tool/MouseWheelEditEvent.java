/*
 * Wraps a MouseWheelEvent for tools and forwards its scroll values. EditEvent.create tests for
 * MouseWheelEvent before MouseEvent, because a wheel event is also a mouse event. This class
 * extends EditEvent directly, so MouseEditEvent's page-relative point helpers are not available on
 * it.
 */
package com.belsatro.jadice.swing.tool;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.RenderControls;

import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;

/**
 * Represents a {@link MouseWheelEvent} that occurred within a ViewComponent.
 *
 */
public class MouseWheelEditEvent extends EditEvent {

    private static final long serialVersionUID = 1L;

    private final MouseWheelEvent mouseWheelEvent;

    MouseWheelEditEvent(final JComponent source, MouseWheelEvent mouseEvent, final Page page, final int pageIndex, final Rectangle pageBounds, final RenderControls pageRenderControls) {
        super(source, mouseEvent, page, pageIndex, pageBounds, pageRenderControls);
        this.mouseWheelEvent = mouseEvent;
    }

    // delegated methods from MouseWheelEvent

    public int getScrollAmount() {
        return mouseWheelEvent.getScrollAmount();
    }

    public int getScrollType() {
        return mouseWheelEvent.getScrollType();
    }

    public int getUnitsToScroll() {
        return mouseWheelEvent.getUnitsToScroll();
    }

    public int getWheelRotation() {
        return mouseWheelEvent.getWheelRotation();
    }

    @Override
    public MouseWheelEvent getInputEvent() {
        // The cast holds because the constructor hands the same wheel event to the base class.
        return (MouseWheelEvent) inputEvent;
    }
}
