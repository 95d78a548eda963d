package com.belsatro.jadice.netbeans.windows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;

import org.openide.awt.Actions;
import org.openide.util.HelpCtx;
import org.openide.windows.CloneableTopComponent;

/**
 * Hierarchical parent for {@link org.openide.windows.TopComponent}s
 * that contain a help file.
 */
public abstract class TopComponentWithHelp extends CloneableTopComponent {

    /**
     * Create actions for this module. Adds an entry for the help.
     */
    @Override
	public Action[] getActions() {
        super.getActions();
        if (getHelpCtx() != null) {
            // Copied into an ArrayList because the list from Arrays.asList has a fixed size and
            // cannot grow.
            final List<Action> actions = new ArrayList<Action>(Arrays.asList(super.getActions()));
            
            // A null entry is shown as a separator in NetBeans action menus.
            actions.add(null); // separator just to be sure
            
            final Action helpAction = Actions.forID("Help", "org.netbeans.modules.javahelp.HelpAction");
            // Replaces the action's display name with a fixed label.
            helpAction.putValue(Action.NAME, "Hilfe");
            actions.add(helpAction);
            
            return actions.toArray(new Action[actions.size()]);
        }
        // Without a help context the inherited actions are returned unchanged.
        return super.getActions();
    }

    /**
     * Returns the help context for this module.
     */
    public abstract HelpCtx getHelpCtx();

}
