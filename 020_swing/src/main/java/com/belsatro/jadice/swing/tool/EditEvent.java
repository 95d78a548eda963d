package com.belsatro.jadice.swing.tool;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.RenderControls;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.EventObject;

import javax.swing.JComponent;

/**
 * An EditEvent provides the details about an event that might
 * be consumed by a tool.
 *
 */
public abstract class EditEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * @param source The ViewComponent in which the event occured
     * @param event The form-level input event
     * @param page The page which was target of the event
     * @param pageIndex The index of the page for later reference
     * @param pageBounds The coordinates of the page on the screen
     */
    public static EditEvent create(final JComponent source, final InputEvent event, final Page page, final int pageIndex, final Rectangle pageBounds, final RenderControls pageRenderControls) {
		// MouseWheelEvent extends MouseEvent, so it must be tested first, or wheel events would be
		// wrapped as a plain MouseEditEvent.
		if (event instanceof MouseEvent) {
		    if (event instanceof MouseWheelEvent) {
		        return new MouseWheelEditEvent(source, (MouseWheelEvent) event, page, pageIndex, pageBounds, pageRenderControls);
		    }
            return new MouseEditEvent(source, (MouseEvent)event, page, pageIndex, pageBounds, pageRenderControls);
		} else if (event instanceof KeyEvent) {
			return new KeyEditEvent(source, (KeyEvent)event, page, pageIndex, pageBounds, pageRenderControls);
		}
		// Any other InputEvent subtype is rejected. A null event fails here with a
		// NullPointerException.
		throw new IllegalArgumentException("Don't know how to wrap a " + event.getClass());
	}

	private final Page page;
    private final RenderControls pageRenderControls;
    /**
     * Protected so subclasses can use the bounds and the raw event directly.
     */
    protected final Rectangle pageBounds;
    protected final InputEvent inputEvent;
	private final int pageIndex;

	/**
     * @param source The ViewComponent in which the event occured
     * @param event The form-level input event
     * @param page The page which was target of the event
     * @param pageIndex The index of the page for later reference
     * @param pageBounds The coordinates of the page on the screen
	 */
	EditEvent(final JComponent source, final InputEvent event, final Page page, final int pageIndex, final Rectangle pageBounds, final RenderControls pageRenderControls) {
		super(source);
		this.page = page;
		this.pageIndex = pageIndex;
		this.pageBounds = pageBounds;
		this.inputEvent = event;
        this.pageRenderControls = pageRenderControls;
	}

    /**
     * @return The ViewComponent in which the event occured
     */
	@Override
    public JComponent getSource() {
        // The cast holds because the constructors only take a JComponent source.
        return (JComponent) super.getSource();
    }

	/**
	 * @return The size of the page as rendered on the screen
	 */
	public Dimension getRenderedSize() {
		// Throws IllegalStateException when the event has no page.
		requireHavingPageContext();
		return pageBounds.getSize();
	}

	private void requireHavingPageContext() {
        if (!hasPageContext()) {
            throw new IllegalStateException("Can't provide this information unless I have a context page");
        }
    }

	/**
	 *  Returns the bounding rectangle in viewComponent coordinates of the rendering of a page
	 * 
	 * @return The bounds of the page in viewComponent coordinates
	 */
	public Rectangle getRenderedPageBounds() {
	    requireHavingPageContext();
        // A copy is returned, so callers cannot change the bounds the event uses for its
        // coordinates.
        return new Rectangle(pageBounds);
    }

	/**
	 * @return The form-level input event
	 */
	public abstract InputEvent getInputEvent();

    /**
     * @return for use in {@link Tool#render}
     */
    public RenderControls getPageRenderControls() {
        requireHavingPageContext();
        return pageRenderControls;
    }

    /**
     * @return whether or not this event is used
     */
	public boolean isConsumed() {
		// Consumed state lives on the wrapped InputEvent, so consuming here is also seen by every
		// other listener of that AWT event.
		return inputEvent.isConsumed();
	}

	/**
	 * claim ownership
	 */
	public void consume() {
        inputEvent.consume();
    }
	
	//Mostly delegated methods to InputEvent

	public int getModifiers() {
		return inputEvent.getModifiers();
	}

	public int getModifiersEx() {
		return inputEvent.getModifiersEx();
	}

	public long getWhen() {
		return inputEvent.getWhen();
	}

	public boolean isAltDown() {
		return inputEvent.isAltDown();
	}

	public boolean isAltGraphDown() {
		return inputEvent.isAltGraphDown();
	}

	public boolean isControlDown() {
		return inputEvent.isControlDown();
	}

	public boolean isMetaDown() {
		return inputEvent.isMetaDown();
	}

	public boolean isShiftDown() {
		return inputEvent.isShiftDown();
	}

	public int getID() {
		return inputEvent.getID();
	}

    /**
     * @return The page on which the event occured or null if it was outside any page
     */
    public Page getPage() {
        return page;
    }

    /**
     * @return The index of the page on which the event occured
     */
    public int getPageIndex() {
        // Not guarded by the page context check; without a page the value is whatever the creator
        // passed.
        return pageIndex;
    }

    /**
     * @return if the event carries page context
     */
    public boolean hasPageContext() {
        // Page context depends only on a non-null page. The bounds and render controls are only
        // given out when it is present.
        return null != getPage();
    }

	@Override
    public String toString() {
        return "EditEvent [page=" + page + ", inputEvent=" + inputEvent + ", pageRenderControls=" + pageRenderControls + ", pageBounds=" + pageBounds + ", pageIndex=" + pageIndex + "]";
    }
}
