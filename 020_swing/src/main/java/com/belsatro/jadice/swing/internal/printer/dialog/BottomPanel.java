package com.belsatro.jadice.swing.internal.printer.dialog;

import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractPrintDialogJPanel;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJButton;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJCheckBox;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJLinkLabel;
import com.belsatro.jadice.swing.internal.printer.dialog.model.AbstractToggleButtonModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModelEvent;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;
import com.belsatro.util.swing.edt.CallableOffEDT;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Displays the {@link BottomPanel} components of the {@link PrintDialog}.
 */
public class BottomPanel extends AbstractPrintDialogJPanel {

  private static final long serialVersionUID = 1L;

  private JButton printButton;
  private JButton cancelButton;
  private JCheckBox printToFileCheckbox;
  private JLabel printToFileLinkLabel;

  /**
   * Creates a new {@link BottomPanel} for the given {@link DialogModel}.
   * 
   * @param printModel {@link DialogModel}
   */
  @CallOnEDT
  public BottomPanel(final DialogModel printModel) {
    super(printModel);
    
    setDoubleBuffered(true);
    
    // These are the three properties that the checkbox and the link label reflect. A change to any
    // of them triggers updateComponents.
    printModel.addPrintModelListener("Destination", this);
    printModel.addPrintModelListener("PrintDestinationRequest", this);
    printModel.addPrintModelListener("PrintDestination-Supported", this);

    // Listeners are registered before the components are built, so no change made during
    // construction is missed.
    initializeComponents();
  }

  /**
   * Creates and lays out the components of this panel.
   */
  private void initializeComponents() {
    setLayout(new GridBagLayout());
    
    // Each column comes from gridx in its constraints, not from the order of the add calls. Only
    // the link label has weightx, so it takes the extra width.
    add(getPrintToFileCheckBox(), getPrintToFileCheckBoxLayoutConstraints());
    add(getPrintToFileLinkLabel(), getPrintToFileLinkLabelLayoutConstraints());
    add(getPrintButton(), getPrintButtonLayoutConstraints());
    add(getCancelButton(), getCancelButtonLayoutConstraints());
    // The link label exists by now, so on the EDT this updates its text at once.
    updateComponents();
  }

  /**
   * Creates the {@link JCheckBox} for the {@link #getPrintToFileCheckBox}.
   * 
   * @return {@link JCheckBox}
   */
  protected JCheckBox getPrintToFileCheckBox() {
    if (printToFileCheckbox == null) {
      printToFileCheckbox = new PrintDialogJCheckBox(PrintDialog.BUNDLE.getString("Destination"), SwingConstants.RIGHT); 
      // The selected and enabled state are read live from the DialogModel, and toggling the box
      // writes the request back to the model.
      printToFileCheckbox.setModel(new AbstractToggleButtonModel(printModel, new String[] { "PrintDestinationRequest", "PrintDestination-Supported" }) {

        private static final long serialVersionUID = -1;

        @Override
        public boolean isSelected() {
          return getPrintModel().isPrintDestinationRequested();
        }

        @Override
        public void setSelected(boolean isSelected) {
          getPrintModel().setPrintDestinationRequested(isSelected);
        }

        @Override
        public boolean isEnabled() {
          return getPrintModel().isPrintDestinationSupported();
        }
        
        // AbstractButton.setEnabled forwards to this model, so calling setEnabled on the checkbox
        // has no effect.
        @Override
        public void setEnabled(boolean b) {
          // the enabled state is derived from the model only
        }
      });
    }
    return printToFileCheckbox;
  }

  /**
   * Creates the {@link JLabel} for the {@link #getPrintToFileLinkLabel}.
   * 
   * @return the {@link JLabel}
   */
  protected JLabel getPrintToFileLinkLabel() {
    // The panel is passed to the file chooser instead of the label, because this means the label
    // inside the anonymous class.
    final BottomPanel thisPanel = this;
    if (printToFileLinkLabel == null) {
      printToFileLinkLabel = new PrintDialogJLinkLabel(PrintDialog.BUNDLE.getString("Destination.Link"), printModel) {
        private static final long serialVersionUID = -1;
        @Override
        public void performClick() {
          // A null destination is shown as the default bundle text; see getLabelText.
          BottomPanel.this.printModel.setPrintDestination(PrintOutputFileChooser.select(thisPanel));
        }
      };
      // The field is assigned before this call, which needs it non-null. This call may also create
      // the checkbox.
      setLinkLabelAvailability();
    }
    
    return printToFileLinkLabel;
  }

