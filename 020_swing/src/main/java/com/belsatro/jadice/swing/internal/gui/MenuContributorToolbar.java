/*
 * Builds a hover toolbar whose buttons come from a MenuContributor instead of a fixed set. On each
 * activation it clears the button strip and asks the contributor to fill a fresh root menu, using
 * a "ContextToolbar" contribution context bound to the view component's Context. It then turns
 * every non-empty group into a run of buttons, with a JSeparator between groups, before the
 * superclass activation runs. Submenu entries are dropped, CHECKBOX and RADIOBUTTON items become
 * toggle buttons, and any other entry becomes a plain action button.
 */
package com.belsatro.jadice.swing.internal.gui;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.effect.EffectContainer;
import com.belsatro.util.swing.menu.BasicMenuBuilder;
import com.belsatro.util.swing.menu.ContributionContext;
import com.belsatro.util.swing.menu.MenuBuilder;
import com.belsatro.util.swing.menu.MenuContributor;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.EventObject;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JSeparator;

public class MenuContributorToolbar extends HoverToolbar {

    private final MenuContributor menuContributor;

    public MenuContributorToolbar(MenuContributor menuContributor, EffectContainer effectContainer, ViewComponent viewComponent) {
        super(effectContainer, viewComponent);
        this.menuContributor = menuContributor;
    }

    @Override
    public void activate(Page page, Rectangle bounds, Point mouseLocation) {
        // Cleared first because initMenu only appends, so buttons from an earlier activation would
        // otherwise pile up.
        buttonStrip.removeAll();

        ContributionContext context = new ContributionContext() {
            @Override
            public String getMenuType() {
                return "ContextToolbar";
            }

            @Override
            public EventObject getEvent() {
                // No triggering event exists for a toolbar, so contributors receive null here.
                return null;
            }

            @Override
            public Context getContext() {
                return Context.get(MenuContributorToolbar.this.viewComponent);
            }
        };

        final BasicMenuBuilder.Menu rootMenu = new BasicMenuBuilder.Menu("root", menuContributor, null);
        final MenuBuilder bmb = new BasicMenuBuilder(menuContributor, rootMenu);
        menuContributor.contribute(context, bmb);
        initMenu(rootMenu);

        super.activate(page, bounds, mouseLocation);
    }

    private void initMenu(BasicMenuBuilder.Menu menu) {

        // Set to false only after a non-empty group is emitted, so separators fall between groups
        // and never lead; groups [A, empty, B] give A | B.
        boolean first = true;
        for (final BasicMenuBuilder.Group group : menu.groups.values()) {
            if (group.entries.isEmpty()) {
                continue;
            }

            // A new ButtonGroup per group makes radio items exclusive only within their own group.
            final ButtonGroup toggleGroup = new ButtonGroup();

            if(!first) {
                buttonStrip.add(new JSeparator());
            }
            for (final BasicMenuBuilder.Entry entry : group.entries) {
                if (entry instanceof BasicMenuBuilder.Menu) {
                    // no submenus
                    continue;
                }
                buttonStrip.add(createItem(toggleGroup, entry));
            }

            first = false;
        }
    }

    private JComponent createItem(ButtonGroup toggleGroup, BasicMenuBuilder.Entry entry) {
        // The item type is read from the action's "ItemType" value; when it is absent or not one
        // of the two toggle types, the entry falls through to a plain action button.
        if(entry.action.getValue("ItemType") != null) {
            switch ((MenuBuilder.ItemType) entry.action.getValue("ItemType")) {
                case CHECKBOX:
                    return createToggleButton(entry.action);
                case RADIOBUTTON: {
                    final JComponent radio = createToggleButton(entry.action);
                    // createToggleButton returns a JComponent, so only AbstractButton results can
                    // join the ButtonGroup.
                    if (radio instanceof AbstractButton) {
                        toggleGroup.add((AbstractButton) radio);
                    }
                    return radio;
                }
                default:
                    break;
            }
        }
        return createActionButton(entry.action);
    }
}
