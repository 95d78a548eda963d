package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.jadice.swing.internal.gui.HoverButton;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.jadice.swing.tool.Tool;
import com.belsatro.jadice.swing.tool.ToolManager;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.action.injection.InjectedCommand;
import com.belsatro.util.swing.effect.EffectContainer;
import com.belsatro.util.swing.effect.EffectLayout;
import com.belsatro.util.swing.effect.FadeBox;
import com.belsatro.util.swing.plaf.LookAndFeelAddons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.Position;

/**
 * GalleryNavigationTool is a transparent overlay for PageView that flies in hinting next/prev page navigation.
 */
@SuppressWarnings("serial")
public class GalleryNavigationTool extends Tool {
    /** The key used to specify the next page command for this tool. */
    public static final String KEY_NEXT_PAGE_COMMAND = "GalleryNavigationNextPageCmd";
    /** The key used to specify the previous page command for this tool. */
    public static final String KEY_PREVIOUS_PAGE_COMMAND = "GalleryNavigationPreviousPageCmd";

    static {
        // Registers the UI defaults on class load, before any constructor reads the
        // GalleryNavigationTool keys.
        LookAndFeelAddons.contribute(new GalleryNavigationToolComponentAddon());
    }
    
    /**
     * Icon shape size in pixels; the path bounds become the icon size.
     */
    private final static float ICON_WIDTH = 15f;
    private final static float ICON_HEIGHT = 20f;
    
    /**
     * Overwritten by the constructor; UIManager.getInt yields 0 for a missing key, and a zone of 0
     * never shows either flyout.
     */
    private float flyoutZonePercent = 20f; 
    
    /**
     * {@link PathIcon} is the base for icons painted from a path.
     */
    private abstract static class PathIcon implements Icon {
        protected final GeneralPath gp = new GeneralPath();
        
        private Color rolloverColor;
        private Color enabledColor;
        private Color disabledColor;
        
        private final int w, h;
        
        public PathIcon(final Color enabledColor, final Color disabledColor, final Color rolloverColor) {
            this.rolloverColor = rolloverColor;
            this.enabledColor = enabledColor;
            this.disabledColor = disabledColor;
            
            // Runs inside this constructor, before subclass fields are initialised, so
            // implementations may use only static state and the given path.
            initPath(gp);
            
            // E.g. the next icon spans 0..15 by 0..20, giving 15x20.
            w = gp.getBounds().width;
            h = gp.getBounds().height;
        }
        
        /**
         * Primitive path setup, use the exported <b>gp</b> path as templete for the shape/path
         * to contribute by the suclass *relative* to (0|0). 
         * @param gp
         */
        abstract protected void initPath(GeneralPath gp);
        
        /* 
         * (non-Javadoc)
         * 
         * @see javax.swing.Icon#getIconHeight()
         */
        public int getIconHeight() {
            return h;
        }

        /* 
         * (non-Javadoc)
         * 
         * @see javax.swing.Icon#getIconWidth()
         */
        public int getIconWidth() {
            return w;
        }

        /* 
         * (non-Javadoc)
         * 
         * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
         */
        public void paintIcon(Component c, Graphics graphics, int x, int y) {
            Graphics2D g2 = (Graphics2D) graphics;

            // Path coordinates are relative to (0|0); translate to the requested position and undo
            // afterwards.
            g2.translate(x, y);
            
            // Rollover takes precedence over the enabled state.
            if (c instanceof JButton && ((JButton) c).getModel().isRollover()) {
                g2.setColor(rolloverColor);
            } else { 
                if (c instanceof JComponent && !((JComponent) c).isEnabled()) {
                    g2.setColor(disabledColor);
                } else {
                    g2.setColor(enabledColor);
                }
            }

            // A disabled JComponent leaves the icon blank; the shape is filled only when the
            // component is enabled or is not a JComponent.
            if(!(c instanceof JComponent) || ((JComponent) c).isEnabled()) {
                g2.fill(gp);
            }

            g2.translate(-x, -y);
        }

        /**
         * @param rolloverColor the rolloverColor to set
         */
        public void setRolloverColor(Color rolloverColor) {
            this.rolloverColor = rolloverColor;
        }

        /**
         * @param enabledColor the enabledColor to set
         */
        public void setEnabledColor(Color enabledColor) {
            this.enabledColor = enabledColor;
        }

        /**
         * @param disabledColor the disabledColor to set
         */
        public void setDisabledColor(Color disabledColor) {
            this.disabledColor = disabledColor;
        }
        
        /**
         * @return the rolloverColor
         */
        public Color getRolloverColor() {
            return rolloverColor;
        }
        
