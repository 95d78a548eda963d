/*
 * Shows the zoom of a page view in a status panel made of a label and an editable combo box, and
 * lets the user pick a preset percentage, run one of the fit actions, or type a percentage.
 * contextChanged finds the page view and moves the property listener to it. Matching property
 * changes call updateInfo, which writes the zoom text into the combo through
 * TGASwingUtil.invokeLater. Because writing that text fires the combo's action listener,
 * updateInfo first sets inhibitNextAction, and the listener consumes that flag instead of changing
 * the zoom. addNotify attaches the listener and destroy removes it.
 */
package com.belsatro.jadice.appbase.status;

import com.belsatro.jadice.appbase.Reloadable;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.swing.BasicViewer;
import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.status.SnapIn;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.action.ContextListener;
import com.belsatro.util.swing.action.ContextUtils;
import com.belsatro.util.swing.action.DefaultActionFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

@SuppressWarnings("serial")
public class ZoomSnapIn extends JPanel implements ContextListener, SnapIn, Reloadable {
  /**
   * With getSimpleName giving "BaseRenderSettings", this is
   * "currentPageControls.BaseRenderSettings.zoom", which the listener compares against event
   * property names.
   */
  private static final String ZOOM_PROPERTY_NAME = new StringBuilder()
      .append("currentPageControls.")
      .append(BaseRenderSettings.class.getSimpleName())
      .append(".")
      .append("zoom")
      .toString();
  private static final long serialVersionUID = 1L;
  private final transient PropertyChangeListener listener = new PropertyChangeListener() {
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      final String propertyName = evt.getPropertyName();
      // Only these four names can change the shown zoom or the enabled state; every other property
      // event is ignored.
      if ("documentState".equals(propertyName)
          || "document".equals(propertyName)
          || ZOOM_PROPERTY_NAME.equals(propertyName)
          || "currentPageIndex".equals(propertyName)) {
        updateInfo();
      }
    }
  };

  /**
   * Null until contextChanged finds a view; every use checks for null first.
   */
  protected PageView pageView;
  private final JComboBox currentZoom;

  /**
   * Installs a flat combo UI whose popup is at least as wide as its list, with a small arrow
   * button painted by hand.
   */
  private static class ZoomSnapInComboBox extends JComboBox {
    private ZoomSnapInComboBox(Vector<?> ctl) {
      super(ctl);
    }

    @Override
    public void updateUI() {
      setUI(new BasicComboBoxUI() {
        @Override
        protected ComboPopup createPopup() {
          BasicComboPopup pop = new BasicComboPopup(comboBox) {
            private static final long serialVersionUID = 1L;

            @Override
            protected Rectangle computePopupBounds(int px, int py, int pw, int ph) {
              // The combo is sized by the "100%" prototype, so without this the popup would cut
              // off entries wider than that.
              pw = Math.max(list.getPreferredSize().width, pw);
              return super.computePopupBounds(px, py, pw, ph);
            }
          };
          pop.getAccessibleContext()
              .setAccessibleParent(comboBox);
          return pop;
        }

        @Override
        protected JButton createArrowButton() {
          Color control = UIManager.getColor("ComboBox.buttonBackground");
          Color shadow = UIManager.getColor("ComboBox.buttonShadow");
          Color darkShadow = UIManager.getColor("ComboBox.buttonDarkShadow");
          Color highlight = UIManager.getColor("ComboBox.buttonHighlight");
          JButton button = new BasicArrowButton(BasicArrowButton.SOUTH, control, shadow, darkShadow, highlight) {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getPreferredSize() {
              // Using the minimum size keeps the arrow button from widening the narrow status-bar
              // combo.
              return getMinimumSize();
            }

            @Override
            public void paint(Graphics g) {
              boolean hot = getModel().isPressed();
              int w = getSize().width;
              int h = getSize().height;
              Color origColor = g.getColor();
              boolean isPressed = getModel().isPressed();
              @SuppressWarnings("hiding")
              boolean isEnabled = isEnabled();

              g.setColor(getBackground());
              g.fillRect(1, 1, w - 2, h - 2);
              // While pressed the border uses the shadow colour, otherwise the highlight colour.
              g.setColor(hot ? shadow : highlight);
              g.drawRect(0, 0, w - 1, h - 1);

              // Below 5 pixels in either direction only the background and border are drawn.
              if (h >= 5 && w >= 5) {
                if (isPressed)
                  g.translate(1, 1);
                // Example: w=16, h=20 gives min(16/3, 12/3) = min(5, 4) = 4, so a 4-pixel triangle
                // is drawn at (6, 8).
                int size = Math.max(Math.min((h - 4) / 3, (w - 4) / 3), 2);
                paintTriangle(g, (w - size) / 2, (h - size) / 2, size, direction, isEnabled);
                if (isPressed)
                  g.translate(-1, -1);
                g.setColor(origColor);
              } else
                g.setColor(origColor);
            }
          };
          button.setBorder(null);
          return button;
        }
      });
    }

    private static final long serialVersionUID = 1L;

  }

  /**
   * A preset entry; its toString, for example "150%", is what the combo shows for it.
   */
  class ZoomToAbsolute extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private final int zoom;

    public ZoomToAbsolute(int zoom) {
      this.zoom = zoom;
      putValue(SHORT_DESCRIPTION, zoom + "%");
    }

    @Override
    public String toString() {
      Object obj = getValue(SHORT_DESCRIPTION);
      return null != obj ? obj.toString() : getClass().getName();
    }

    @Override
    public void actionPerformed(ActionEvent a) {
      if (null != pageView) {
        // Converts percent to a factor, for example 150 becomes 1.5f, on the document controls'
        // render settings.
        pageView
            .getDocumentControls()
            .getBaseRenderSettings()
            .setZoom(zoom / 100f);
      }
    }

    @Override
    public boolean isEnabled() {
      // Checked by the combo listener before running, so presets do nothing without a view or
      // without pages.
      return null != pageView && pageView.getPageCount() > 0;
    }
  }

  /**
   * Set by updateInfo right before it selects text, and cleared by getAndSet in the combo
   * listener, so exactly one following action event is skipped.
   */
  private final AtomicBoolean inhibitNextAction = new AtomicBoolean(false);

  public ZoomSnapIn() {
    super(new FlowLayout(FlowLayout.LEFT, 0, 0));

    JLabel lbl =
        new JLabel(I18N.getBundle(ViewComponent.class)
            .getString("ZoomSnapIn.zoom") + " ");
    lbl.setFont(getFont());
    add(lbl);
    // installContext and createActions run inside the constructor, so overrides of them run before
    // subclass fields are initialised.
    Context context = installContext();
    context.addContextChangeListener(this);
    Vector<Action> ctl = createActions(context);
    currentZoom = new ZoomSnapInComboBox(ctl);
    currentZoom.setBorder(null);
    currentZoom.setEditable(true);
    currentZoom.setFont(UIManager.getFont("Panel.font"));
    currentZoom.setPrototypeDisplayValue("100%");
    // Shows every action without a scrollbar.
    currentZoom.setMaximumRowCount(ctl.size());
    currentZoom.setRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
          boolean cellHasFocus) {
        JComponent result = (JComponent)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        result.setFont(UIManager.getFont("Panel.font"));
        result.setBorder(null);
        return result;
      }

      private static final long serialVersionUID = 1L;
    });
    currentZoom.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (inhibitNextAction.getAndSet(false)) {
          return;
        }
        Object item = currentZoom.getSelectedItem();
        if (null != item && null != pageView) {
          // Items chosen from the list are Actions; typed text and text written by updateInfo
          // arrive as Strings.
          if (item instanceof Action) {
            Action action = (Action)item;
            if (action.isEnabled()) {
              action.actionPerformed(e);
            }
          } else {
            try {
              // Everything from the first "%" on is dropped: "150%" parses to 150, while "~67%"
              // leaves "~67", and "-" stays as it is; both throw and are ignored.
              int zoom = Integer.parseInt(item.toString().replaceAll("%.*", "").trim());
              BaseRenderSettings settings = pageView.getDocumentControls().getBaseRenderSettings();
              // The zoom is written only when it differs, so retyping the current value causes no
              // change.
              if (zoom / 100f != settings.getZoom()) {
                settings.setZoom(zoom / 100f);
              }
            } catch (NumberFormatException nfe) {
              // ignored
            }
          }
        }
        // Queued after every handled event, this moves focus out of the editor, back up the focus
        // cycle.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            Component cmp = currentZoom.getEditor().getEditorComponent();
            cmp.transferFocusUpCycle();
          }
        });
      }
    });
    add(currentZoom);
  }

  protected Context installContext() {
    return Context.install(this, Context.Children.ALL, Context.Ancestors.ALL);
  }

  /**
   * Six fixed presets followed by four actions from the action factory, all bound to this panel's
   * context.
   */
  protected Vector<Action> createActions(Context context) {
    Vector<Action> ctl = new Vector<Action>();
    ctl.add(new ZoomToAbsolute(25));
    ctl.add(new ZoomToAbsolute(50));
    ctl.add(new ZoomToAbsolute(75));
    ctl.add(new ZoomToAbsolute(100));
    ctl.add(new ZoomToAbsolute(150));
    ctl.add(new ZoomToAbsolute(200));
    String resourceName = "/com/belsatro/jadice/swing/resources/actions.properties";
    DefaultActionFactory actionFactory = DefaultActionFactory.getInstance(resourceName);
    ctl.add(actionFactory.getAction(context, "ZoomFitBoth"));
    ctl.add(actionFactory.getAction(context, "ZoomFitWidth"));
    ctl.add(actionFactory.getAction(context, "ZoomFitHeight"));
    ctl.add(actionFactory.getAction(context, "ZoomToDeviceRes"));
    return ctl;
  }

  protected void updateInfo() {
    TGASwingUtil.invokeLater(new Runnable() {
      @Override
      public void run() {
        // The flag is set even when the view is null, because selecting "-" also fires the combo
        // listener.
        inhibitNextAction.set(true); // don't react if the action listener 
                                         // of the combo box is invoked...
        if (null != pageView) {
          float zoom = pageView.getCurrentPageControls().getBaseRenderSettings().getZoom();
          int z = Math.round(zoom * 100f);
          // Example: a zoom of 0.6667 rounds to 67 and 0.67 differs, so the text is "~67%"; a zoom
          // of 1.5 gives 150 and shows "150%".
          boolean exact = z / 100f == zoom;
          currentZoom.setSelectedItem((exact ? "" : "~") + z + "%");
        } else {
          // "-" cannot be parsed, so if it later reaches the listener it changes nothing.
          currentZoom.setSelectedItem("-");
        }
        // Typing is disabled while there is no view or the view has no pages.
        currentZoom.setEnabled(null != pageView && pageView.getPageCount() > 0);
      }
    });
  }

  @Override
  public void contextChanged(Context newContext) {
    PageView newPageView = null;
    // A PageView in the context is used first; otherwise the page view of a BasicViewer found
    // there is used.
    newPageView = ContextUtils.findFirst(newContext, PageView.class);
    if (null == newPageView) {
      BasicViewer viewer = ContextUtils.findFirst(newContext, BasicViewer.class);
      if (null != viewer) {
        newPageView = viewer.getPageView();
      }
    }
    // Returning here keeps the listener from being removed and added again for the same view.
    if (newPageView == pageView)
      return;
    if (null != pageView) {
      pageView.removePropertyChangeListener(listener);
    }
    pageView = newPageView;
    // While the panel is not displayable only the field is set; addNotify adds the listener later.
    if (null != pageView && isDisplayable())
      pageView.addPropertyChangeListener(listener);
    updateInfo();
  }

  /**
   * Adds the listener for a page view found while the panel was not yet displayable.
   */
  @Override
  public void addNotify() {
    super.addNotify();
    if (null != pageView) {
      // Removing first keeps the listener from being registered twice when contextChanged has
      // already added it.
      pageView.removePropertyChangeListener(listener);
      pageView.addPropertyChangeListener(listener);
      updateInfo();
    }
  }

  @Override
  public void destroy() {
    // Only the listener is removed; pageView stays set, so a later addNotify would attach it
    // again.
    if (null != pageView) {
      pageView.removePropertyChangeListener(listener);
    }
  }

  @Override
  public void init() {
  }
}
