/*
 * Switches a page view's tool manager to the pan tool while Space is held, then returns to the
 * tool that was active before. install registers one inner object both as the page view's key
 * listener and as the tool manager's activation policy, and remembers the policy it replaced.
 * uninstall puts that policy back only if it is still the current one. While Space is down, the
 * policy elects no active tool and offers the pan tool as feedback; otherwise it delegates to the
 * optional decorated policy, or returns null if none is set.
 */
package com.belsatro.jadice.netbeans.tools.viewer;

import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.pageview.PanTool;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.Tool;
import com.belsatro.jadice.swing.tool.ToolActivationPolicy;
import com.belsatro.jadice.swing.tool.ToolManager;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.List;

/**
 * Switches the tool manager of a {@link PageView} to the {@link PanTool} while the Space-key is
 * pressed.
 */
public final class SpacePanBehaviour {

  /**
   * {@link ToolActivationPolicy} that decorates the default tool activation policy to add the
   * behaviour when space is pressed.
   */
  private final class SpaceActivation implements ToolActivationPolicy, KeyListener {

    @Override
    public ActivationCandidate electActiveTool(List<ActivationCandidate> candidates, EditEvent trigger,
        ToolManager toolManager) {
      // spacePressed is set by keyPressed, so while Space is held this policy never elects a tool
      // of its own.
      if (spacePressed) {
        /*
         * return null while space is pressed
         */
        return null;
      }
      if (null != decoratedToolActivationPolicy) {
        return decoratedToolActivationPolicy.electActiveTool(candidates, trigger, toolManager);
      }
      return null;
    }

    public ActivationCandidate electFeedback(List<ActivationCandidate> candidates, EditEvent trigger,
        ToolManager toolManager) {
      if (spacePressed) {
        // The pan vote ignores the candidate list, so the hand cursor is offered whatever tools
        // asked for feedback.
        return new ActivationCandidate(PanTool.class, PAN_ACTIVATION_VOTE);
      }
      if (null != decoratedToolActivationPolicy) {
        return decoratedToolActivationPolicy.electFeedback(candidates, trigger, toolManager);
      }
      return null;
    }

    @Override
    public void keyPressed(KeyEvent e) {
      // Repeated keyPressed events while Space stays down find the pan tool already active, so
      // previousTool keeps the tool from before the first press rather than becoming PanTool.
      if (e.getKeyCode() == KeyEvent.VK_SPACE && tm.getActiveTool() != PanTool.class) {
        // This must be read before activate replaces the active tool.
        previousTool = tm.getActiveTool();
        spacePressed = true;
        tm.activate(PanTool.class);
        // Consuming the event keeps other key listeners from also acting on this Space press.
        e.consume();
      }
    }

    @Override
    public void keyReleased(KeyEvent e) {
      // The release acts only while the pan tool is still the active tool.
      if (e.getKeyCode() == KeyEvent.VK_SPACE && tm.getActiveTool() == PanTool.class) {
        // If no tool was active at the press, previousTool is null and the pan tool stays active
        // after release.
        if (previousTool != null) {
          tm.activate(previousTool);
        }
        previousTool = null;
        spacePressed = false;
        e.consume();
      }
    }

    @Override
    public void keyTyped(KeyEvent e) {
      // nop
    }

  }

  private static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

  /**
   * One shared vote for every instance, carrying the hand cursor as feedback.
   */
  private static final Tool.ActivationRequest PAN_ACTIVATION_VOTE =
      new Tool.ActivationRequest("pan page", HAND_CURSOR);

  private SpaceActivation activation;
  private PageView pageView;
  private Class<? extends Tool> previousTool;
  private ToolActivationPolicy previousToolActivationPolicy;
  private boolean spacePressed;
  private ToolManager tm;
  /**
   * Separate from previousToolActivationPolicy; while null, both elections return null when Space
   * is not pressed.
   */
  private ToolActivationPolicy decoratedToolActivationPolicy;

  /**
   * Sets the {@link ToolActivationPolicy} this class will decorate by adding the on-space-behaviour
   */
  public void setDecoratedToolActivationPolicy(
      ToolActivationPolicy decoratedToolActivationPolicy) {
    this.decoratedToolActivationPolicy = decoratedToolActivationPolicy;
  }

  /**
   * @see #setDecoratedToolActivationPolicy(ToolActivationPolicy)
   */
  public ToolActivationPolicy getDecoratedToolActivationPolicy() {
    return decoratedToolActivationPolicy;
  }

  /**
   * Precondition: pageView is non-null and this instance is not installed; a second install throws
   * even for the same view, until uninstall clears pageView.
   */
  public void install(PageView pageView) {
    if (pageView == null) {
      throw new IllegalArgumentException("pageView must not be null");
    }

    if (this.pageView != null) {
      throw new IllegalStateException(
          this.getClass().getSimpleName()
              + " must not be registered multiple times. Already registered with "
              + this.pageView);
    }

    this.pageView = pageView;
    this.tm = pageView.getToolManager();
    this.previousToolActivationPolicy = tm.getActivationPolicy();
    // Each install creates a fresh listener/policy object, which uninstall compares against and
    // removes.
    this.activation = new SpaceActivation();

    /*
     * Add the key listener that switches to the pan tool and make the tool manager use this
     * activation policy
     */
    pageView.addKeyListener(this.activation);
    tm.setActivationPolicy(this.activation);
  }

  public void uninstall() {
    if (this.pageView == null) {
      throw new IllegalStateException(this.getClass().getSimpleName()
          + " has not yet been installed");
    }

    // If something else replaced the policy after install, that policy is left in place.
    if (tm.getActivationPolicy() == this.activation) {
      /*
       * restore the previous activation policy
       */
      tm.setActivationPolicy(this.previousToolActivationPolicy);
    }

    // Clearing pageView here is what allows a later install.
    tm = null;
    pageView.removeKeyListener(this.activation);
    pageView = null;
  }
}
