/*
 * Represents an opened file as a NetBeans data object built by a multi-file loader, whose viewer
 * is an AfpViewer constructed around this data object.
 */
package com.belsatro.jadice.afpViewer.pageView;

import com.belsatro.jadice.netbeans.filetypes.JadiceDataObject;
import com.belsatro.jadice.netbeans.filetypes.ViewerTopComponent;

import java.io.IOException;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiFileLoader;

public class AFPDataObject extends JadiceDataObject {

  public AFPDataObject(FileObject pf, MultiFileLoader loader) throws DataObjectExistsException, IOException {
    super(pf, loader);
  }

  @Override
  protected ViewerTopComponent createTopComponent() {
    return new AfpViewer(this);
  }
}
