package com.belsatro.jadice.swing.internal.gui;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.util.swing.effect.EffectContainer;
import com.belsatro.util.swing.effect.EffectLayout;
import com.belsatro.util.swing.effect.FadeBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

/**
 * Base for a fading toolbar placed above an annotation inside an EffectContainer; its opacity
 * follows the mouse distance.
 */
public abstract class HoverToolbar {

  /**
   * Fading box that lays out the toolbar buttons.
   */
  public static class ButtonStrip extends FadeBox {

    private static final long serialVersionUID = 1L;

    private final FlowLayout stripLayout;

    private final JComponent buttonGrid;

    /**
     * Instantiates a new button strip.
     */
    @SuppressWarnings("boxing")
    public ButtonStrip() {
      super(new JPanel(), 1.0f, 0.0f);

      // getInt yields 0 if the key is absent.
      setAnimationSteps(UIManager.getInt("Jadice.hover.toolbar.animationSteps"));

      stripLayout = new FlowLayout(FlowLayout.LEADING, 3, 3);

      // Inner panel holding all buttons in a flow layout.
      buttonGrid = new JPanel(stripLayout);
      buttonGrid.setBorder(UIManager.getBorder("Jadice.hover.toolbar.border"));
      buttonGrid.setOpaque(false);

      // border-layout - only holds our 1 subcomponent (the button grid)
      final JPanel processor = (JPanel) getContentPanel();
      processor.setLayout(new BorderLayout());
      processor.setOpaque(false);
      processor.add(buttonGrid, BorderLayout.CENTER);
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
      // Children added to the strip go into buttonGrid, so its flow layout and border apply to
      // them.
      buttonGrid.add(comp, constraints, index);
    }

    @Override
    public void remove(Component comp) {
      buttonGrid.remove(comp);
    }

    @Override
    public void remove(int index) {
      buttonGrid.remove(index);
    }

    @Override
    public void removeAll() {
      buttonGrid.removeAll();
    }
  }

  protected final EffectContainer effectContainer;

  /** The button strip. */
  protected final ButtonStrip buttonStrip;

  protected final ViewComponent viewComponent;

  private boolean alwaysFullyOpaque;

  protected Page currentPage;

