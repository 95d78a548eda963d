/*
 * Supplies the basic UI defaults for the gallery navigation overlay: its border, a delay and
 * activation margins, the icon colors and the width of the flyout zone.
 */
package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.swing.JadiceComponentAddon;
import com.belsatro.util.base.Colors;
import com.belsatro.util.swing.RolloutBorder;
import com.belsatro.util.swing.plaf.LookAndFeelAddons;

import java.awt.Color;

import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Jadice {@link LookAndFeelAddons} component addon for {@link GalleryNavigationTool}
 */
public class GalleryNavigationToolComponentAddon extends JadiceComponentAddon {

    /**
     * Protected constructor
     */
    protected GalleryNavigationToolComponentAddon() {
        super("GalleryNavigationTool");
    }
    
    /* (non-Javadoc)
     * @see com.belsatro.jadice.swing.JadiceComponentAddon#initBasicDefaults(com.belsatro.util.swing.plaf.LookAndFeelAddons)
     */
    protected void initBasicDefaults(LookAndFeelAddons laf) {
        // Retrieve the border for the Hover button or create a fallback
        Border buttonBorder = UIManager.getBorder("Jadice.hover.border");
        // Reuses a shared hover border if the look and feel registers one, else builds a local
        // fallback.
        if(buttonBorder==null){buttonBorder = new RolloutBorder(8, 3, 3, 64, 1, Colors.alpha(Color.BLACK, 180));}
        
        // The border is given as two borders: an empty border adding 10 pixels left and right, and
        // the button border.
        add("border", new Border[] {new EmptyBorder(0, 10, 0, 10), buttonBorder});
        
        add("delay", Integer.valueOf(500));
        
        add("activationMargin", Integer.valueOf(30));
        add("deactivationMargin", Integer.valueOf(110));
        
        // Default values
        add("rolloverColor", Color.WHITE, 200);
        add("enabledColor", Color.WHITE, 150);
        add("disabledColor", Color.WHITE, 150);
        
        // The tool reads this with UIManager.getInt; with 20, a visible width of 800 gives
        // 160-pixel zones at the left and right edges where the buttons appear.
        add("flyoutZonePercent", Integer.valueOf(20));
    }
}
