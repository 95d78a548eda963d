package com.belsatro.jadice.afpviewer.configuration.gui;

import com.belsatro.jadice.format.modca.internal.resource.config.ResourceConfigException;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import javax.swing.JPanel;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

/**
 * Base of the detail editors shown under the master table: update copies the model into the
 * fields, updateDetailsPanelModel copies the fields back into the model.
 */
public abstract class AfpResourceDetailsPanel<T extends AfpResourceOptionsPanelModel>
  extends JPanel
{
  private T model;

  private final AfpResourceOptionsPanelController controller;

  public final String PROPERTY_NEW_VALIDATION_MESSAGE = "VALIDATION_CHANGED";

  private static final Logger logger = LoggerFactory
    .getLogger(AfpResourceDetailsPanel.class);

  /**
   * Constructor of abstract panel.
   * 
   * @param controller
   *          the {@link AfpResourceOptionsPanelController}
   */
  public AfpResourceDetailsPanel(final AfpResourceOptionsPanelController controller)
  {
    this.controller = controller;
  }

  /**
   * 
   * 
   * @return the {@link AfpResourceDetailsPanel#model}
   */
  protected T getModel()
  {
    return this.model;
  }

  /**
   * Sets the {@link AfpResourceDetailsPanel#model}.
   * 
   * @param model
   *          can be null
   */
  public void setModel(final T model)
  {
    this.model = model;
  }

  /**
   * Update the fields for an Object (for example the selected profile).
   * 
   * @throws ResourceConfigException
   */
  protected abstract void update() throws ResourceConfigException;

  /**
   * Takes over the information from the Underlying comopnents to the
   * {@link AfpResourceDetailsPanel#model}
   * 
   * @throws ResourceConfigException
   */
  protected abstract void updateDetailsPanelModel() throws ResourceConfigException;

  /**
   * Access method for delegating to underlying model.
   * 
   * @return true when the given details of the model are valid
   */
  protected boolean validateDetailsPanelModel()
  {
    try
    {
      // Requires a model; an access failure is shown to the user and counts as invalid.
      return getModel().validateDetail();
    }
    catch (final ResourceConfigException exception)
    {
      this.accessError(exception);
    }

    return false;
  }

  /**
   * @param exception
   *          to log.
   */
  protected void accessError(final ResourceConfigException exception)
  {
    final String validationMessage = NbBundle.getMessage(
                                                         AfpResourceDetailsPanel.class,
                                                         "AfpResourceDetailsPanel.error.accessFailed");
    DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(
                                                                     validationMessage,
                                                                     NotifyDescriptor.ERROR_MESSAGE));
    // The message is also stored in the model, so it appears with the other validation messages.
    getModel().setValidationMessages(validationMessage);
    logger.error("Access on resource configuration failed!", exception);
  }

  protected boolean valid()
  {
    try
    {
      // No model counts as valid, so an empty panel never blocks the master list; a failure here
      // is only logged, without a dialog.
      return (getModel() == null || getModel().validateDetail());
    }
    catch (final ResourceConfigException ex)
    {
      if (logger.isWarnEnabled())
      {
        logger
          .warn("Validation of Resource configuration details failed.", ex);
      }
    }
    return false;
  }

  /**
   * 
   * @return the {@link AfpResourceDetailsPanel#controller}
   */
  protected AfpResourceOptionsPanelController getController()
  {
    return this.controller;
  }
}