  /**
   * Instantiates a new hover toolbar.
   * 
   * @param effectContainer
   *          the effect container
   * @param viewComponent
   *          the view component
   */
  public HoverToolbar(final EffectContainer effectContainer, final ViewComponent viewComponent) {
    this.effectContainer = effectContainer;
    this.viewComponent = viewComponent;

    buttonStrip = new ButtonStrip();
    buttonStrip.setName("annotation-hover-toolbar");
    buttonStrip.setEnabled(false);
    buttonStrip.setCursor(Cursor.getDefaultCursor());
    // Removes the strip from the container once an animation ends with the strip invisible; the
    // next activate adds it again.
    buttonStrip.addPropertyChangeListener("animationState", new PropertyChangeListener() {

      @Override
      @SuppressWarnings("boxing")
      public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getNewValue().equals("done") && !buttonStrip.isVisible()) {
          // The strip has faded out, so remove it from the container.
          HoverToolbar.this.effectContainer.remove(buttonStrip);
        }
      }
    });
  }

  /**
   * Creates a toggle button to be used for functionality governed by a <code>javax.swing.Action</code>.
   * 
   * @param action
   *          The <code>Action</code> to be performed
   * @return a toggle button used for the given <code>Action</code>
   */
  protected JComponent createToggleButton(Action action) {
    return new HoverToggleButton(action);
  }

  /**
   * Creates a button to be used for functionality governed by a <code>javax.swing.Action</code>.
   * 
   * @param action
   *          The <code>Action</code> to be performed
   * @return a button used for the given <code>Action</code>
   */
  protected JComponent createActionButton(Action action) {
    return new HoverButton(action);
  }

  /**
   * Update the location to fit best on the visible area. The componentOffset is used, when the handles around the
   * rectangle have to be part of the bounds.
   * 
   * @param currentPage
   *          the page the toolbar belongs to
   * @param annotationBounds
   *          the annotation bounds
   * @param componentOffset
   *          the component offset
   */
  public void updateLocation(Page currentPage, Rectangle annotationBounds, Point componentOffset) {
    // Kept so handleEditEvent can match events against this page.
    this.currentPage = currentPage;
    final Dimension buttonStripDim = buttonStrip.getPreferredSize();

    // Put the buttonStrip directly above the annotation's upper-left corner.
    Point location = new Point(annotationBounds.x + componentOffset.x, annotationBounds.y + componentOffset.y
                               - buttonStripDim.height);
    final Rectangle visibleRect = viewComponent.getVisibleRect();

    // Make sure the buttonStrip is inside the visible region.

    if (visibleRect.width < buttonStripDim.width) {
      // A strip wider than the view is centred on it: view width 200 and strip 260 put it 30
      // pixels left of the view.
      location.x = visibleRect.x - (buttonStripDim.width - visibleRect.width) / 2;
    } else {
      if (location.x < visibleRect.x) {
        location.x = visibleRect.x;
      }
      // Otherwise the strip is clamped into the view: view x 0, width 500, strip 120 and start x
      // 450 give 380.
      if ((location.x + buttonStripDim.width) > (visibleRect.x + visibleRect.width)) {
        location.x = visibleRect.x + visibleRect.width - buttonStripDim.width;
      }
    }

    if (visibleRect.height < buttonStripDim.height) {
      // The vertical axis follows the same rule: centred if too tall, otherwise clamped.
      location.y = visibleRect.y - (buttonStripDim.height - visibleRect.height) / 2;
    } else {
      if (location.y < visibleRect.y) {
        location.y = visibleRect.y;
      }

      if ((location.y + buttonStripDim.height) > (visibleRect.y + visibleRect.height)) {
        location.y = visibleRect.y + visibleRect.height - buttonStripDim.height;
      }
    }

    if (!buttonStrip.getLocation().equals(location)) {
      buttonStrip.setLocation(location);
    }
  }

  /**
   * Update the opacity of the buttonStrip, depending on its location to the mouse pointer.
   * 
   * @param override
   *          <code>true</code> to make the strip fully opaque regardless of the mouse position
   */
  @SuppressWarnings("boxing")
  protected void updateButtonStripAlpha(boolean override) {
    // A disabled strip keeps its current alpha.
    if (null != buttonStrip && buttonStrip.isEnabled()) {
      final Point mouseP = getEffectContainer().getMousePosition(true);
      if (null == mouseP) {
        return;// cursor is not over the component.
      }
      final Rectangle r = buttonStrip.getBounds();
      final int gap = UIManager.getInt("Jadice.hover.toolbar.hotZoneWidth");
      // Opaque when forced, or when the mouse lies strictly inside the strip bounds grown by gap
      // on each side. Strip x 100, width 80, gap 50: mouse x from 51 to 229 counts.
      boolean opaque = override
                       ||
                       alwaysFullyOpaque
                       ||
                       !((mouseP.x <= r.x - gap) || (mouseP.x >= r.x + r.width + gap) || (mouseP.y <= r.y - gap) || (mouseP.y >= r.y
                                                                                                                                + r.height + gap));
      // Outside the hot zone, alpha is coldOpacityPercent / 100.
      buttonStrip.setAlpha(opaque
          ? 1.0f
          : UIManager.getInt("Jadice.hover.toolbar.coldOpacityPercent") / 100.0f);
      // Hint for ToolTipManager
      if (!opaque) {
        // Turning the shared manager off hides a showing tooltip; the previous enabled state is
        // then restored.
        final ToolTipManager ttm = ToolTipManager.sharedInstance();
        final boolean enableState = ttm.isEnabled();
        ttm.setEnabled(false);
        ttm.setEnabled(enableState);
      }
    }
  }

  /**
   * Once active, the tool bar can be partly transparent.<br/>
   * It is controlled with {@link #updateButtonStripAlpha(boolean)}.
   * 
   * @return <code>true</code> if the tool bar is shown, otherwise <code>false</code>
   */
  public boolean isActive() {
    // True only while the strip is in the container and enabled.
    return isButtonStripAdded() && buttonStrip.isEnabled();
  }

  private boolean isButtonStripAdded() {
    // A negative index means the strip is not in the container.
    return getEffectContainer().getIndexOf(buttonStrip) >= 0;
  }

  public void setAlwaysFullyOpaque(boolean fullyOpaque) {
    this.alwaysFullyOpaque = fullyOpaque;
    // We might need to update the ButtonStrip
    updateButtonStripAlpha(true);
  }

  /**
   * Reacts on edit events to update the opacity of the {@link ButtonStrip}.
   * 
   * @param override
   *          not evaluated
   * @param evt
   *          the event
   */
  public void handleEditEvent(boolean override, EditEvent evt) {
    switch (evt.getID()) {
    case 503:
    case 502:
      // Forces full opacity only for events on this toolbar's page while the tool is active there;
      // otherwise the hot-zone test decides. Other event IDs are ignored.
      updateButtonStripAlpha(evt.getPage() == currentPage && isToolActiveOnTargetPage(evt));
      break;
    }
  }

  protected boolean isToolActiveOnTargetPage(EditEvent evt) {
    // Hook for subclasses; the default accepts every event.
    return true;
  }

  public EffectContainer getEffectContainer() {
    return effectContainer;
  }

  /**
   * Returns the component that forms the toolbar.
   * 
   * @return the button strip
   */
  public JComponent getEditorComponent() {
    return buttonStrip;
  }

  public ViewComponent getViewComponent() {
    return viewComponent;
  }

  /**
   * Shows the toolbar at the given location, adding it to the effect container if needed.
   * 
   * @param currentPage
   *          the page the toolbar belongs to
   * @param annotationBounds
   *          the annotation bounds
   * @param componentOffset
   *          the component offset
   */
  @SuppressWarnings("boxing")
  public void activate(final Page currentPage, Rectangle annotationBounds, Point componentOffset) {

    if (!isButtonStripAdded()) {
      // Alpha is set to 0 at once, so the later alpha change starts from fully transparent.
      buttonStrip.setAnimationSteps(UIManager.getInt("Jadice.hover.toolbar.animationSteps"));
      buttonStrip.setAlphaImmediate(0);
      getEffectContainer().add(buttonStrip, EffectLayout.Constraints.absolutePosition());
    }
    updateLocation(currentPage, annotationBounds, componentOffset);
    // Must come before updateButtonStripAlpha, which does nothing for a disabled strip.
    buttonStrip.setEnabled(true);
    updateButtonStripAlpha(true);
    buttonStrip.revalidate();
  }

  /**
   * Disables the button strip.
   */
  public void deactivate() {
    // Only disables the strip; it stays in the container, and isActive then returns false.
    buttonStrip.setEnabled(false);
  }
}
