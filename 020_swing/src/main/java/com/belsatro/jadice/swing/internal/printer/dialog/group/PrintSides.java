/*
 * Offers the choice between one-sided, duplex and tumble printing as three radio buttons, each
 * with its own icon label. Each button and label is created lazily on the event dispatch thread
 * the first time its getter is called, and then reused. Every button gets a toggle model that
 * reads and writes the shared DialogModel, so the selection and enabled state come from the print
 * model and not from the button. The three buttons share one ButtonGroup, and updateComponents
 * pushes the duplex and tumble support flags onto their buttons.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.group;

import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractComponentGroup;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJRadioButton;
import com.belsatro.jadice.swing.internal.printer.dialog.model.AbstractToggleButtonModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JLabel;
import javax.swing.UIManager;

public class PrintSides extends AbstractComponentGroup {

  /**
   * Each button is added to this group only once, when its getter first creates it, so Swing shows
   * at most one of the three as selected.
   */
  private final ButtonGroup printSidesGroup = new ButtonGroup();

  private PrintDialogJRadioButton simplexButton;

  private PrintDialogJRadioButton duplexButton;

  private PrintDialogJRadioButton tumbleButton;

  private JLabel simplexIconLabel;

  private JLabel duplexIconLabel;

  private JLabel tumbleIconLabel;

  /**
   * Creates a new <code>PrintSides</code>.
   * 
   * @param model
   */
  @CallOnEDT
  public PrintSides(DialogModel model) {
    super(model);
  }

  /**
   * @return Returns the simplexIconLabel.
   */
  @CallOnEDT
  public JLabel getSimplexIconLabel() {
    // The thread check runs before the null test, so every call is checked, not just the one that
    // creates the label.
    TGASwingUtil.ensureEventDispatchThread();

    if (simplexIconLabel == null) {
      // The icon is looked up by key in the current UIManager defaults; if that key has no icon,
      // the label is built without one.
      simplexIconLabel = new JLabel(UIManager.getIcon("PrintDialog.icons.PD_SIMPLEX"));
    }

    return simplexIconLabel;
  }

  /**
   * @return Returns the simplexButton.
   */
  @CallOnEDT
  public PrintDialogJRadioButton getSimplexButton() {
    TGASwingUtil.ensureEventDispatchThread();

    if (simplexButton == null) {

      simplexButton = new PrintDialogJRadioButton(PrintDialog.BUNDLE.getString("Sides.One"), false);
      // The custom model replaces the button's default model, so its selected and enabled state
      // follow the print model rather than the button's own fields.
      simplexButton.setModel(getSimplexButtonModel());

      printSidesGroup.add(simplexButton);
    }

    return simplexButton;
  }

  private ButtonModel getSimplexButtonModel() {
    // Both keys are handed to the toggle model along with the print model; "Sides" appears in all
    // three key sets.
    final String[] propertyKeys = {
        "SingleSideSupport", "Sides"
    };

    return new AbstractToggleButtonModel(getPrintModel(), propertyKeys) {

      /**
       * This class' <code>serialVersionUID</code>
       */
      private static final long serialVersionUID = 1L;

      @Override
      public boolean isSelected() {
        return getPrintModel().isSingleSidedSelected();
      }

      @Override
      public void setSelected(boolean b) {
        // The argument is not read, so every call, whether true or false, invokes the model's
        // single-sided setter.
        getPrintModel().setSingleSidedSelected();
      }

      @Override
      public boolean isEnabled() {
        // The enabled state is computed on each query from whether the model supports single-sided
        // printing.
        return getPrintModel().isSingleSidedSupported();
      }

      // This is left empty, so a call such as setEnabled(true) has no effect and only the model's
      // support flag decides the enabled state.
      @Override
      public void setEnabled(boolean b) {
      }
    };
  }

  /**
   * @return Returns the duplexIconLabel.
   */
  @CallOnEDT
  public JLabel getDuplexIconLabel() {
    TGASwingUtil.ensureEventDispatchThread();

    if (duplexIconLabel == null) {
      duplexIconLabel = new JLabel(UIManager.getIcon("PrintDialog.icons.PD_DUPLEX"));
    }

    return duplexIconLabel;
  }

  /**
   * @return Returns the duplexButton.
   */
  @CallOnEDT
  public PrintDialogJRadioButton getDuplexButton() {
    TGASwingUtil.ensureEventDispatchThread();

    if (duplexButton == null) {

      duplexButton = new PrintDialogJRadioButton(PrintDialog.BUNDLE.getString("Sides.Duplex"), false);
      duplexButton.setModel(getDuplexButtonModel());

      printSidesGroup.add(duplexButton);
    }

    return duplexButton;
  }

  private ButtonModel getDuplexButtonModel() {
    final String[] propertyKeys = {
        "DuplexSideSupport", "Sides"
    };

    return new AbstractToggleButtonModel(getPrintModel(), propertyKeys) {

      /**
       * This class' <code>serialVersionUID</code>
       */
      private static final long serialVersionUID = 1L;

      @Override
      public boolean isSelected() {
        return getPrintModel().isDuplexSelected();
      }

      @Override
      public void setSelected(boolean b) {
        // The argument is not read, so every call selects duplex in the model.
        getPrintModel().setDuplexSelected();
      }

      @Override
      public boolean isEnabled() {
        // Duplex can only be chosen while the model reports duplex support.
        return getPrintModel().isDuplexSupported();
      }

      @Override
      public void setEnabled(boolean b) {
      }
    };
  }

  /**
   * @return Returns the tumbleIconLabel.
   */
  @CallOnEDT
  public JLabel getTumbleIconLabel() {
    TGASwingUtil.ensureEventDispatchThread();

    if (tumbleIconLabel == null) {
      tumbleIconLabel = new JLabel(UIManager.getIcon("PrintDialog.icons.PD_TUMBLE"));
    }

    return tumbleIconLabel;
  }

  /**
   * @return Returns the tumbleButton.
   */
  @CallOnEDT
  public PrintDialogJRadioButton getTumbleButton() {
    TGASwingUtil.ensureEventDispatchThread();

    if (tumbleButton == null) {

      tumbleButton = new PrintDialogJRadioButton(PrintDialog.BUNDLE.getString("Sides.Tumble"), false);
      tumbleButton.setModel(getTumbleButtonModel());

      printSidesGroup.add(tumbleButton);
    }

    return tumbleButton;
  }

  private ButtonModel getTumbleButtonModel() {
    final String[] propertyKeys = {
        "TumbleSideSupport", "Sides"
    };

    return new AbstractToggleButtonModel(getPrintModel(), propertyKeys) {

      /**
       * This class' <code>serialVersionUID</code>
       */
      private static final long serialVersionUID = 1L;

      @Override
      public boolean isSelected() {
        return getPrintModel().isTumbleSelected();
      }

      @Override
      public void setSelected(boolean b) {
        // The argument is not read, so every call selects tumble in the model.
        getPrintModel().setTumbleSelected();
      }

      @Override
      public boolean isEnabled() {
        // Tumble can only be chosen while the model reports tumble support.
        return getPrintModel().isTumbleSupported();
      }

      @Override
      public void setEnabled(boolean b) {
      }
    };
  }

  @CallOnEDT
  @Override
  protected void updateComponents() {
    // The getters below create the buttons if needed, so this method also builds the tumble and
    // duplex buttons on its first run.
    TGASwingUtil.ensureEventDispatchThread();

    // Only tumble and duplex are updated here; the simplex button takes its enabled state from its
    // model alone.
    boolean tumbleSupported = getPrintModel().isTumbleSupported();
    getTumbleButton().setEnabled(tumbleSupported);

    boolean duplexSupported = getPrintModel().isDuplexSupported();
    getDuplexButton().setEnabled(duplexSupported);
  }
}
