/*
 * Fans out page view notifications to an ordered list of presentation rules. The constructor
 * subscribes to the view's render-controls inventory, to component resizes and to property
 * changes. Each hook calls one protected dispatcher, which walks the rule list in order. The
 * inventory listener is held in a local so it can be moved to the new inventory whenever the
 * view's renderControlsInventory property changes. Rules are registered through the live list
 * returned by getRules.
 */
package com.belsatro.jadice.swing.pageview;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.InventoryRenderSettingsEvent;
import com.belsatro.jadice.document.render.InventoryRenderSettingsListener;
import com.belsatro.jadice.document.render.RenderControlInventory;
import com.belsatro.jadice.document.render.RenderSettingsEvent;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PresentationRuleManager {
  /**
   * Copy-on-write, so a rule added or removed while a notification is being dispatched does not
   * disturb the loop in progress, which iterates over a snapshot.
   */
  private final List<PresentationRule> rules;
  private final PageView view;

  public PresentationRuleManager(PageView view) {
    this.rules = new CopyOnWriteArrayList<PresentationRule>();
    this.view = view;

    /*
     * Listen to the RCI and delegate change notifications
     * to the rules
     */
    final RenderControlInventory ric = view.getRenderControlsInventory();
    // A single listener instance is used for the manager's lifetime, so the very same object can
    // later be removed from an old inventory and added to a new one.
    final InventoryRenderSettingsListener rcil = new InventoryRenderSettingsListener() {
      public void inventoryChanged(InventoryRenderSettingsEvent evt) {
        PresentationRuleManager.this.renderSettingChanged(PresentationRuleManager.this.view, evt);
      }
    };
    ric.addInventoryRenderSettingsListener(rcil);

    view.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        viewResized(PresentationRuleManager.this.view);
      }
    });
    view.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        // A plain if rather than else-if, so a page change is passed on independently of the
        // branches below.
        if (evt.getPropertyName().equals("currentPageIndex")) {
          currentPageChanged(PresentationRuleManager.this.view,
                             PresentationRuleManager.this.view.getCurrentPage());
        }

        if (evt.getPropertyName().equals("pageLayoutStyle")) {
          pageLayoutStyleChanged(PresentationRuleManager.this.view,
                                 PresentationRuleManager.this.view.getPageLayoutStyle());
        } else if (evt.getPropertyName().equals("renderControlsInventory")) {
          // The old inventory comes from the event, while the new one is read back from the view
          // instead of the event's new value; a null new inventory leaves the listener attached
          // nowhere.
          final Object oldRci = evt.getOldValue();
          if ((null != oldRci) && (oldRci instanceof RenderControlInventory)) {
            ((RenderControlInventory) oldRci).removeInventoryRenderSettingsListener(rcil);
          }
          final RenderControlInventory newRci = PresentationRuleManager.this.view.getRenderControlsInventory();
          if (null != newRci) {
            newRci.addInventoryRenderSettingsListener(rcil);
          }
        }
      }
    });
  }

  protected void pageLayoutStyleChanged(PageView view, PageView.Layout newLayout) {
    // Rules run in list order on the calling thread; an exception from one rule keeps the rules
    // after it from seeing the notification.
    for (PresentationRule r : this.rules) {
      r.pageLayoutStyleChanged(view, newLayout);
    }
  }

  protected void renderSettingChanged(PageView view, RenderSettingsEvent rsce) {
    for (PresentationRule r : this.rules) {
      r.renderSettingChanged(view, rsce);
    }
  }

  protected void viewResized(PageView view) {
    for (PresentationRule r : this.rules) {
      r.viewResized(view);
    }
  }

  protected void currentPageChanged(PageView view, Page currentPage) {
    for (PresentationRule r : this.rules) {
      r.currentPageChanged(view, currentPage);
    }
  }

  /**
   * The live list itself, so adding to it registers a rule for all later notifications.
   */
  public List<PresentationRule> getRules() {
    return rules;
  }
}
