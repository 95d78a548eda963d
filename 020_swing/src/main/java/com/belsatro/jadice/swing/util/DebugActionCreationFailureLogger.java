/*
 * Listens to action, command and menu component creation and writes each reported problem to one
 * shared logger: failures at error level with their cause when one is given, warnings at warn
 * level and information at debug level. Every message names the factory by getFactoryName, or
 * "unknown" when the factory is null. For description "not found", factory "main" and name "open",
 * a failure reads Error 'not found' Source: main Description: open. Only one instance exists,
 * reached through getInstance; it holds no state of its own, so the same object can be registered
 * with many factories.
 */
package com.belsatro.jadice.swing.util;

import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.action.ActionCreationListener;
import com.belsatro.util.swing.action.CommandCreationAdapter;
import com.belsatro.util.swing.action.DefaultActionFactory;
import com.belsatro.util.swing.action.MenuComponentCreationListener;
import com.belsatro.util.swing.action.NamedActionFactory;
import com.belsatro.util.swing.action.NamedCommandFactory;
import com.belsatro.util.swing.action.NamedMenuComponentFactory;

public class DebugActionCreationFailureLogger extends CommandCreationAdapter implements
                                              ActionCreationListener, MenuComponentCreationListener {

  // attributes
  private static final Logger log = LoggerFactory.getLogger(DebugActionCreationFailureLogger.class);

  // singleton
  private static final DebugActionCreationFailureLogger instance = new DebugActionCreationFailureLogger();

  // constructor
  private DebugActionCreationFailureLogger() {}

  // getter
  public static final DebugActionCreationFailureLogger getInstance() {
    return instance;
  }

  /**
   * Failures are logged for any factory; a null factory is reported as "unknown". Only a
   * DefaultActionFactory adds its linked factory description.
   */
  public void creationFailure(NamedActionFactory factory, String actionName, String description, Throwable cause) {
 
        final String errorMsg = "Error '" + description + "' Source: " + (factory != null ? factory.getFactoryName() : "unknown")
            + " Description: " + actionName;
 
        // Passing the cause to the logger keeps its stack trace with the entry; a null cause gives
        // a message-only entry.
        if (cause != null) {
          log.error(errorMsg, cause);
        } else {
          log.error(errorMsg);
        }
        if (factory instanceof DefaultActionFactory) {
          // The linked factory description goes out at debug level, separate from the error line,
          // so it appears only when debug logging is enabled.
          log.debug(((DefaultActionFactory) factory).getLinkedFactoryDescription());
        }

    
  }

  public void creationInformation(NamedActionFactory factory, String actionName, String description) {
    log.debug("Information '" + description + "' Source: " + (factory != null ? factory.getFactoryName() : "unknown")
        + " Description: " + actionName);
  }

  public void creationWarning(NamedActionFactory factory, String actionName, String description) {
    log.warn("Warning '" + description + "' Source: " + (factory != null ? factory.getFactoryName() : "unknown")
        + " Description: " + actionName);
    // The extra description is written only for a DefaultActionFactory; any other factory gets
    // just the warning line.
    if (factory != null && factory instanceof DefaultActionFactory) {
      log.debug(((DefaultActionFactory) factory).getLinkedFactoryDescription());
    }
  }

  /**
   * As in the action overload, failures are logged for any factory, including null.
   */
  public void creationFailure(NamedCommandFactory factory, String commandName, String description, Throwable cause) {
    // Same message shape as the action overload, but commands have no linked-description step.
    final String errorMsg = "Error '" + description + "' Source: " + (factory != null ? factory.getFactoryName() : "unknown")
        + " Description: " + commandName;

    if (cause != null) {
      log.error(errorMsg, cause);
    } else {
      log.error(errorMsg);
    }
  }

  public void creationFailure(NamedMenuComponentFactory factory, String menuName, String description, Throwable cause) {
    final String errorMsg = "Error '" + description + "' Source: " + (factory != null ? factory.getFactoryName() : "unknown")
        + " Description: " + menuName;

    if (cause != null) {
      log.error(errorMsg, cause);
    } else {
      log.error(errorMsg);
    }
  }

  public void creationWarning(NamedMenuComponentFactory factory, String menuName, String description) {
    log.warn("Warning '" + description + "' Source: " + (factory != null ? factory.getFactoryName() : "unknown")
            + " Description: " + menuName);
        // The linked description is written only when the menu factory object is also a
        // DefaultActionFactory.
        if (factory != null && factory instanceof DefaultActionFactory) {
          log.debug(((DefaultActionFactory) factory).getLinkedFactoryDescription());
        }
  }

  public void creationInformation(NamedMenuComponentFactory factory, String menuName, String description) {
    log.debug("Information '" + description + "' Source: " + (factory != null ? factory.getFactoryName() : "unknown")
            + " Description: " + menuName);
  }
}
