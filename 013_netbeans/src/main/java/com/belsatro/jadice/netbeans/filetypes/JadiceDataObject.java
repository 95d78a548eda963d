package com.belsatro.jadice.netbeans.filetypes;

import java.io.IOException;
import java.util.Set;

import org.netbeans.api.actions.Openable;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Opening reuses a window already showing this data object instead of creating a second one.
 */
public abstract class JadiceDataObject extends MultiDataObject implements Openable {
  public JadiceDataObject(FileObject primaryFile, MultiFileLoader loader) throws DataObjectExistsException, IOException {
    super(primaryFile, loader);
  }

  protected abstract ViewerTopComponent createTopComponent();

  @Override
  public void open() {
    TopComponent tc = findTopComponent();

    // A new top component is created only when none is open; either way it is then activated.
    if(tc == null) {
      tc = createTopComponent();
      tc.open();
    }

    tc.requestActive();
  }

  /**
   * Looks for an already open top component.
   * 
   * @return The top component or <tt>null</tt>, if no one was found.
   */
  private TopComponent findTopComponent() {

    // Look through all the open TopComponents, trying to identify the right one
    Set<TopComponent> openTopComponents = WindowManager.getDefault().getRegistry().getOpened();
    for(TopComponent tc : openTopComponents) {
      // Matches a window whose Reopenable returns the same instance, by identity, as this object's
      // lookup gives for its runtime class.
      if(tc.getLookup().lookup(Reopenable.class) != null && tc.getLookup().lookup(Reopenable.class).reopen() == getLookup().lookup(this.getClass())) { return tc;
      }
    }

    return null;
  }
}
