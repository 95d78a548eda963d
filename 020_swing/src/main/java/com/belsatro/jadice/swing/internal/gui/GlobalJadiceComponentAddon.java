/*
 * Registers the viewer's look-and-feel defaults: hover colours and borders, toolbar animation
 * settings, selection colours, the hover button UI class, and icon, handle and cursor sets loaded
 * from classpath resources. Values are added under the addon's own names; HoverToolbar reads them
 * back with a "Jadice." prefix, for example Jadice.hover.toolbar.animationSteps. Each icon set
 * that cannot be loaded is logged and skipped, so the remaining sets still register.
 */
package com.belsatro.jadice.swing.internal.gui;

import com.belsatro.jadice.swing.BasicViewer;
import com.belsatro.jadice.swing.pageview.JadiceBackgroundIcon;
import com.belsatro.util.base.Colors;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.BubbleBorder;
import com.belsatro.util.swing.DropShadowBorder;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.RolloutBorder;
import com.belsatro.util.swing.plaf.AbstractComponentAddon;
import com.belsatro.util.swing.plaf.LookAndFeelAddons;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.Collection;

import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class GlobalJadiceComponentAddon extends AbstractComponentAddon {

  /**
   * Used only for warnings when an icon set cannot be loaded.
   */
  private static final Logger logger = LoggerFactory.getLogger(GlobalJadiceComponentAddon.class);

  /**
   * Instantiates a new global jadice component addon.
   */
  public GlobalJadiceComponentAddon() {
    super("Jadice");
  }

  /**
   * Registers the jadice colors, borders, icons and cursors as defaults.
   * 
   * @param addons
   *          the look and feel addons
   */
  protected void initBasicDefaults(final LookAndFeelAddons addons) {
    Color hoverOpaque = Color.BLACK;
    // Black with alpha 180 of 255, used for the hover background, hover border and thumbnail line
    // border.
    Color hoverTranslucent = Colors.alpha(hoverOpaque, 180);
    Color hoverBorder = hoverTranslucent;
    Color selectionBackground = Color.BLUE;
    // Moderate the selection color per default L&F color
    selectionBackground = lookupColor(selectionBackground, //
        new String[] { "TextField.selectionBackground", "nimbusSelectionBackground" });
    // The selection colour is adjusted against the translucent hover background, with 50 passed as
    // the contrast argument.
    selectionBackground = Colors.optimizeContrastColor(selectionBackground,
                                                       hoverTranslucent,
                                                       50);

    Color hoverForeground = Color.WHITE;

    add("hover.foreground", hoverForeground);
    add("hover.background", hoverTranslucent);
    add("hover.opaqueBackground", hoverOpaque);
    // False selects the translucent background over hover.opaqueBackground by default.
    add("hover.opaque", Boolean.FALSE);
    add("hover.border.color", new Color(235, 230, 230));
    add("hover.border", new RolloutBorder(8, 3, 3, 64, 1, hoverBorder));

    add("hover.selectionBackground", selectionBackground);
    // The selected-state text colour is derived from the white hover foreground and the final
    // selection background, so it follows the L&F lookup.
    add("hover.selectionForeground", Colors.optimizeForegroundContrast(hoverForeground, selectionBackground));

    add("hover.toolbar.border", new BubbleBorder(4, 0, hoverForeground, hoverBorder, 0, null, 0));
    // HoverToolbar applies this as the fade animation step count when the strip is created and
    // again each time it is added.
    add("hover.toolbar.animationSteps", Integer.valueOf(2));
    // HoverToolbar keeps the strip fully opaque while the mouse is within 50 pixels of its bounds.
    add("hover.toolbar.hotZoneWidth", Integer.valueOf(50));
    // Outside the hot zone the strip is drawn at 30 / 100.0f = 0.3 alpha.
    add("hover.toolbar.coldOpacityPercent", Integer.valueOf(30));

    // Two borders are registered together as an array: a drop shadow and a one-pixel translucent
    // line.
    add("thumbnail.border", new Border[] { new DropShadowBorder(128, 2, 2, 2), new LineBorder(hoverTranslucent, 1) });

    add("visibleBounds.border", new Border[] { new LineBorder(Color.RED, 1), new LineBorder(new Color(255, 0, 0, 80), 1) });

    final Color selectionColor = Color.BLUE;
    // The inactive fill uses alpha 80 and the active fill alpha 40, so an inactive selection is
    // drawn more strongly; both borders are solid blue.
    add("selection.inactive.color", Colors.alpha(selectionColor, 80));
    add("selection.active.color", Colors.alpha(selectionColor, 40));
    add("selection.inactive.border", new LineBorder(selectionColor, 1));
    add("selection.active.border", new LineBorder(selectionColor, 1));

    // The value is a class name; Swing's UIDefaults resolves UI class names by reflection through
    // the static createUI method that HoverButtonUI provides.
    add(".HoverButtonUI", HoverButtonUI.class.getName());

    // Background image icon sized 395 by 150.
    add("icons.blindimage", new JadiceBackgroundIcon(395, 150));

    // Each icon set is loaded from a resource path relative to BasicViewer's class.
    final IconManager extraIcons = IconManager.getInstance(BasicViewer.class,
                                                           "/com/belsatro/jadice/document/extra-images");
    if (extraIcons != null) {
      add(extraIcons, "icons", 1);
    }
    else {
      logger.warn("Could not add extra icons. No iconmanager available for extra-images.");
    }

    final IconManager viewerIcons24 = IconManager.getInstance(BasicViewer.class,
                                                              "/com/belsatro/jadice/swing/resources/jadice-viewer24");
    if (viewerIcons24 != null) {
      add(viewerIcons24, "icons", 1);
    }
    else {
      logger.warn("Could not add jadice 24 icons. No iconmanager available for jadice-viewer24.");
    }

    final IconManager viewerIcons16 = IconManager.getInstance(BasicViewer.class,
                                                              "/com/belsatro/jadice/swing/resources/jadice-viewer16");
    if (viewerIcons16 != null) {
      add(viewerIcons16, "icons", 1);
    }
    else {
      logger.warn("Could not add jadice 16 icons. No iconmanager available for jadice-viewer16.");
    }

    // The window icon is taken from the 16-pixel viewer set under the key window-icon.
    add("window.icon.image", viewerIcons16.getImage("window-icon"));

    final IconManager overlayIcons24 = IconManager.getInstance(BasicViewer.class,
                                                               "/com/belsatro/jadice/swing/resources/jadice-overlay24");
    if (overlayIcons24 != null) {
      add(overlayIcons24, "icons", 1);
    }
    else {
      logger.warn("Could not add jadice 24 overlay icons. No iconmanager available for jadice-overlay24.");
    }
    final IconManager overlayIcons16 = IconManager.getInstance(BasicViewer.class,
                                                               "/com/belsatro/jadice/swing/resources/jadice-overlay16");
    if (overlayIcons16 != null) {
      add(overlayIcons16, "icons", 1);

    }
    else {
      logger.warn("Could not add jadice 16 overlay icons. No iconmanager available for jadice-overlay16.");
    }

    final IconManager handleIcons = IconManager.getInstance(BasicViewer.class,
                                                            "/com/belsatro/jadice/swing/resources/jadice-handles");
    if (handleIcons != null) {
      // Handle images go under the handles group, not icons.
      add(handleIcons, "handles", 1);
    }
    else {
      logger.warn("Could not add jadice handle icons. No iconmanager available for jadice-handles.");
    }

    final IconManager cursorIcons = IconManager.getInstance(BasicViewer.class,
                                                            "/com/belsatro/jadice/swing/resources/jadice-cursors");
    if (cursorIcons != null) {
      // Cursor images are turned into cursors instead of being added as icons, each key prefixed
      // with "cursors.".
      addCursors(cursorIcons, "cursors.");
    }
    else {
      logger.warn("Could not add jadice cursors. No iconmanager available for jadice-cursors.");
    }
  }

  /**
   * Adds a custom cursor, centered on its image, for every image of the given icon manager.
   * 
   * @param im
   *          the icon manager providing the cursor images
   * @param prefix
   *          the key prefix, may be <code>null</code>
   */
  private void addCursors(IconManager im, String prefix) {
    // The double cast turns the untyped key collection into Collection<String>; every key is used
    // as a String.
    for (String key : (Collection<String>) (Collection) im.getAllKeys()) {
      Image image = im.getImage(key);
      // The hotspot is the image centre, so a 32 by 32 image gets (16, 16); a null prefix keeps
      // the bare key, and the key is also used as the cursor's name.
      add(prefix == null ? key : prefix + key,
          Toolkit.getDefaultToolkit().createCustomCursor(image,
                                                         new Point(image.getWidth(null) / 2, image.getHeight(null) / 2),
                                                         key));
    }
  }
}
