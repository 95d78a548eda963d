package com.belsatro.jadice.swing.annotation.commands;

import com.belsatro.jadice.annotation.profiles.AnnotationFactory;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.action.CommandAction;
import com.belsatro.util.swing.action.injection.Parameter;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

public abstract class AbstractAnnotationModeCommand extends
    AbstractAnnotationCommand {

  private static final Logger log = LoggerFactory
                                      .getLogger(AbstractAnnotationModeCommand.class);

  
  /** 
   * Constant to indicate that an annotation is not supported.
   */
  protected static final int ANNO_NOT_SUPPORTED_MODE = Integer.MIN_VALUE;

  /**
   * SINGLE leaves annotation mode after one creation and MULTIPLE keeps it. AUTO keeps it only
   * when the command was triggered by a double click.
   */
  public enum CreateMode {
    SINGLE, MULTIPLE, AUTO
  }

  /**
   * AUTO unless the optional createMode parameter is injected.
   */
  private CreateMode createMode = CreateMode.AUTO;

  /**
   * Tells whether the given annotation create mode is the current one.
   * Warning: This only takes the annotation's createmode. EditModes of annotations must be
   * checked separately for regarding the state/selection of different annotations.
   * 
   * @param createMode given key of creation mode of certain annotation type.
   * @return <code>true</code> if the command can execute and the given factory is the
   *         annotation tool's current create mode
   */
  protected boolean isCurrentAnnotationType(AnnotationFactory createMode) {
    // Compares factories by identity (==). The same factory instance must be passed, not an equal
    // one.
    if (canExecute()) {
      return getPageView().getToolManager().getTool(AnnotationTool.class)
          .getCreateMode() == createMode;
    }
    
    return false;
  }

  /**
   * Resets the AnnotationTool resetting if necessary depending on the current
   * {@linkplain AbstractAnnotationModeCommand#getCreateMode()}.
   */
  @SuppressWarnings("unused")
  protected void respectAnnotationResetMode(final PageView pageView) {
    final AnnotationTool tool = getPageView().getToolManager().getTool(
        AnnotationTool.class);

    switch (createMode) {
      case AUTO:
        // if we have an action invocation event available we use this to
        // determine whether the user triggered the command via 2 clicks
        // (double-clicked) -> if so we automatically disable the auto reset
        final AWTEvent triggeringEvent = CommandAction.getLastTriggerEvent();
        // The event that triggered the command is preferred. Only when none is recorded is the
        // system event queue inspected.
        if (triggeringEvent != null) {
          if (triggeringEvent instanceof MouseEvent && null != tool) {
            final MouseEvent e = (MouseEvent) triggeringEvent;
            // Exactly two clicks keeps annotation mode; any other click count resets it after
            // creation. Non-mouse triggers leave the setting unchanged.
            tool.setResetAnnotationModeAfterCreation(e.getClickCount() != 2);
          }
        
        } else {
          // Polls the system queue until it holds an event or more than 1000 ms have passed.
          // peekEvent does not remove the event from the queue.
          final long currentTime = System.currentTimeMillis();
          AWTEvent event = null;
          do {
            event = Toolkit.getDefaultToolkit().getSystemEventQueue().peekEvent();
            if (System.currentTimeMillis() - currentTime > 1000) {
              break;
            }
          } while (event == null);
          // Without an event the reset setting is left as it was, and only a debug message is
          // logged.
          if (event == null) {
            log
                .debug("Could not retrieve a valid event object to detect click count, which is needed to lock annotation creation mode. ");
          } else {
            if (event instanceof MouseEvent && null != tool) {
                final MouseEvent e = (MouseEvent) event;
                tool.setResetAnnotationModeAfterCreation(e.getClickCount() != 2);
            }
          }
        }

        break;
      case SINGLE:
        // reset annotation mode after creation
        tool.setResetAnnotationModeAfterCreation(true);
        break;
      case MULTIPLE:
        // keep annotation mode
        tool.setResetAnnotationModeAfterCreation(false);
        break;

    }
  }

  @Override
  protected boolean canExecute() {
    if (!super.canExecute()) {
      return false;
    }
    final AnnotationTool annotationTool = getPageView().getToolManager()
        .getTool(AnnotationTool.class);
    return annotationTool != null;
  }

  @Parameter(optional = true)
  public void setCreateMode(final CreateMode createMode) {
    this.createMode = createMode;
  }

  public CreateMode getCreateMode() {
    return createMode;
  }

}
