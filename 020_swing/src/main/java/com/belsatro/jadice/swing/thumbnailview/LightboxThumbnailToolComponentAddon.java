/*
 * Supplies look-and-feel defaults for LightboxThumbnailTool: colours derived from the hover
 * background and the ThumbnailView colours, the border, the activation timer delay, the hotzone
 * margins and the icons.
 */
package com.belsatro.jadice.swing.thumbnailview;

import com.belsatro.jadice.swing.JadiceComponentAddon;
import com.belsatro.util.base.Colors;
import com.belsatro.util.swing.ArrowIcon;
import com.belsatro.util.swing.plaf.LookAndFeelAddons;

import java.awt.Color;

import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class LightboxThumbnailToolComponentAddon extends JadiceComponentAddon
{
  /**
   * Contributes the ThumbnailView defaults as well, since the colours below are derived from
   * ThumbnailView keys.
   */
  static
  {
    LookAndFeelAddons.contribute(new ThumbnailViewComponentAddon());
  }

  protected LightboxThumbnailToolComponentAddon()
  {
    super("LightboxThumbnailTool");
  }

  protected void initBasicDefaults(LookAndFeelAddons addon)
  {
    Color bg = getColor("Jadice.hover.background");
    if (bg == null)
    {
      // Without a hover background the bar falls back to black at alpha 180 of 255.
      bg = Colors.alpha(Color.black, 180);
    }

    Color selectionBg = Colors.optimizeContrastColor(getColor("ThumbnailView.selectionBackground"), bg, 25);

    add("border", new Border[] { new EmptyBorder(0, 10, 0, 10), UIManager.getBorder("Jadice.hover.border") });
    add("delay", 500);
    // Margins are percentages of the bar's preferred height: with a 100 px bar and a visible area
    // ending at y 800, the bar opens once the mouse is below y 700 and stays open until it rises
    // above y 670.
    add("activationMargin", 100);
    add("deactivationMargin", 130);
    
    Color fg = Colors.optimizeForegroundContrast(getColor("ThumbnailView.foreground"), bg);
    add("foreground", fg);

    add("selectionBackground", selectionBg);
    add("selectionForeground", Colors.optimizeForegroundContrast(getColor("ThumbnailView.selectionForeground"), selectionBg));

    add("icons.button.open", new ArrowIcon(8, SwingConstants.NORTH, fg, fg));
    add("icons.button.close", new ArrowIcon(8, SwingConstants.SOUTH, fg, fg));

    add("icons.pin.un-pinned", UIManager.getIcon("Jadice.icons.pin.un-pinned"));
    add("icons.pin.pinned", UIManager.getIcon("Jadice.icons.pin.pinned"));
    
    }
}