        /**
         * @return the enabledColor
         */
        public Color getEnabledColor() {
            return enabledColor;
        }
        
        /**
         * @return the disabledColor
         */
        public Color getDisabledColor() {
            return disabledColor;
        }
    }
    
    /**
     * A button free page navigation (simulates the flyout button.)
     */
    private static abstract class PageNav extends FadeBox implements ActionListener  {
        private static final long serialVersionUID = 1L;
        private static final Insets INSETS = new Insets(5, 5, 5, 5);

        /**
         * The content component
         */
        final JButton button;
        
        public PageNav(final Icon icon){
            super(Box.createHorizontalBox(), 1f, 0f);
            
            this.button = new HoverButton(icon);
            button.setOpaque(false);
            button.setContentAreaFilled(false);
            button.setFocusPainted(false);
            button.addActionListener(this);
            button.setRolloverEnabled(true);
            button.setBorderPainted(false);
            button.setMargin(INSETS);
            
            getContentPanel().add( button);
            // Starts disabled and fully transparent; handleMouseMoved enables it when the pointer
            // enters a flyout zone.
            setEnabled(false);
            setAlphaImmediate(0f);
        }
        
    }

    /**
     * Field defaults only; the constructor replaces the icon colours with UI defaults.
     */
    private final Color ROLLOVER_COLOR = new Color(255, 255, 255, 200);
    private final Color ENABLED_COLOR = new Color(255, 255, 255, 150);
    
    private final PathIcon nextIcon = new PathIcon(ENABLED_COLOR, ENABLED_COLOR, ROLLOVER_COLOR) {
        @Override
        protected void initPath(GeneralPath gp) {
            // Right-pointing chevron: tip at (15,10), inner notch at (10,10).
            gp .moveTo( 0, 0);
            gp .lineTo( ICON_WIDTH/3, 0);
            gp .lineTo( ICON_WIDTH, ICON_HEIGHT/2f);
            gp .lineTo( ICON_WIDTH/3, ICON_HEIGHT);
            gp .lineTo( 0, ICON_HEIGHT);
            gp .lineTo( 10f, ICON_HEIGHT/2f);
            gp .lineTo( 0, 0);
        }
    };

