/*
 * Abstract master/detail options panel. It shows a single-selection table of master objects under
 * a subclass-supplied label, with add and remove buttons, a subclass-supplied details panel below,
 * and a red read-only area for validation messages. A model created through createModel on first
 * use fills the table, holds the current detail and supplies the validation text. The controller
 * is told of edits through changed(). When the table selection changes, the details panel is first
 * written back into the model and validated. Only valid details let the view move to the new row;
 * otherwise the selection snaps back to the model's current detail. Configuration access failures
 * at any step go to accessError.
 */
package com.belsatro.jadice.afpviewer.configuration.gui;

import com.belsatro.jadice.format.modca.internal.resource.config.ResourceConfigException;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public abstract class AfpResourceOptionsPanel<M extends AfpResourceOptionsPanelModel>
  extends JPanel
{

  private final AfpResourceOptionsPanelController controller;
  private M model;
  /**
   * Kept so a later initializeListeners, after reInitializeView, can remove the old listener from
   * the details panel before adding a new one, instead of stacking duplicates.
   */
  private PropertyChangeListener detailsPanelListener;

  private static final Logger logger = LoggerFactory
    .getLogger(AfpResourceOptionsPanel.class);

  /**
   * Creates new form OptionsPanel
   * 
   * @param controller
   */
  protected AfpResourceOptionsPanel(final AfpResourceOptionsPanelController controller)
  {
    // Runs before subclass field initializers, yet initComponents already calls getDetailsPanel,
    // so a subclass must be able to return its panel at that point.
    this.controller = controller;
    initComponents();
    // Needs the table created by initComponents, so it must come second.
    initializeListeners();
  }

  private void initializeListeners()
  {

    this.masterSelection.getSelectionModel().addListSelectionListener(
                                                                      new ListSelectionListener()
                                                                      {
                                                                        public void valueChanged(
                                                                                                 final ListSelectionEvent e)
                                                                        {
                                                                          /*
                                                                           * Before
                                                                           * selecting
                                                                           * a
                                                                           * new
                                                                           * master
                                                                           * object
                                                                           * the
                                                                           * details
                                                                           * panel
                                                                           * have
                                                                           * to
                                                                           * be
                                                                           * validated
                                                                           * and
                                                                           * updated.
                                                                           */

                                                                          try
                                                                          {
                                                                            boolean updateFields = true;
                                                                            // With a current detail, the panel's fields are
                                                                            // copied into the model and checked. Invalid details
                                                                            // keep updateFields false, so the model keeps the
                                                                            // old detail and the view is not refreshed.
                                                                            if (AfpResourceOptionsPanel.this.model.getModelDetail() != null)
                                                                            {
                                                                              getDetailsPanel().updateDetailsPanelModel();
                                                                              if (!AfpResourceOptionsPanel.this
                                                                                .valid())
                                                                              {
                                                                                updateFields = false;
                                                                              }
                                                                            }
                                                                            if (updateFields)
                                                                            {
                                                                              // updateFields makes the newly selected table row
                                                                              // the model's detail.
                                                                              updateFields();
                                                                            }
                                                                            AfpResourceOptionsPanel.this.validationMessagesField
                                                                              .setText(AfpResourceOptionsPanel.this
                                                                                .getModel()
                                                                                .getValidationMessages());
                                                                            // Example: the user moves from row 2 to row 5. If
                                                                            // row 2's details are invalid, the detail is still
                                                                            // row 2, oldIndex is 2 and the selection is put back
                                                                            // on row 2. If they are valid, the detail is now row
                                                                            // 5 and row 5 is reselected. Putting the selection
                                                                            // back fires this listener once more, but that pass
                                                                            // reselects the row that is already selected, which
                                                                            // fires no further event, so it stops.
                                                                            final int oldIndex = AfpResourceOptionsPanel.this.model
                                                                              .getMasterTableModel()
                                                                              .getIndexOfObject(AfpResourceOptionsPanel.this.model
                                                                                .getModelDetail());
                                                                            AfpResourceOptionsPanel.this.masterSelection
                                                                              .getSelectionModel()
                                                                              .setSelectionInterval(oldIndex,
                                                                                                    oldIndex);
                                                                          }
                                                                          catch (final ResourceConfigException excpetion)
                                                                          {
                                                                            accessError(excpetion);
                                                                          }
                                                                        }
                                                                      });

    // Only set on a second call, which comes from reInitializeView.
    if (this.detailsPanelListener != null)
    {
      getDetailsPanel().removePropertyChangeListener(this.detailsPanelListener);
    }
    this.detailsPanelListener = new PropertyChangeListener()
    {

      public void propertyChange(final PropertyChangeEvent evt)
      {
        try
        {
          // Any property change fired by the details panel refreshes the table, the detail and the
          // messages.
          updateFields();
        }
        catch (final ResourceConfigException ex)
        {
          accessError(ex);
        }

      }
    };
    getDetailsPanel().addPropertyChangeListener(this.detailsPanelListener);
  }

  /**
   * Access method for updating the view.
   * 
   * @throws ResourceConfigException
   */
  protected void updateFields() throws ResourceConfigException
  {
    // Order matters: the table is refreshed first so that the selected row reflects current data.
    // That row is then made the detail, and only then is it pushed into the details panel.
    updateMasterFields();
    // getSelectedRow gives -1 when no row is selected; that value goes to the model unchanged.
    getModel().setModelDetail(this.masterSelection.getSelectedRow());
    updateDetailFields();
    this.validationMessagesField.setText(getModel().getValidationMessages());

  }

  /**
   * Access method for updating fields which depends on the master objects (e.g.
   * Profiles)
   * 
   * @throws ResourceConfigException
   */
  protected void updateMasterFields() throws ResourceConfigException
  {
    getModel().updateTable(this.masterSelection, this.model.getMasterTableModel());
    // Adding is allowed only while the current details are valid; removing only while a row is
    // selected.
    this.addMaster.setEnabled(valid());
    this.removeMaster.setEnabled(this.masterSelection.getSelectedRow() != -1);

  }

  /**
   * Access method for updating the fields of the details panel.
   * 
   * @throws ResourceConfigException
   */
  protected void updateDetailFields() throws ResourceConfigException
  {
    // The details panel gets the same model instance each time, so edits there land in this
    // panel's model.
    getDetailsPanel().setModel(getModel());
    getDetailsPanel().update();

  }

  /**
   * 
   * @return the {@link AfpResourceDetailsPanel}
   */
  protected abstract AfpResourceDetailsPanel getDetailsPanel();

  /**
   * Access method for reinitialize the view.
   */
  protected void reInitializeView()
  {
    // The components are rebuilt from scratch, including a new table without listeners.
    removeAll();
    initComponents();

    try
    {
      // The new table is filled before initializeListeners runs, so the fill does not trigger the
      // selection listener.
      getModel().updateTable(this.masterSelection, this.model.getMasterTableModel());
    }
    catch (final ResourceConfigException ex)
    {
      accessError(ex);
    }
    // Attaches the selection listener to the new table and swaps the details-panel listener.
    initializeListeners();
  }

  /**
   * This method is called from within the constructor to initialize the form.
   * WARNING: Do NOT modify this code. The content of this method is always
   * regenerated by the Form Editor.
   */
  // <editor-fold defaultstate="collapsed" desc="Generated
  // Code">//GEN-BEGIN:initComponents
  private void initComponents()
  {

    this.jScrollPane1 = new JScrollPane();
    this.jTextArea1 = new JTextArea();
    this.profilesLabel = new JLabel();
    this.addMaster = new JButton();
    this.removeMaster = new JButton();
    this.jScrollPane2 = new JScrollPane();
    this.masterSelection = new JTable();
    // Whatever getDetailsPanel returns is placed in the layout as the details area.
    this.jPanel1 = (JPanel)getDetailsPanel();
    this.validationMessagesField = new JTextArea();

    this.jTextArea1.setColumns(20);
    this.jTextArea1.setRows(5);
    this.jScrollPane1.setViewportView(this.jTextArea1);

    // Mnemonics.setLocalizedText reads an '&' in the text as the mnemonic marker and removes it
    // from the shown label.
    Mnemonics.setLocalizedText(this.profilesLabel, getMasterLabel());

    Mnemonics.setLocalizedText(
                               this.addMaster,
                               NbBundle.getMessage(
                                                   AfpResourceOptionsPanel.class,
                                                   "AfpResourceOptionsPanel.addMaster.text"));
    this.addMaster.addActionListener(new ActionListener()
    {
      public void actionPerformed(final ActionEvent evt)
      {
        addMasterActionPerformed(evt);
      }
    });

    Mnemonics.setLocalizedText(
                               this.removeMaster,
                               NbBundle.getMessage(
                                                   AfpResourceOptionsPanel.class,
                                                   "AfpResourceOptionsPanel.removeMaster.text"));
    this.removeMaster.addActionListener(new ActionListener()
    {
      public void actionPerformed(final ActionEvent evt)
      {
        removeMasterActionPerformed(evt);
      }
    });

    this.masterSelection.setFillsViewportHeight(true);
    this.masterSelection
      .setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    this.jScrollPane2.setViewportView(this.masterSelection);

    this.validationMessagesField.setEditable(false);
    // Taking the panel's background and no border makes the message area look like plain text
    // rather than an input field.
    this.validationMessagesField.setBackground(getBackground());
    this.validationMessagesField.setColumns(20);
    this.validationMessagesField.setForeground(new Color(255, 51,
                                                         51));
    this.validationMessagesField.setRows(5);
    this.validationMessagesField.setAutoscrolls(false);
    this.validationMessagesField.setBorder(null);

    final GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    // Horizontally the details panel, the table with its button column, the label and the message
    // area each span the full width between container gaps.
    layout
      .setHorizontalGroup(layout
        .createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(
                  layout
                    .createSequentialGroup()
                    .addContainerGap()
                    .addGroup(
                              layout
                                .createParallelGroup(
                                                     GroupLayout.Alignment.LEADING)
                                .addComponent(this.jPanel1,
                                              GroupLayout.DEFAULT_SIZE,
                                              GroupLayout.DEFAULT_SIZE,
                                              Short.MAX_VALUE)
                                .addGroup(
                                          layout
                                            .createSequentialGroup()
                                            .addComponent(
                                                          this.jScrollPane2)
                                            .addPreferredGap(
                                                             LayoutStyle.ComponentPlacement.UNRELATED)
                                            .addGroup(
                                                      layout
                                                        .createParallelGroup(
                                                                             GroupLayout.Alignment.LEADING,
                                                                             false)
                                                        .addComponent(
                                                                      this.removeMaster,
                                                                      GroupLayout.DEFAULT_SIZE,
                                                                      GroupLayout.DEFAULT_SIZE,
                                                                      Short.MAX_VALUE)
                                                        .addComponent(
                                                                      this.addMaster,
                                                                      GroupLayout.DEFAULT_SIZE,
                                                                      GroupLayout.DEFAULT_SIZE,
                                                                      Short.MAX_VALUE)))
                                .addGroup(
                                          layout
                                            .createSequentialGroup()
                                            .addComponent(
                                                          this.profilesLabel)
                                            .addGap(0, 0,
                                                    Short.MAX_VALUE))
                                .addComponent(
                                              this.validationMessagesField))
                    .addContainerGap()));
    // Vertically the table is 140 pixels, the details panel 245 and the message area 104, stacked
    // under the label with the buttons beside the table.
    layout
      .setVerticalGroup(layout
        .createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(
                  layout
                    .createSequentialGroup()
                    .addContainerGap()
                    .addComponent(this.profilesLabel)
                    .addGap(5, 5, 5)
                    .addGroup(
                              layout
                                .createParallelGroup(
                                                     GroupLayout.Alignment.LEADING)
                                .addGroup(
                                          layout
                                            .createSequentialGroup()
                                            .addComponent(this.addMaster)
                                            .addPreferredGap(
                                                             LayoutStyle.ComponentPlacement.RELATED)
                                            .addComponent(this.removeMaster))
                                .addComponent(this.jScrollPane2,
                                              GroupLayout.PREFERRED_SIZE,
                                              140,
                                              GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(this.jPanel1,
                                  GroupLayout.PREFERRED_SIZE,
                                  245,
                                  GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(this.validationMessagesField,
                                  GroupLayout.PREFERRED_SIZE,
                                  104,
                                  GroupLayout.PREFERRED_SIZE)
                    .addContainerGap()));
  }// </editor-fold>//GEN-END:initComponents

  private void addMasterActionPerformed(final ActionEvent evt)
  {// GEN-FIRST:event_addMasterActionPerformed

    try
    {
      // The current details are written back and must be valid before the add dialog is shown.
      getDetailsPanel().updateDetailsPanelModel();
      if (this.valid())
      {
        final NotifyDescriptor descriptor = getAddDialogDescriptor();
        // Only OK proceeds; any other dialog result leaves everything unchanged.
        if (DialogDisplayer.getDefault().notify(descriptor) == NotifyDescriptor.InputLine.OK_OPTION)
        {
          // A null message means the parameters were accepted. getParametersFromDialog is called
          // again for addMaster, so it must return the same values for the same descriptor.
          final String message = this.model
            .validateNewMasterParameters(getParametersFromDialog(descriptor));
          if (message != null)
          {
            DialogDisplayer.getDefault().notify(
                                                new NotifyDescriptor.Message(
                                                                             message,
                                                                             NotifyDescriptor.ERROR_MESSAGE));
          }
          else
          {
            // The controller is told of the change before the model adds the new entry.
            this.controller.changed();
            final int indexNewProfile = this.model
              .addMaster(getParametersFromDialog(descriptor));
            // Selecting the new row runs the selection listener, which makes the new entry the
            // current detail.
            this.masterSelection.getSelectionModel()
              .setSelectionInterval(indexNewProfile, indexNewProfile);
          }
        }
      }
    }
    catch (final ResourceConfigException exception)
    {
      accessError(exception);
    }
  }// GEN-LAST:event_addMasterActionPerformed

  /**
   * 
   * @return the descritor for the jadice Master Dialog
   */
  protected abstract NotifyDescriptor getAddDialogDescriptor();

  /**
   * 
   * @param descriptor
   *          the {@link NotifyDescriptor} with the parameters as input of the
   *          dialog.
   * @return the parameters as an array of Strings.
   */
  protected abstract String[] getParametersFromDialog(
                                                      NotifyDescriptor descriptor);

  private void removeMasterActionPerformed(final ActionEvent evt)
  {// GEN-FIRST:event_removeMasterActionPerformed
    try
    {
      // Passes every selected row; the table allows single selection, so this is one index, or an
      // empty array when nothing is selected.
      this.model.removeMasterObjects(this.masterSelection.getSelectedRows());
      updateFields();
      // The controller is told only after the view has been refreshed; an exception skips it.
      this.controller.changed();
    }
    catch (final ResourceConfigException exception)
    {
      accessError(exception);
    }
  }// GEN-LAST:event_removeMasterActionPerformed

  /**
   * Access method for the controller to load the details.
   */
  protected void load()
  {
    try
    {
      // The model is created once; later calls reuse it and only refresh the view.
      if (model == null)
        model = createModel();
      updateFields();
    }
    catch (final ResourceConfigException ex)
    {
      accessError(ex);
    }
  }

  /**
   * @return a new model for this panel
   */
  protected abstract M createModel();

  /**
   * Access method for the controller to save the details.
   */
  protected void store()
  {
    try
    {
      // Edits in the details panel reach the model before validation. The model is stored only
      // when validation passes, and the view is then refreshed from it.
      getDetailsPanel().updateDetailsPanelModel();
      if (this.validateDetailsPanelModel())
      {
        this.model.store();
        updateFields();
      }
    }
    catch (final ResourceConfigException ex)
    {
      this.accessError(ex);
    }
  }

  /**
   * Validates the given Details.
   * 
   * @return true if the details are valid
   */
  protected boolean validateDetailsPanelModel()
  {
    try
    {
      // Invalid details also pop up a dialog with the messages; in either case the message area
      // shows the model's current text.
      final boolean detailValid = this.model.validateDetail();
      if (!detailValid)
      {
        DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(
                                                                         this.model
                                                                           .getValidationMessages(),
                                                                         NotifyDescriptor.ERROR_MESSAGE));
      }
      this.validationMessagesField.setText(this.model
        .getValidationMessages());
      return detailValid;
    }
    catch (final ResourceConfigException exception)
    {
      accessError(exception);
    }
    return false;
  }

  protected boolean valid()
  {
    // Delegates to the details panel, which treats a null model as valid and an exception as
    // invalid (logged as a warning).
    return getDetailsPanel().valid();
  }

  /**
   * Access method for the controller to cancel the Details.
   */
  protected void cancel()
  {
    // Keeps the same model object and asks it to drop its pending changes; the message area is
    // cleared.
    this.model.neglect();
    this.validationMessagesField.setText(null);
  }

  /**
   * 
   * @return the model, loaded on first access
   */
  public M getModel()
  {
    // load creates the model and then calls updateFields, which calls getModel again. By then the
    // model is set, so this branch is not re-entered.
    if (this.model == null)
    {
      load();
    }
    return this.model;
  }

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JButton addMaster;
  private JButton removeMaster;
  private JScrollPane jScrollPane1;
  private JTextArea jTextArea1;
  private JScrollPane jScrollPane2;
  /**
   * The master table; its selection is what the selection listener and updateFields turn into the
   * model's current detail.
   */
  private JTable masterSelection;
  private JPanel jPanel1;
  private JLabel profilesLabel;

  /**
   * Shows the model's validation messages, or the access-failure text set by accessError.
   */
  private JTextArea validationMessagesField;

  // End of variables declaration//GEN-END:variables

  /**
   * 
   * @return the {@link AfpResourceOptionsPanel#controller}
   */
  public AfpResourceOptionsPanelController getController()
  {
    return this.controller;
  }

  /**
   * Method log the given {@link ResourceConfigException}
   * 
   * @param exception
   */
  protected void accessError(final ResourceConfigException exception)
  {
    // Uses the same bundle key as the details panel's accessError, so both report access failures
    // with identical text.
    final String validationMessage = NbBundle.getMessage(
                                                         AfpResourceDetailsPanel.class,
                                                         "AfpResourceDetailsPanel.error.accessFailed");
    DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(
                                                                     validationMessage,
                                                                     NotifyDescriptor.ERROR_MESSAGE));
    // The same text is kept in the model so later refreshes of the message area show it again.
    getModel().setValidationMessages(validationMessage);
    logger.error("Access on resource configuration failed!", exception);
  }

  /**
   * 
   * @return The Master Label
   */
  protected abstract String getMasterLabel();
}
