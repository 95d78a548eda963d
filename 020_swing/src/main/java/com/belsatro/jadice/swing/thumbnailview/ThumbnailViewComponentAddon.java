/*
 * Registers the ThumbnailView look-and-feel defaults: the UI delegate class, colours derived from
 * the standard Panel and List keys, drop-location indicator settings, the cell renderer, borders,
 * font and a focused-state key map.
 */
package com.belsatro.jadice.swing.thumbnailview;

import com.belsatro.jadice.swing.JadiceComponentAddon;
import com.belsatro.util.base.Colors;
import com.belsatro.util.swing.plaf.LookAndFeelAddons;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Component addon for the ThumbnailView component.
 */
public class ThumbnailViewComponentAddon extends JadiceComponentAddon
{
  protected static final int MINIMUM_CONTRAST = 25;

  public ThumbnailViewComponentAddon()
  {
    super("ThumbnailView");
  }

  /**
   * Lets subclasses register the same kind of defaults under another prefix.
   */
  protected ThumbnailViewComponentAddon(String string)
  {
    super(string);
  }

  protected void initBasicDefaults(LookAndFeelAddons lookAndFeel)
  {
    final Color background = getColor("Panel.background");
    final Color sbc = getColor("List.selectionBackground");

    // The list selection colour is adjusted to keep at least MINIMUM_CONTRAST against the panel
    // background, and the selection foreground is then chosen against that adjusted colour.
    final Color selectionBackground = Colors.optimizeContrastColor(sbc, background, MINIMUM_CONTRAST);

    add(".ThumbnailViewUI", BasicThumbnailViewUI.class.getName());
    add("background", background);
    add("foreground", getColor("List.foreground"));
    add("useDropLocationIndicator", false);
    add("dropLocationIndicatorWidth", 5);
    add("dropLocationIndicatorColorValid", new Color(100,100,100,100));
    add("dropLocationIndicatorColorInvalid", Color.DARK_GRAY);
    add("useDropLocationAnimation", true);
    add("dropLocationShift", 15);
    add("dropLocationRange", 3);

    add("DnD.gestureMotionThreshold", 40);

    // One renderer instance is stored as the default, so it has to be usable as a rubber stamp.
    add("cellRenderer", new DefaultThumbnailCellRenderer());
    add("pageBorder", UIManager.getBorder("Jadice.thumbnail.border"));
    add("visibleBoundsBorder", UIManager.getBorder("Jadice.visibleBounds.border"));
    add("font", getFont("List.font"));

    add("selectionBackground", selectionBackground);
    add("selectionForeground", Colors.optimizeForegroundContrast(getColor("List.foreground"), selectionBackground));

    add("focusSelectedCellHighlightBorder", UIManager.getBorder("List.focusSelectedCellHighlightBorder"));
    add("focusCellHighlightBorder", UIManager.getBorder("List.focusCellHighlightBorder"));

    // The array alternates keystroke and action name: Escape clears the selection, Space and Enter
    // navigate, Delete and Backspace remove.
    addInputMap(JComponent.WHEN_FOCUSED, "List.focusInputMap", new String[] {
        "ESCAPE", "clearSelection", "SPACE", "navigate", "ENTER", "navigate", "DELETE", "remove", "BACK_SPACE", "remove" });
  }
}
