package com.belsatro.util.swing.flextree;

/**
 * A module plugged into a {@link FlexibleTree}. What it does follows from the interfaces it
 * implements as well: content, labels, icons, selection handling, context menus, detail views.
 */
public interface TreeModule {
}
