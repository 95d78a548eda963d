package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.swing.JadiceComponentAddon;
import com.belsatro.util.swing.DropShadowBorder;
import com.belsatro.util.swing.RoundedBorder;
import com.belsatro.util.swing.plaf.LookAndFeelAddons;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;

import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * Look and feel addon for components handled by the pageview UI
 * 
 */
public class PageViewComponentAddon extends JadiceComponentAddon {

  protected PageViewComponentAddon() {
    super("PageView");
  }

  /**
   * Registers the basic defaults
   * 
   * @param laf the look and feel addons to register the defaults on
   */
  protected void initBasicDefaults(LookAndFeelAddons laf) {
    // border to draw a 1-pixel wide line on the outer edge of the border
    final LineBorder line = new LineBorder(Color.BLACK, 1);

    // border casting a shadow on the outside
    final DropShadowBorder shadow = new DropShadowBorder(0x80, 3);

    // border marking the current page
    final RoundedBorder currentPageBorder = new RoundedBorder(8, new Color(0, 0, 255, 0x50), true, true);

    // Registers BasicPageViewUI as the UI delegate class for the PageView component.
    add(".PageViewUI", BasicPageViewUI.class.getName());
    add("background", new PageViewBackgroundPainter());
    add("foreground", getColor("Panel.foreground"));
    add("unitScrollIncrementPercent", 10);
    add("blockScrollIncrementPercent", 50);

    // a stack of shadow and line borders
    add("pageBorder", new Border[] { shadow, line });
    // The same stack as pageBorder, with the translucent rounded marker placed between shadow and
    // line.
    add("currentPageBorder", new Border[] { shadow, currentPageBorder, line });

    add("debug.watermark.font", new Font("sans serif", Font.PLAIN, 36));
    // No transform (identity), with anti-aliasing and fractional metrics enabled.
    add("debug.watermark.fontrendercontext", new FontRenderContext(null, true, true));
    add("debug.watermark.text", "DEBUG MODE ON");
    add("debug.watermark.color", new Color(125, 125, 125, 255));

  }
}
