/*
 * Tells the user, in a message dialog, that a file's type is unknown. The file is named when the
 * event comes from a DataNode.
 */
package com.belsatro.jadice.netbeans.filetypes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.loaders.DataNode;
import org.openide.util.NbBundle;

public final class OpenUnknown implements ActionListener {

  public void actionPerformed(ActionEvent e) {
    // Used as the message argument whenever the event source is not a DataNode.
    String file = "unknown";
    if(e.getSource() instanceof DataNode) {
      file = ((DataNode) e.getSource()).getName();
    }

    NotifyDescriptor d = new NotifyDescriptor.Message(NbBundle.getMessage(OpenUnknown.class, "UnknownDataObject.message", file));
    DialogDisplayer.getDefault().notify(d);
  }
}
