package com.belsatro.jadice.document.render;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.util.GraphicsEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The RenderControlInventory is the central component in supporting settings synchronization across a set of RenderControls and Pages.
 * To bind this RenderControlInventory to an Document, use the static methods 
 * {@link #bindInventoryToDocument(com.belsatro.jadice.document.Document, RenderControlInventory)} and to retrieve it the
 * method {@link #get(com.belsatro.jadice.document.Document)}.
 *
 * @see RenderSettingsListener
 *
 */
public abstract class RenderControlInventory {

  /**
   * The class name serves as the key under which the inventory is stored in the document's
   * properties.
   */
  private static final String INVENTORY = RenderControlInventory.class.getName();

  /**
   * The inventory registers itself as listener on every controls object it holds. This is how
   * changes reach settingsChanged.
   */
  private static class Inventory
      extends RenderControlInventory
      implements RenderSettingsListener {
    private final DefaultRenderControls documentRenderControl;
    /**
     * ConcurrentHashMap rejects null keys, so a null page is answered with null before any map
     * access.
     */
    private final Map<Page, DefaultRenderControls> pageRenderControls =
        new ConcurrentHashMap<Page, DefaultRenderControls>();
    /**
     * Iteration works on a copy, so listeners added or removed during dispatch do not affect the
     * running notification.
     */
    private final CopyOnWriteArrayList<InventoryRenderSettingsListener> listeners =
        new CopyOnWriteArrayList<InventoryRenderSettingsListener>();
    // enable settings synchronization as default
    private Synchronizer synchronizer = createDefaultSynchronizer();

    protected Inventory() {
      // fill up the document valid render settings
      DefaultRenderControls dr = new DefaultRenderControls();
      // Document controls start at the screen resolution of the local graphics environment.
      dr.getBaseRenderSettings().setDeviceResolution(GraphicsEnvironment.getScreenResolution());
      dr.addRenderSettingsListener(this);
      documentRenderControl = dr;
    }

    /**
     * Only the controls are copied. Inventory listeners start empty, and the synchronizer is the
     * default from the field initializer, not the source's.
     */
    protected Inventory(Inventory inventory) {
      if (inventory == null)
        throw new IllegalArgumentException("inventory may not be null.");

      // create a deep copy of the document render control
      documentRenderControl = inventory.documentRenderControl.createSnapshot();
      // Each copy gets this inventory as listener. Without it, changes on the copy would never be
      // dispatched.
      documentRenderControl.addRenderSettingsListener(this);

      // create a deep copy of page render controls
      for (Map.Entry<Page, DefaultRenderControls> e : inventory.pageRenderControls.entrySet()) {
        DefaultRenderControls pageRenderControl = e.getValue().createSnapshot();
        pageRenderControl.addRenderSettingsListener(this);
        // The Page instances themselves are shared with the source inventory as map keys.
        pageRenderControls.put(e.getKey(), pageRenderControl);
      }
    }

    @Override
    public RenderControlInventory createSnapshot() {
      return new Inventory(this);
    }

    @Override
    public RenderControls getDocumentRenderControl() {
      return documentRenderControl;
    }

    @Override
    public RenderControls getPageRenderControl(Page page, boolean create) {
      if (page == null) {
        return null;
      } else {
        DefaultRenderControls pageRenderControl = pageRenderControls.get(page);
        // Page controls are created only on request. They are built from the document controls and
        // registered before they are stored.
        if (null == pageRenderControl && create) {
          pageRenderControl = new DefaultRenderControls(documentRenderControl);
          pageRenderControl.addRenderSettingsListener(this);
          pageRenderControls.put(page, pageRenderControl);
        }
        return pageRenderControl;
      }
    }

    @Override
    public RenderControls getPageRenderControl(Page page) {
      return getPageRenderControl(page, false);
    }

    @Override
    public boolean hasPageRenderControl(Page page) {
      return null != getPageRenderControl(page, false);
    }

    @Override
    public void setSettingsSynchronizer(Synchronizer synchronizer) {
      this.synchronizer = synchronizer;
    }

    @Override
    public void settingsChanged(RenderSettingsEvent event) {
      // handle new settings
      Page p = null;
      // The comparison is by identity. Only the document controls run the synchronizer. Any other
      // source is searched among the page controls.
      if (documentRenderControl != event.getSourceControls()) {
        // seek for source (page)
        for (Map.Entry<Page, DefaultRenderControls> e : pageRenderControls.entrySet()) {
          if (event.getSourceControls() == e.getValue()) {
            p = e.getKey();
            break;
          }
        }
      } else {
        // fire synchronizer if available
        if (synchronizer != null) {
          // The synchronizer receives a copy of the page controls, not the live map view.
          synchronizer.documentRenderSettingsChanged(event, new ArrayList<RenderControls>(
                                                                                          pageRenderControls.values()));
        }
      }

      // fire inventory listeners
      InventoryRenderSettingsEvent ire = new InventoryRenderSettingsEvent(this, p, event);
      // Listeners are told about document and page changes alike. A null page means document
      // controls or a source not held here.
      for (InventoryRenderSettingsListener l : listeners) {
        l.inventoryChanged(ire);
      }
    }

    @Override
    public void addInventoryRenderSettingsListener(InventoryRenderSettingsListener listener) {
      // Null is rejected when adding and when removing.
      if (listener != null)
        listeners.add(listener);
      else
        throw new IllegalArgumentException("listener must not be null.");
    }

    @Override
    public void removeInventoryRenderSettingsListener(InventoryRenderSettingsListener listener) {
      if (listener != null)
        this.listeners.remove(listener);
      else
        throw new IllegalArgumentException("listener must not be null.");
    }

    @Override
    public List<InventoryRenderSettingsListener> getInventoryRenderSettingsListeners() {
      // A copy is returned, so changing it leaves the registered listeners unchanged.
      return new ArrayList<InventoryRenderSettingsListener>(listeners);
    }

  }

  /**
   * The synchronizer interface allows for a common, inter-control synchronization on settings changes from one or more
   * settings instances from another.
   */
  public static interface Synchronizer {
    /**
     * Method if one of the document render setting changed.
     *
     * @param event received event.
     * @param pageControls collection of all existing page render controls.
     */
    public void documentRenderSettingsChanged(RenderSettingsEvent event, Collection<RenderControls> pageControls);
  }

  /**
   * Copies a changed document property into each page's settings of the same class. Pages without
   * that settings type are skipped.
   */
  private static class DefaultSynchronizer
      implements Synchronizer {
    @Override
    public void documentRenderSettingsChanged(RenderSettingsEvent event, Collection<RenderControls> pageControls) {
      RenderSettings dsource = event.getSource();
      for (RenderControls control : pageControls) {
        RenderSettings psource = control.getSettings(dsource.getClass());
        if (psource != null) {
          // TextRenderSettings.update assigns the value without firing, so this copy does not
          // start another settingsChanged round.
          psource.update(event.getPropertyName(), dsource, event);
        }
      }
    }
  }

  /**
   * Retrieves the RenderControlInventory of the given document. The method determins if the given document already
   * have an existing instance. If not, it will return null.
   *
   * @param document the document that should be search at, must not be null.
   * @return the document's RenderControlInventory or null if not present.
   */
  public static RenderControlInventory get(Document document) {
    return get(document, false);
  }

  /**
   * Retrieves or creates the given RenderControlInvetory. The method determins if the given document already have an
   * existing controller. If so it returns the existing. Otherwise it will create a new default instance if requested.
   *
   * @param document the document that should be search at, must not be null.
   * @param create if true and no inventory are present, an default inventory will be bind to the document.
   * @return the document's RenderControlInventory, or null if not present and create is false.
   */
  public static RenderControlInventory get(Document document, boolean create) {
    if (document == null) {
      throw new IllegalArgumentException("document may not be null.");
    }
    // A property of any other type under this key counts as no inventory.
    Object found = document.getProperties().get(INVENTORY);
    RenderControlInventory inventory =
        found != null && found instanceof RenderControlInventory ? (RenderControlInventory) found : null;
    if (inventory == null && create) {
      inventory = new Inventory();
      // The put also replaces a non-inventory value stored under the key.
      bindInventoryToDocument(document, inventory);
    }
    return inventory;
  }

  /**
   * Creates a new instance of an default RenderControlInventory.
   * 
   * @return a new empty RenderControlInventory.
   */
  public static RenderControlInventory get() {
    // This inventory is not bound to any document.
    return new Inventory();
  }

  /**
   * Creates the default settings synchronizer. You can use them by settings the appropriete synchronizer to an
   * RenderControlInventory. Note: The use of a synchronizer will always cause an overhead that may slow down your
   * system. Use this only if really needed.
   */
  public static Synchronizer createDefaultSynchronizer() {
    return new DefaultSynchronizer();
  }

  /**
   * Allows binding of a RenderControlInventroy to a given document for later retrival. 
   * Don't forget to unbind the inventory, as otherwise the inventory will live as long as the document.
   * 
   * @param document the document to assosiate with the inventory, may not be null.
   * @param inventory the inventory to bind to the document, may not be null.
   * @return the inventory previously bound to the document, or null if none.
   */
  public static RenderControlInventory bindInventoryToDocument(Document document, RenderControlInventory inventory) {

    if (inventory == null)
      throw new IllegalArgumentException("inventory may not be null.");
    if (document == null)
      throw new IllegalArgumentException("document may not be null.");

    // An earlier binding is replaced. It is returned only if it was an inventory.
    Object old = document.getProperties().put(INVENTORY, inventory);
    return old != null && old instanceof RenderControlInventory ? (RenderControlInventory) old : null;
  }

  /**
   * Unbinds the inventory from the given document.
   * 
   * @param document
   * @return the previously document set inventory, or null if none.
   */
  public static RenderControlInventory unbindInventoryFromDocument(Document document) {
    if (document == null)
      throw new IllegalArgumentException("document may not be null.");

    Object old = document.getProperties().remove(INVENTORY);
    return old != null && old instanceof RenderControlInventory ? (RenderControlInventory) old : null;
  }

  /**
   * Returns the default render controls of the document. The returned RenderControls will include all
   * {@link RenderSettings} currently valid for a document. It needs to be regarded as read-only. Modification of the
   * settings may lead to inconsistencies across RenderControls.
   *
   * @return a RenderControls that contains valid render settings for the document.
   */
  public abstract RenderControls getDocumentRenderControl();

  /**
   * Gets the RenderControls for the given page.
   *
   * @param page the page to search for.
   * @return a RenderControls instance for the given page or null if no such for this page exist. In this case the
   *         document render controls have to be used.
   */
  public abstract RenderControls getPageRenderControl(Page page);

  /**
   * Gets the RenderControls for the given page.
   *
   * @param page the page to search for.
   * @param create if true and no controls exist for the page, new controls are created for it.
   * @return a RenderControls instance for the given page or null if no such for this page exist. In this case the
   *         document render controls have to be used.
   */
  public abstract RenderControls getPageRenderControl(Page page, boolean create);

  /**
   * Determins if the given page has an own controller.
   *
   * @param page the page to check.
   * @return true if there is an controller associated with it, false otherwise.
   */
  public abstract boolean hasPageRenderControl(Page page);

  /**
   * Returns an snapshot of this this RenderControlInventory.
   *
   * @see RenderControls#createSnapshot()
   * @return a snapshot of this RenderControlInventory.
   */
  public abstract RenderControlInventory createSnapshot();

  /**
   * Sets the settings synchronizer. This is the central component for settings synchronization of any kind. If
   * synchronization is not needed, set this component to null. The default is to use the
   * {@link #createDefaultSynchronizer()} that only updates document settings that share the same types
   * over all connected pages. For more complex synchronization mechanism write and use its own
   * synchronizer. Note: New instances and the copy constructor will use the DefaultSynchronizer per default. You need
   * to change this by hand if not wanted.
   *
   * @param synchronizer the Synchronizer to use, or null to disable copying.
   */
  public abstract void setSettingsSynchronizer(Synchronizer synchronizer);

  /**
   * Register an InventoryRenderSettingsListener to be notified by changes to the inventory.
   * 
   * @param listener the listener to be notified, may not be null.
   */
  public abstract void addInventoryRenderSettingsListener(InventoryRenderSettingsListener listener);

  /**
   * Removes an InventoryRenderSettingsListener to be notified by changes to the inventory. No effect if the listener
   * was not registered.
   * 
   * @param listener the listener to be notified, may not be null.
   */
  public abstract void removeInventoryRenderSettingsListener(InventoryRenderSettingsListener listener);

  /**
   * Returns a list of all InventoryRenderSettingsListeners currently registered with this RenderControlInventory.
   * The method only returns a snapshot of the found listeners.
   * 
   * @return the list of inventory render settings listeners.
   * @see #addInventoryRenderSettingsListener(InventoryRenderSettingsListener)
   * @see #removeInventoryRenderSettingsListener(InventoryRenderSettingsListener)
   */
  public abstract List<InventoryRenderSettingsListener> getInventoryRenderSettingsListeners();
}
