package com.belsatro.jadice.netbeans.utilities;

import com.belsatro.jadice.netbeans.actions.JadiceCommandAction;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.Component;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

import org.openide.awt.Actions;
import org.openide.awt.Toolbar;
import org.openide.cookies.InstanceCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.util.actions.Presenter;

/**
 * This class provides static methods to create a new toolbar from an folder in the NetBeans configuration.
 *
 */
public class ToolbarUtils {

    private static final Logger logger = LoggerFactory.getLogger(ToolbarUtils.class);

    /**
     * Builds one toolbar from a config folder. The entries of each subfolder, in their declared
     * order, become buttons or presenter components.
     */
    public static JToolBar createToolbar(final String toolbarFolder, final boolean separateToolbars, final boolean startWithSeparator) {

        final Toolbar toolbar = new Toolbar();
        toolbar.setRollover(true);
        
        // Get the root of the config file system:
        final FileObject root = FileUtil.getConfigRoot();
    
        // Read the folder that stores the configuration:
        FileObject fileObject = null;
        
        try {
            // Creates the folder if it is missing. On failure the error is logged and the
            // IllegalStateException below is thrown.
            fileObject = FileUtil.createFolder(root, toolbarFolder);
        } catch (final IOException ex) {
            logger.error("Cannot create Toolbars folder.", ex);
        }
    
        if (fileObject == null) {
            throw new IllegalStateException("No Toolbars/");
        }
       
        // add a separator when the first entries should start with one
        if (startWithSeparator){
        	toolbar.addSeparator();
        }
        
        // Sorts children by their position attributes and logs warnings about inconsistent
        // ordering.
        for (final FileObject oneTbFolder: FileUtil.getOrder(Arrays.asList(fileObject.getChildren()), true)) {
            if (oneTbFolder.isFolder()) {
                
                // Add one new button:
                for (final FileObject oneTb: FileUtil.getOrder(Arrays.asList(oneTbFolder.getChildren()), true)) {
                    try {
                        
                        final DataObject dob = DataObject.find(oneTb);
                        
                        final InstanceCookie ck = dob.getCookie(InstanceCookie.class);
                        Object instanceObj;
                        
                        try {
                            // A missing cookie or any failure while creating the instance leaves
                            // instanceObj null, so nothing is added for this entry.
                            instanceObj = ck.instanceCreate();
                        } catch (final Exception ex) {
                            instanceObj = null;
                        }

                        if (instanceObj instanceof Presenter.Toolbar) {
                            toolbar.add(((Presenter.Toolbar) instanceObj).getToolbarPresenter());
                            // A presenter supplies its own component, so the Action and Component
                            // handling below is skipped.
                            continue;
                            
                        } else if (instanceObj instanceof Action) {
                            
                            final Action action = (Action) instanceObj;
                            
                            final JButton button = new JButton();
                            // Request 24px icons for the toolbar button
                            button.putClientProperty("PreferredIconSize", new Integer(24));
                            
                            if (instanceObj instanceof JadiceCommandAction) {
                             // Because the actionPerformed() method of the JadiceCommandAction class gets the
                                // ActionEvent as argument and uses its source and because Actions.connect() replaces that
                                // argument the action hast to be connected to the button by setting it into the button
                                button.setAction(action);
                                // setAction copies the action's name into the button text.
                                // Clearing it leaves an icon-only button.
                                button.setText("");

                            } else {
                                // Normally Actions.connect method is used to connect the action to the button
                                Actions.connect(button, action);
                            }
                            
                            toolbar.add(button);
                        }

                        // This also works when instanceObj is null
                        if (instanceObj instanceof Component){
                            toolbar.add((Component) instanceObj);
                        }

                    } catch (final DataObjectNotFoundException ex) {
                        // Only this entry is skipped, and the remaining entries are still
                        // processed.
                        logger.error("Menu item could not be created because the data object " + oneTb
                                + " was not found.", ex);
                    }
                }
            }
            // Added after every child of the root, whether it is a folder or not, including the
            // last one.
            if (separateToolbars) {
                toolbar.addSeparator();
            }
        }
        return toolbar;
    }
}
