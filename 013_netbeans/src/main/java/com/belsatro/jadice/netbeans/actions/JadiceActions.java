/*
 * Creates a Swing Action from a file in the NetBeans configuration filesystem. The file at the
 * given path resolves to its DataObject, whose InstanceCookie creates the instance that is cast to
 * Action. I/O and class-loading failures reach callers wrapped in JadiceActionsException.
 */
package com.belsatro.jadice.netbeans.actions;

import java.io.IOException;

import javax.swing.Action;

import org.openide.cookies.InstanceCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;

public class JadiceActions {
  public static Action getAction(String filePath) throws JadiceActionsException {

    FileObject actionFile = FileUtil.getConfigFile(filePath);
    try {
      DataObject actionObject = DataObject.find(actionFile);
      // load instances from DataObjects cookie object
      InstanceCookie ck = actionObject.getLookup().lookup(InstanceCookie.class);
      return (Action) ck.instanceCreate();
    }
    catch(IOException | ClassNotFoundException ex) {
      throw new JadiceActionsException(ex);
    }
  }

  public static class JadiceActionsException extends Exception {
    /**
     * Private, so only getAction creates this exception, always keeping the original failure as
     * its cause.
     */
    private JadiceActionsException(Throwable cause) {
      super(cause);
    }
  }
}