    private final PageNav nextPageNav = new PageNav(nextIcon) {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            ViewComponent viewComponent = getManager().getViewComponent();
            
            // Check for an injected command first
            Object commandObject = UIManager.get(KEY_NEXT_PAGE_COMMAND);
            // An injected command takes over completely; when it cannot execute, nothing happens.
            if(commandObject instanceof InjectedCommand){
                InjectedCommand nextPage = (InjectedCommand) commandObject;
                Context context = Context.get(viewComponent);
                if(context!=null && nextPage.canExecute(context)){
                    nextPage.execute(context);
                }
                // DO NOT do anything else, since if we do have a command object we assume it's enabled/disabled correctly 
            } else {
                // Fallback without a command: move one navigation step forward.
                if(null != viewComponent && viewComponent instanceof PageView) {
                    final PageView pageView = (PageView) viewComponent;
                    pageView.setCurrentPageIndex(pageView.getAdjacentNavigationIndex(Position.Bias.Forward));
                }
            } 
        }
    };
    
    private final PathIcon previousIcon = new PathIcon(ENABLED_COLOR, ENABLED_COLOR, ROLLOVER_COLOR) {
        @Override
        protected void initPath(GeneralPath gp) {
            // Mirror of the next icon: tip at (0,10), notch at (5,10).
            gp .moveTo( ICON_WIDTH, 0);
            gp .lineTo( ICON_WIDTH*2/3, 0);
            gp .lineTo( 0, ICON_HEIGHT/2f);
            gp .lineTo( ICON_WIDTH*2/3, ICON_HEIGHT);
            gp .lineTo( ICON_WIDTH, ICON_HEIGHT);
            gp .lineTo( ICON_WIDTH/3, ICON_HEIGHT/2f);
            gp .lineTo( ICON_WIDTH, 0);
        }
    };

    private final PageNav previousPageNav = new PageNav(previousIcon) {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            ViewComponent viewComponent = getManager().getViewComponent();
            
            // Check for an injected command first
            Object commandObject = UIManager.get(KEY_PREVIOUS_PAGE_COMMAND);
            if(commandObject instanceof InjectedCommand){
                InjectedCommand previousPage = (InjectedCommand) commandObject;
                Context context = Context.get(viewComponent);
                if(context!=null && previousPage.canExecute(context)){
                    previousPage.execute(context);
                }
                // DO NOT do anything else, since if we do have a command object we assume it's enabled/disabled correctly 
            } else {
                if(null != viewComponent && viewComponent instanceof PageView) {
                    final PageView pageView = (PageView) viewComponent;
                    pageView.setCurrentPageIndex(pageView.getAdjacentNavigationIndex(Position.Bias.Backward));
                }
            } 
        }
    };

    private boolean showAlways = true;

    /**
     * Constructs a new GalleryNavigationTool instance configured from the UI defaults.
     */
    public GalleryNavigationTool() {
        // These overridden setters forward to both navigation boxes and icons, which the field
        // initialisers have already created.
        setBorder(UIManager.getBorder("GalleryNavigationTool.border"));
        setOpaque(UIManager.getBoolean("GalleryNavigationTool.opaque"));
        setBackground(UIManager.getColor("GalleryNavigationTool.background"));
        
        setRolloverColor(UIManager.getColor("GalleryNavigationTool.rolloverColor"));
        setEnabledColor(UIManager.getColor("GalleryNavigationTool.enabledColor"));
        setDisabledColor(UIManager.getColor("GalleryNavigationTool.disabledColor"));
        setFlyoutZonePercent(UIManager.getInt("GalleryNavigationTool.flyoutZonePercent"));
    }

    /**
     * Sets the tool's border (delegates to the page navigation tools)
     * @see FadeBox#setBorder(javax.swing.border.Border)
     */
    public void setBorder(Border border) {
        // Only the two navigation boxes receive the border.
        previousPageNav.setBorder(border);
        nextPageNav.setBorder(border);
    }

    /**
     * Sets the tool's opaque (delegates to the page navigation tools)
     * @see FadeBox#setOpaque(boolean)
     */
    public void setOpaque(boolean isOpaque) {
        previousPageNav.setOpaque(isOpaque);
        nextPageNav.setOpaque(isOpaque);
    }
    
    /**
     * Sets the tool's background (delegates to the page navigation tools)
     * @see FadeBox#setBackground(java.awt.Color)
     */
    public void setBackground(Color bgColor) {
        previousPageNav.setBackground(bgColor);
        nextPageNav.setBackground(bgColor);
    }

    /**
     * Keeps the internal button state in sync with the PageView
     * @see com.belsatro.jadice.swing.tool.Tool#setManager(com.belsatro.jadice.swing.tool.ToolManager)
     */
    protected void setManager(final ToolManager manager) {
        super.setManager(manager);
        
        // Keeps the button enablement in step with page changes that happen without mouse
        // movement.
        if(null != manager && null != manager.getViewComponent() && manager.getViewComponent() instanceof PageView) {
            manager.getViewComponent().addPropertyChangeListener("currentPageIndex", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    PageView pageView = (PageView) manager.getViewComponent();
                    
                    int pageIndex = pageView.getCurrentPageIndex();
                    // E.g. with 5 pages, index 0 disables previous and index 4 disables next;
                    // index -1 disables both.
                    boolean prevEnable = pageView.getCurrentPageIndex() > 0;
                    boolean nextEnable = pageIndex != -1 && pageIndex < (pageView.getPageCount() - 1);
                    
                    // Calls the setter only when the state differs.
                    if(prevEnable != previousPageNav.button.isEnabled()) {
                        previousPageNav.button.setEnabled(prevEnable);
                    }
                    if(nextEnable != nextPageNav.button.isEnabled()) {
                        nextPageNav.button.setEnabled(nextEnable);
                    }
                }
            });
        } else {
            // Without a PageView the boxes are removed from any container they were added to.
            Container parent = previousPageNav.getParent();
            if(parent != null) {
                parent.remove(previousPageNav);
            }

            parent = nextPageNav.getParent();
            if(parent != null) {
                parent.remove(nextPageNav);
            }
        }
    }
    
    /* 
     * (non-Javadoc)
     * 
     * @see
     * com.belsatro.jadice.swing.tool.Tool#handleMouseMoved(com.belsatro.jadice.
     * swing.tool.MouseEditEvent, boolean)
     */
    protected void handleMouseMoved(final MouseEditEvent event, boolean toolSet) {
        // Only a PageView is supported.
        if(null == getManager() || null == getManager().getViewComponent() || !(getManager().getViewComponent() instanceof PageView)) {
            return;
        }
        final PageView pageView = (PageView) getManager().getViewComponent();
        EffectContainer container = EffectContainer.get(pageView);

        // Without an EffectContainer the boxes have nowhere to be shown.
        if(null == container) {
            return;
        }

        // Ensure that the components are *somehow* integrated into the current container structure
        if (previousPageNav.getParent() != container) {
            // Added lazily on each move, since the container can change; each box is pinned to its
            // own edge.
            container.add(previousPageNav, EffectLayout.Constraints.relative(EffectLayout.Edge.LEFT, 0f, false, true));
        }
        if (nextPageNav.getParent() != container) {
            container.add(nextPageNav, EffectLayout.Constraints.relative(EffectLayout.Edge.RIGHT, 0f, false, true));
        }
    
        final Rectangle visibleRect = pageView.getVisibleRect();
        // E.g. an 800 px wide visible area with 20 percent gives a 160 px zone at each edge.
        final double flyoutZone = visibleRect.getWidth()*flyoutZonePercent/100;
        final int pageIndex = pageView.getCurrentPageIndex();
        final boolean prevEnable = pageView.getCurrentPageIndex() > 0;
        // showAlways lets a box fly in even when its button is disabled; box visibility and button
        // enablement are kept separately.
        final boolean showPrev = (prevEnable||showAlways) && event.getX() < (visibleRect.getX() + flyoutZone);
        final boolean nextEnable = pageIndex != -1 && pageIndex < (pageView.getPageCount() - 1);
        final boolean showNext = (nextEnable||showAlways) && event.getX() > (visibleRect.getX() + visibleRect.getWidth() - flyoutZone);

        // The box's enabled state controls whether it is shown; the button's state controls
        // whether it can be clicked.
        if (showPrev != previousPageNav.isEnabled()) {
            previousPageNav.setEnabled(showPrev);
        }
        if (prevEnable != previousPageNav.button.isEnabled()) {
            previousPageNav.button.setEnabled(prevEnable);
        }

        if (showNext != nextPageNav.isEnabled()) {
            nextPageNav.setEnabled(showNext);
        }
        if (nextEnable != nextPageNav.button.isEnabled()) {
            nextPageNav.button.setEnabled(nextEnable);
        }
    }

    /**
     * @return the showAlways
     */
    public boolean isShowAlways() {
        return showAlways;
    }
    
    /**
     * Set this to true to always show the flyout navigation independent from
     * bounds hit (e.g in gallery mode if there is only one page).
     * @param showAlways Set true to show the navigation buttons always
     */
    public void setShowAlways(boolean showAlways) {
        // Takes effect on the next mouse move.
        this.showAlways = showAlways;
    }
    
    /**
     * Sets the rollover color for the GalleryNavigationTool's navigation
     * buttons.
     * @param rolloverColor the color to set as rollover color
     */
    public void setRolloverColor(Color rolloverColor) {
        nextIcon.setRolloverColor(rolloverColor);
        previousIcon.setRolloverColor(rolloverColor);
    }
    
    /**
     * Sets the enabled color for the GalleryNavigationTool's navigation
     * buttons.
     * @param enabledColor the color to set as enabled color
     */
    public void setEnabledColor(Color enabledColor) {
        nextIcon.setEnabledColor(enabledColor);
        previousIcon.setEnabledColor(enabledColor);
    }
    
    /**
     * Sets the disabled color for the GalleryNavigationTool's navigation
     * buttons.
     * @param disabledColor the color to set as disabled color
     */
    public void setDisabledColor(Color disabledColor) {
        nextIcon.setDisabledColor(disabledColor);
        previousIcon.setDisabledColor(disabledColor);
    }

    /**
     * Returns the color used for the rolled over navigation buttons.
     * @return the rollover color
     */
    public Color getRolloverColor() {
        // The setters keep both icons equal, so reading one suffices.
        return nextIcon.getRolloverColor();
    }
    
    /**
     * Returns the color used for the enabled navigation buttons.
     * @return the enabled color
     */
    public Color getEnabledColor() {
        return nextIcon.getEnabledColor();
    }
    
    /**
     * Returns the color used for the disabled navigation buttons.
     * @return the disabled color
     */
    public Color getDisabledColor() {
        return nextIcon.getDisabledColor();
    }

    /**
     * returns the width parameter that specifies the flyout zone for the controls
     */
    public float getFlyoutZonePercent() {
        return flyoutZonePercent;
    }
    
    /**
     * Specifies the width of the flyout zone for the controls depending on the width
     * of the displayed document. This parameter is relative and calculated in percent.
     */
    public void setFlyoutZonePercent(float flyoutZonePercent) {
        // Percent of the visible rectangle's width, measured from each edge; no range check, e.g.
        // 50 makes both zones meet in the middle.
        this.flyoutZonePercent = flyoutZonePercent;
    }
}
