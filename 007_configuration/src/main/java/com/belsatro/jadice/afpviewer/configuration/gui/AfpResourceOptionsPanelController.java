package com.belsatro.jadice.afpviewer.configuration.gui;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;

import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.Lookup;

/**
 * Base of the controllers of the resource configuration's options pages: each page has one panel,
 * created on first use, and all pages edit the configuration of the one
 * {@link AfpResourceConfigProvider} of the default Lookup.
 */
public abstract class AfpResourceOptionsPanelController extends OptionsPanelController
{
  private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

  private AfpResourceOptionsPanel<?> panel;

  private boolean changed;

  /**
   * @return a new panel for this page
   */
  protected abstract AfpResourceOptionsPanel<?> createPanel();

  /**
   * @return the provider shared by all pages
   */
  public AfpResourceConfigProvider getResourceProvider()
  {
    return Lookup.getDefault().lookup(AfpResourceConfigProvider.class);
  }

  private AfpResourceOptionsPanel<?> getPanel()
  {
    if (this.panel == null)
      this.panel = createPanel();
    return this.panel;
  }

  @Override
  public void update()
  {
    getPanel().load();
    this.changed = false;
  }

  @Override
  public void applyChanges()
  {
    getPanel().store();
    this.changed = false;
  }

  @Override
  public void cancel()
  {
    getPanel().cancel();
  }

  @Override
  public boolean isValid()
  {
    return getPanel().valid();
  }

  @Override
  public boolean isChanged()
  {
    return this.changed;
  }

  @Override
  public JComponent getComponent(final Lookup masterLookup)
  {
    return getPanel();
  }

  @Override
  public void addPropertyChangeListener(final PropertyChangeListener l)
  {
    this.pcs.addPropertyChangeListener(l);
  }

  @Override
  public void removePropertyChangeListener(final PropertyChangeListener l)
  {
    this.pcs.removePropertyChangeListener(l);
  }

  /**
   * Marks the page as changed and lets the options dialog check its validity again.
   */
  public void changed()
  {
    if (!this.changed)
    {
      this.changed = true;
      this.pcs.firePropertyChange(OptionsPanelController.PROP_CHANGED, false, true);
    }
    this.pcs.firePropertyChange(OptionsPanelController.PROP_VALID, null, null);
  }
}
