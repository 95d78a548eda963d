/*
 * Top component that shows a document in a BasicViewerContainer, below a toolbar built from a
 * configuration folder. The data-object constructor opens the primary file through the subclass's
 * JadiceFileOpener. It then puts the data object, the PageView and a Reopenable into the
 * component's lookup, which JadiceDataObject.open uses to reuse an open tab for the same object.
 * The component listens to the viewer's Context and renames itself after the loaded document on
 * each context change.
 */
package com.belsatro.jadice.netbeans.filetypes;

import com.belsatro.jadice.document.internal.JadL;
import com.belsatro.jadice.netbeans.license.PluginLicenseProvider;
import com.belsatro.jadice.netbeans.utilities.ToolbarUtils;
import com.belsatro.jadice.netbeans.windows.TopComponentWithHelp;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.action.ContextListener;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.MultiDataObject;
import org.openide.util.NbBundle;
import org.openide.util.lookup.Lookups;

/**
 * Top component which displays a document viewer.
 */
@SuppressWarnings("serial")
public abstract class ViewerTopComponent<T extends MultiDataObject, U extends JadiceFileOpener> extends TopComponentWithHelp implements ContextListener {
  private T storedObject;
  private U fileOpener;
  public static final String DEFAULT_TOOLBAR_FOLDER = "viewToolbars"; //$NON-NLS-1$

  private BasicViewerContainer basicViewerContainer;
  private JToolBar toolBar;

  private static final Logger logger = LoggerFactory.getLogger(ViewerTopComponent.class);

  public ViewerTopComponent() {

    // Must come first: it creates basicViewerContainer, which the listener registration below
    // needs. getToolbarFolder, getDefaultName and getDefaultTooltip are called during
    // construction, so subclass overrides run before the subclass's own field initializers.
    initComponents();

    setName(getDefaultName());

    setToolTipText(getDefaultTooltip());

    basicViewerContainer.getContext().addContextChangeListener(this);

    if(needsLicense()) {
      // Only shows a notice; the component is built whatever the result.
      checkLicense();
    }

  }

  public ViewerTopComponent(final T dataObject) {
    this();

    // Replaces the default tooltip set by this() with the file's display name.
    setToolTipText(FileUtil.getFileDisplayName(dataObject.getPrimaryFile()));
    // Assigned before the open call, which reads it back through getStoredObject.
    storedObject = dataObject;

    setFocusable(true);

    try {
      getFileOpener().openDocumentFromFile(FileUtil.toFile(getStoredObject().getPrimaryFile()));
    }
    catch(IOException ex) {
      logger.debug("Could not load file " + getStoredObject().getPrimaryFile() + "!", ex);
      String validationMessage = NbBundle.getMessage(ViewerTopComponent.class, "ViewerTopComomponent.couldNotLoadFile");
      DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(validationMessage, NotifyDescriptor.ERROR_MESSAGE));
    }

    // The Reopenable returns this same dataObject, so the identity comparison in JadiceDataObject
    // finds this tab.
    associateLookup(Lookups.fixed(dataObject, getPageView(), new Reopenable<T>() {
      public T reopen() {
        return dataObject;
      }
    }));
  }

  protected boolean needsLicense() {
    return true;
  }

  protected boolean checkLicense() {
    final JadL license = JadL.getLicense(this.getClass());
    String messageKey = null;
    if(license.isExpired() || !license.isValid()) {
      messageKey = "licenseInvalid";
    }
    // Checked second, so an evaluation licence that is also invalid shows the evaluation message;
    // the method returns true only when neither case applies.
    if(license.isEvaluation()) {
      messageKey = "licenseEvaluation";
    }
    if(messageKey != null) {
      final String message = org.openide.util.NbBundle.getBundle(PluginLicenseProvider.class).getString(messageKey);
      DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(message, NotifyDescriptor.INFORMATION_MESSAGE));
    }
    return messageKey == null;
  }

  protected Icon getBlindImage() {
    return (Icon) UIManager.get("Jadice.icons.blindimage");
  }

  /**
   * To be able return a name to display
   * 
   * @return name for display like file name
   */
  protected abstract String getDefaultName();

  /**
   * To be able return a tooltip for the component
   * 
   * @return tooltip to display
   */
  protected abstract String getDefaultTooltip();
  /**
   * Can be overridden to return the folder holding the toolbar contents.
   * 
   * @return toolbar folder, by default {@link #DEFAULT_TOOLBAR_FOLDER}
   */
  protected String getToolbarFolder() {
    return DEFAULT_TOOLBAR_FOLDER;
  }

  protected U getFileOpener() {
    // Created by createFileOpener on first use, then reused.
    if(fileOpener == null) {
      fileOpener = createFileOpener();
    }

    return fileOpener;
  }

  protected T getStoredObject() {
    return storedObject;
  }

  protected abstract U createFileOpener();

  public void contextChanged(Context source) {
    String newName;

    // Falls back to the default name when no document is loaded; setName is called only when the
    // name actually differs.
    if(getPageView() != null && getPageView().getDocument() != null) {
      newName = getPageView().getDocument().getName();
    }
    else {
      newName = getDefaultName();
    }

    if(getName().equals(newName) == false) {
      setName(newName);
    }
  }

  public PageView getPageView() {
    return basicViewerContainer.viewer.getPageView();
  }

  private void initComponents() {

    toolBar = ToolbarUtils.createToolbar(getToolbarFolder(), true, false);
    basicViewerContainer = new BasicViewerContainer();

    this.setLayout(new BorderLayout());
    toolBar.setRollover(true);

    add(toolBar, BorderLayout.PAGE_START);
    add(basicViewerContainer, BorderLayout.CENTER);
  }

}
