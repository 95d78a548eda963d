/*
 * Registers the look-and-feel defaults used by the annotation editor: a shared foreground color
 * and the borders drawn in it, section and context-menu colors taken from the UIManager when
 * present, a few sizes and counts, and two icon managers. Everything is added in
 * initBasicDefaults. It falls back to fixed colors when the Jadice hover keys are missing, and it
 * logs a warning instead of failing when an icon manager cannot be obtained.
 */
package com.belsatro.jadice.swing.annotation;

import com.belsatro.jadice.swing.BasicViewer;
import com.belsatro.jadice.swing.JadiceComponentAddon;
import com.belsatro.util.base.Colors;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.RoundedBorder;
import com.belsatro.util.swing.plaf.LookAndFeelAddons;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.UIManager;
import javax.swing.border.MatteBorder;

/**
 * Sets up defaults for components of the jadice swing annotation component.
 * 
 * 
 */
public class AnnotationToolComponentAddon extends JadiceComponentAddon {
  /**
   * Used only to warn about missing icon managers.
   */
  private static final Logger log = LoggerFactory
                                      .getLogger(AnnotationToolComponentAddon.class);

  /**
   * Constructor
   */
  protected AnnotationToolComponentAddon() {
    super("Annotations");
  }

  @Override
  protected void initBasicDefaults(final LookAndFeelAddons addon) {
    // One color feeds the foreground key and both borders, so changing it here changes all three
    // together.
    final Color annotationEditorForeground = new Color(235, 230, 230);
    add("editor.foreground", annotationEditorForeground);

    add("editor.comboBorder", new RoundedBorder(2, annotationEditorForeground, false, false));
    add("editor.sectionBorder", new MatteBorder(1, 0, 0, 0, annotationEditorForeground));

    // The hover foreground of the current UI is reused as the combo section background, and white
    // is used when that key is not set.
    Color sectionBackground = UIManager.getColor("Jadice.hover.foreground");
    if (sectionBackground == null) {
      sectionBackground = Color.WHITE;
    }
    add("editor.comboSectionBackground", sectionBackground, 100);
    
    //TODO Adapt styles 
    
    add("editor.lastRecentlyUsedCount", 8);
    add("editor.sampleFontSize", 14);

    add("editor.colorPickerSize", new Dimension(100, 100));

    // Likewise, the hover background is used for the context-menu border, falling back to black
    // with an alpha applied through Colors.alpha.
    Color contextMenuBackgroundColor = UIManager.getColor("Jadice.hover.background");
    if (contextMenuBackgroundColor == null) {
      contextMenuBackgroundColor = Colors.alpha(Color.BLACK, 180);
    }
    add("editor.contextMenuActionBorder", new RoundedBorder(3, contextMenuBackgroundColor));

    // Register annotation editor icons
    final IconManager iconManager = IconManager.getInstance(BasicViewer.class,
        "/com/belsatro/jadice/swing/annotation/resources/jadice-editor");

    // A missing icon set only loses its own icons: the other defaults are already registered, and
    // the annotation icons below are still tried.
    if (iconManager != null) {
      add(iconManager, "icons", 1);
    } else {
      log.warn("Could not add annotation editor icons. No iconmanager available for jadice-editor.");
    }

    // Register annotation icons
    final IconManager iconManager2 = IconManager.getInstance(BasicViewer.class,
        "/com/belsatro/jadice/swing/annotation/resources/jadice-annotations");
    if (iconManager2 != null) {
      add(iconManager2, "icons", 1);
    } else {
      log.warn("Could not add annotation icons. No iconmanager available for jadice-annotations.");
    }
  }

}