  /**
   * Sets the availability of the {@link #printToFileLinkLabel}.
   */
  private void setLinkLabelAvailability() {
    // Follows only the request flag. updateLabelText also requires destination support.
    if (getPrintToFileCheckBox().isSelected()) {
      printToFileLinkLabel.setEnabled(true);
    } else {
      printToFileLinkLabel.setEnabled(false);
    }
  }

  /**
   * Creates the {@link JButton} for the {@link #getPrintButton}.
   * 
   * @return the {@link JButton}
   */
  @CallOnEDT
  public JButton getPrintButton() {
    // These getters must run on the EDT, and the call here checks that.
    TGASwingUtil.ensureEventDispatchThread();
    if (printButton == null) {
      printButton = new PrintDialogJButton(PrintDialog.BUNDLE.getString("button.print")); 
      printButton.setFont(UIManager.getFont("PrintDialog.option.bold.font"));
    }
    return printButton;
  }

  /**
   * Creates the {@link JButton} for the {@link #getCancelButton}.
   * 
   * @return the {@link JButton}.
   */
  @CallOnEDT
  public JButton getCancelButton() {
    TGASwingUtil.ensureEventDispatchThread();
    if (cancelButton == null) {
      cancelButton = new PrintDialogJButton(PrintDialog.BUNDLE.getString("button.cancel")); 
    }

    return cancelButton;
  }

  /**
   * Returns the {@link GridBagConstraints} of the {@link #getPrintToFileCheckBox}.
   * 
   * @return {@link GridBagConstraints}
   */
  private GridBagConstraints getPrintToFileCheckBoxLayoutConstraints() {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.insets = new Insets(5, 6, 5, 4);
    constraints.anchor = GridBagConstraints.WEST;

    return constraints;
  }

  /**
   * Returns the {@link GridBagConstraints} of the {@link #getPrintToFileLinkLabel}.
   * 
   * @return {@link GridBagConstraints}
   */
  private GridBagConstraints getPrintToFileLinkLabelLayoutConstraints() {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.weightx = 1.0;

    return constraints;
  }

  /**
   * Returns the {@link GridBagConstraints} of the {@link #getPrintButton}.
   * 
   * @return {@link GridBagConstraints}
   */
  private GridBagConstraints getPrintButtonLayoutConstraints() {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 2;
    constraints.insets = new Insets(5, 5, 5, 5);
    constraints.anchor = GridBagConstraints.EAST;

    return constraints;
  }

  /**
   * Returns the {@link GridBagConstraints} of the {@link #getCancelButton}.
   * 
   * @return {@link GridBagConstraints}
   */
  private GridBagConstraints getCancelButtonLayoutConstraints() {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 3;
    constraints.insets = new Insets(5, 5, 5, 5);
    constraints.anchor = GridBagConstraints.EAST;

    return constraints;
  }

  /**
   * Returns the title of this panel.
   * 
   * @return always null.
   */
  @Override
  @CallableOffEDT
  public String getTitleProperty() {
    return null;
  }

  /**
   * Is called when the model changes.
   * 
   * @param event {@link DialogModelEvent}
   */
  @Override
  @CallOnEDT
  public void printModelChanged(final DialogModelEvent event) {
    TGASwingUtil.ensureEventDispatchThread();
    updateComponents();
  }

  /**
   * Updates the components of this class.
   */
  private void updateComponents() {
    // Calls off the EDT do nothing. If the label does not exist yet, the update is retried later
    // on the EDT, and it keeps rescheduling itself until the label exists.
    if (TGASwingUtil.isEventDispatchThread()) {
      if (printToFileLinkLabel != null) {
        updateLabelText();
      } else {
        TGASwingUtil.invokeLater(new Runnable() {
          @Override
          public void run() {
            updateComponents();
          }
        });
      }
    }
  }

  /**
   * Sets the text property of the {@link #printToFileLinkLabel}.
   */
  private void updateLabelText() {
    // This is true only when the destination is both supported and requested.
    final boolean enabled = !(!printModel.isPrintDestinationSupported() || !printModel.isPrintDestinationRequested());
    printToFileLinkLabel.setEnabled(enabled);

    // A disabled label keeps its last text and tooltip.
    if (printToFileLinkLabel.isEnabled()) {
      printToFileLinkLabel.setText(getLabelText());
      printToFileLinkLabel.setToolTipText(getLabelText());
    }
  }

  /**
   * Returns the label text of the {@link #printToFileLinkLabel}.
   * 
   * @return {@link String}
   */
  private String getLabelText() {
    File printDestination = printModel.getPrintDestination();

    // With no destination chosen, the label shows the bundle link text. Otherwise the absolute
    // path serves as both the text and the tooltip.
    if (printDestination == null) {
      return PrintDialog.BUNDLE.getString("Destination.Link");
    } else {
      return printDestination.getAbsolutePath();
    }
  }
}
