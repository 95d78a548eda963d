package com.belsatro.jadice.swing.search.tool;

import com.belsatro.jadice.document.Selection;
import com.belsatro.jadice.document.util.SystemEnvironment;
import com.belsatro.jadice.swing.internal.tool.AbstractBaseTool;
import com.belsatro.jadice.swing.pageview.SelectionProvider;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.jadice.swing.tool.RenderParameters;
import com.belsatro.jadice.swing.tool.ToolManager;
import com.belsatro.util.swing.action.Context;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

/**
 * A tool that renders selections.
 */
public abstract class AbstractSelectionRendererTool extends AbstractBaseTool
    implements SelectionProvider {

    static {
        // Falls back to "\n" when the environment reports no line separator. LINE_ENDING
        // terminates each selection in getSelectedText.
        String lineSep = SystemEnvironment.getLineSeparator();
        if (lineSep == null || "".equals(lineSep)) {
            lineSep = "\n";
        }
        LINE_ENDING = lineSep;
    }

    /**
     * Blue at alpha 40 of 255 marks ordinary selections. The active selection uses alpha 80 so it
     * stands out.
     */
    public final static Color DEFAULT_SELECTION_COLOR = new Color(0, 0, 255, 40);
    public final static Color DEFAULT_ACTIVE_SELECTION_COLOR = new Color(0, 0, 255, 80);
    /**
     * Property names have the form "<tool prefix>.SelectionBus.selections" and "<tool
     * prefix>.SelectionBus.activeSelection". Other tools' listeners match on this infix.
     */
    protected static final String SEL_BUS_PROPERTY_PREFIX = "SelectionBus.";

    protected static final String LINE_ENDING;

    private Selection activeSelection;

    private Color activeSelectionColor = DEFAULT_ACTIVE_SELECTION_COLOR;

    /**
     * Set when the context could not be notified. The update is retried after each edit event.
     */
    private boolean pendingTextSelectionUpdate;

    /**
     * Clears this tool's selections when another tool publishes selections.
     */
    private final PropertyChangeListener propertyChangeListener;

    /**
     * Read only through isRemoveOnClick, so a subclass overriding that method decides instead of
     * this field.
     */
    private boolean removeOnClick;

    private Color selectionColor = DEFAULT_SELECTION_COLOR;

    private final String selectionsChangedPropertyName;

    private List<? extends Selection> selections;

    private final String toolNamePrefix = ToolManager
            .getToolPropertyPrefix(this.getClass());

    private final String activeSelectionChangedPropertyName;

    /**
     * Create a new instance.
     */
    protected AbstractSelectionRendererTool() {
        selectionsChangedPropertyName = toolNamePrefix + "."
                + SEL_BUS_PROPERTY_PREFIX + "selections";

        activeSelectionChangedPropertyName = toolNamePrefix + "."
                + SEL_BUS_PROPERTY_PREFIX + "activeSelection";

        propertyChangeListener = new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {

                String name = evt.getPropertyName();

                /*
                 * remove the properties if someone else has set them
                 */
                if (name.contains(SEL_BUS_PROPERTY_PREFIX)
                        && !name.startsWith(toolNamePrefix)
                        && evt.getNewValue() != null) {
                    doSetSelections(null);
                }

            }
        };

    }

    protected final List<? extends Selection> doGetSelections() {
        return getSelections();
    }

    /**
     * Set the active selection and update the SelectionBus
     * 
     * @param activeSelection
     *            the new active selection
     */
    protected final void doSetActiveSelection(Selection activeSelection) {

        ToolManager manager = getManager();
        // The previous value is kept so that listeners receive both the old and the new active
        // selection.
        Selection oldValue = this.activeSelection;

        this.activeSelection = activeSelection;

        /*
         * Update SelectionBus
         */
        if (manager != null) {

            manager.toolPropertyChanged(this, activeSelectionChangedPropertyName,
                    oldValue, activeSelection);
        }
    }

    /**
     * Replace the selection.
     * 
     * @param newSelections
     *            the List of Selections which will be the new selection.
     */
    protected final void doSetSelections(
            final List<? extends Selection> newSelections) {
        ToolManager manager = getManager();
        List<? extends Selection> oldValue = selections;

        // The caller's list is stored, not copied, and it is stored before anyone is notified, so
        // listeners already see it through getSelections.
        selections = newSelections;
        updateTextSelection();

        /*
         * Update SelectionBus
         */
        if (manager != null) {

            manager.toolPropertyChanged(this, selectionsChangedPropertyName, oldValue, selections);
        }

        updateToolbarVisibility();
    }

    public final Selection getActiveSelection() {
        return activeSelection;
    }

    /**
     * @return the activeSelectionColor
     * @see #setActiveSelectionColor(Color)
     */
    protected Color getActiveSelectionColor() {
        return activeSelectionColor;
    }

    /**
     * Returns the currently selected text.
     * 
     * @return a String containing the selected text. Selections are separated by the line separator.
     */
    public String getSelectedText() {
        /*
         * Get the selections belonging to this tool.
         */
        final List<? extends Selection> l = doGetSelections();

        if (l != null) {
            // Every selection's text is followed by LINE_ENDING, including the last. An empty list
            // gives "".
            final Selection[] allSelections = l.toArray(new Selection[l.size()]);

            StringBuffer buf = new StringBuffer();

            for (Selection allSelection : allSelections) {
                buf.append(allSelection.getSelectedText()).append(
                        LINE_ENDING);
            }

            return buf.toString();
        } else {
            return "";
        }
    }

    /**
     * @return the selectionColor
     * @see #setSelectionColor(Color)
     */
    protected Color getSelectionColor() {
        return selectionColor;
    }

    /**
     * @return the selections or an empty list
     */
    public List<? extends Selection> getSelections() {
        // null is stored to mean "no selections" but is never returned.
        if (selections != null) {
            return selections;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Performs a context update that was deferred because no context was available earlier.
     */
    protected void afterHandleEditEvent(boolean skipped, EditEvent ev, Object evResult) {
        if (pendingTextSelectionUpdate) {
            updateTextSelection();
        }
    }

    /**
     * @return the removeOnClick
     * @see #setRemoveOnClick(boolean)
     */
    protected boolean isRemoveOnClick() {
        return removeOnClick;
    }

    @Override
    protected void handleEditEvent(boolean skipped, EditEvent event) {

        if (event.getID() == MouseEvent.MOUSE_CLICKED) {
            // Selections are removed before the superclass handles the click.
            removeSelection((MouseEditEvent) event);
        }

        super.handleEditEvent(skipped, event);
    }

    private void removeSelection(final MouseEditEvent ev) {
        if(isRemoveOnClick()) {

            if(shallRemoveOnClick(ev)) {
                doSetSelections(null);
                updateTextSelection();
            }
        }
    }


    /**
     * Overwritten in order to render the selections.
     * 
     * @param parameters
     *            The current parameters.
     */
    @Override
    protected void render(final RenderParameters parameters, final boolean reason) {
        super.render(parameters, reason);
        // Selections are drawn after the superclass rendering, so they appear on top of it.
        renderSelections(parameters, doGetSelections());
    }

    /**
     * This method renders the selections read from the list that are valid and belong to the
     * rendered page.
     */
    protected void renderSelections(final RenderParameters parameters,
            final List<? extends Selection> selectionsToRender) {

        // With no selections, the graphics context is left untouched.
        if (!selectionsToRender.isEmpty()) {

            Graphics2D g = parameters.getGraphics();
            Color initColor = g.getColor();
            g.setColor(getSelectionColor());

            AffineTransform oldTrans = g.getTransform();

            /*
             * Set the transformation also affected by the PageRenderControls.
             */
            final AffineTransform transform = parameters.getRenderControls()
                    .getBaseRenderSettings().getAffineTransform(
                            parameters.getPage().getSize());

            // Selection shapes are in page coordinates, so the page's base render transform maps
            // them to the display. It is restored below.
            g.transform(transform);

            /*
             * Read all selections.
             */
            for (final Selection sel : selectionsToRender) {

                // Invalid selections and those of other pages are skipped. Pages are compared by
                // identity.
                if (sel.isValid() && sel.getPage() == parameters.getPage()) {
                    // Identity comparison: an equal but distinct selection object is drawn with
                    // the ordinary color.
                    if (activeSelection == sel) {
                        g.setColor(activeSelectionColor);
                    } else {
                        g.setColor(selectionColor);
                    }
                    renderSelectionShapes(g, sel);
                }
            }

            /*
             * Reset graphics context.
             */
            g.setTransform(oldTrans);
            g.setColor(initColor);
        }
    }

    private void renderSelectionShapes(final Graphics2D g, final Selection sel) {
        /*
         * Render the selection's shape, if available.
         */
        Shape shape = sel.getShape();
        if (shape != null) {
            g.fill(shape);
        }
    }

    /**
     * @param activeSelectionColor
     *            the activeSelectionColor to set
     */
    protected void setActiveSelectionColor(Color activeSelectionColor) {
        this.activeSelectionColor = activeSelectionColor;
    }

    @Override
    protected void setManager(ToolManager manager) {
        // The old manager is read before super.setManager replaces it, so the listener can be
        // moved from the old manager to the new one.
        ToolManager oldManager = getManager();

        super.setManager(manager);

        if (oldManager != null) {
            oldManager.removePropertyChangeListener(propertyChangeListener);
        }

        if (manager != null) {
            manager.addPropertyChangeListener(propertyChangeListener);
        }
    }

    /**
     * Sets whether the selection shall be removed on mouse click. Default:
     * false.
     * 
     * @param removeOnClick
     *            the removeOnClick to set
     */
    protected void setRemoveOnClick(boolean removeOnClick) {
        this.removeOnClick = removeOnClick;
    }

    /**
     * Set the color that will be drawn as the selection.
     * 
     * @param selectionColor
     *            A Color
     */

    protected void setSelectionColor(Color selectionColor) {
        // null is rejected, so getSelectionColor never returns null.
        if (selectionColor == null) {
            throw new IllegalArgumentException(
                    "selectionColor must not be null");
        }
        this.selectionColor = selectionColor;
    }

    /**
     * Overwrite in order to inhibit selection removal from inheriting sub
     * classes. The method is only called when isRemoveOnClick returns
     * <code>true</code>.
     * 
     * @return flag that indicates whether the click shall remove the
     *         selection. true by default.
     */
    protected boolean shallRemoveOnClick(MouseEditEvent ev) {
        // Returning true makes every click remove the selections while removeOnClick is enabled.
        return true;
    }

    /**
     * Notifies the context of the view component that the selection changed. If no context is
     * available yet, the update is remembered and performed after the next edit event.
     */
    protected void updateTextSelection() {

        ToolManager manager = getManager();
        // Without a manager, view component or context, the update is deferred through
        // pendingTextSelectionUpdate.
        Context context = manager != null ? Context.get(manager.getViewComponent()) : null;
        if (context != null) {
            context.contextChanged();
            pendingTextSelectionUpdate = false;
        } else {
            pendingTextSelectionUpdate = true;
        }
    }

    public void clearSelection() {
        doSetSelections(null);
    }
}
