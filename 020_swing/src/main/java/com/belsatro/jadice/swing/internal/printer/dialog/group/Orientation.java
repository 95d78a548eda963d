/*
 * Offers portrait and landscape radio buttons, their icons and a label, all bound to the dialog
 * model's orientation. Each radio uses an anonymous toggle model that reads both its selection and
 * its enabled state straight from the dialog model, so the buttons show whatever the model holds.
 * Both radios share one ButtonGroup. The group listens for the two orientation-support properties,
 * and updateComponents pushes the support flags onto the radios. Components are created lazily on
 * first request.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.group;

import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractComponentGroup;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJLabel;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJRadioButton;
import com.belsatro.jadice.swing.internal.printer.dialog.model.AbstractToggleButtonModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.UIManager;

public class Orientation extends AbstractComponentGroup {
  private PrintDialogJLabel orientationLabel;
  
  /**
   * Created together with the group, so both radios join the same ButtonGroup and exclude each
   * other no matter which is requested first.
   */
  private final ButtonGroup printOrientationGroup = new ButtonGroup();
  private PrintDialogJRadioButton printLandscapeRadio;
  private PrintDialogJRadioButton printPortraitRadio;
  private JLabel landscapeIconLabel;
  private JLabel portraitIconLabel;
  
  @CallOnEDT
  public Orientation ( DialogModel model ) {
    super(model);
    // Listening for both support properties lets the group react when the model's support for
    // either orientation changes.
    getPrintModel().addPrintModelListener("OrientationLandscapeSupport", this);
    getPrintModel().addPrintModelListener("OrientationPortraitSupport", this);
  }

  @CallOnEDT
  public PrintDialogJLabel getOrientationLabel () {
    TGASwingUtil.ensureEventDispatchThread();
    if (orientationLabel == null) {
      String text = PrintDialog.BUNDLE.getString("Orientation");     //$NON-NLS-1$
      orientationLabel = new PrintDialogJLabel(text);
    }
    return orientationLabel;
  }

  @CallOnEDT
  public JLabel getPortraitIconLabel () {
    TGASwingUtil.ensureEventDispatchThread();
    if (portraitIconLabel == null) {
      // UIManager.getIcon yields null when the key holds no Icon, which leaves a label with no
      // image.
      portraitIconLabel = new JLabel(UIManager.getIcon("PrintDialog.icons.PD_PORTRAIT")); //$NON-NLS-1$
    }
    return portraitIconLabel;
  }
  
  @CallOnEDT
  public PrintDialogJRadioButton getPrintPortraitRadio () {
    TGASwingUtil.ensureEventDispatchThread();
    if (printPortraitRadio == null) {
      // The selected flag given here is superseded once setModel installs a model that answers
      // isSelected from the dialog model.
      printPortraitRadio = new PrintDialogJRadioButton(PrintDialog.BUNDLE.getString("Orientation.Portrait"), true); //$NON-NLS-1$
      printPortraitRadio.setModel(getPortraitButtonModel());
      printOrientationGroup.add(printPortraitRadio);
    }
    return printPortraitRadio;
  }

  private AbstractToggleButtonModel getPortraitButtonModel () {
    // Builds a new model on each call; the lazy guard in getPrintPortraitRadio means it runs only
    // once.
    return new AbstractToggleButtonModel(getPrintModel(),
                                         new String[] {
                                                       "Orientation",
                                                       "OrientationPortraitSupport" }) {
      private static final long serialVersionUID = 1L;

      @Override
      public boolean isSelected () {
        return getPrintModel().isOrientationPortrait();
      }

      @Override
      public void setSelected ( boolean b ) {
        // Only selecting has an effect and false is ignored. Portrait is therefore left only by
        // selecting landscape, after which the dialog model reports false here.
        if (b)
          getPrintModel().setOrientationPortait();
      }

      @Override
      public boolean isEnabled () {
        return getPrintModel().isOrientationPortraitSupported();
      }

      // Left empty so the enabled state comes only from isEnabled, that is, from the dialog
      // model's support flag.
      @Override
      public void setEnabled ( boolean b) {}
    };
  }

  @CallOnEDT
  public JLabel getLandscapeIconLabel () {
    TGASwingUtil.ensureEventDispatchThread();
    if (landscapeIconLabel == null) {
      landscapeIconLabel = new JLabel(UIManager.getIcon("PrintDialog.icons.PD_LANDSCAPE")); //$NON-NLS-1$
    }
    return landscapeIconLabel;
  }

  @CallOnEDT
  public PrintDialogJRadioButton getPrintLandscapeRadio () {
    TGASwingUtil.ensureEventDispatchThread();
    if (printLandscapeRadio == null) {
      printLandscapeRadio = new PrintDialogJRadioButton(PrintDialog.BUNDLE.getString("Orientation.Landscape"), false); //$NON-NLS-1$
      printLandscapeRadio.setModel(getLandscapeButtonModel());
      printOrientationGroup.add(printLandscapeRadio);
    }
    return printLandscapeRadio;
  }

  private AbstractToggleButtonModel getLandscapeButtonModel () {
    return new AbstractToggleButtonModel(getPrintModel(), new String[] {
                                                                        "Orientation",
                                                                        "OrientationLandscapeSupport" }) {
      private static final long serialVersionUID = 1L;

      @Override
      public boolean isSelected () {
        return getPrintModel().isOrientationLandscape();
      }
      
      @Override
      public void setSelected ( boolean b ) {
        // As with portrait, deselection is ignored, and the dialog model alone decides which
        // orientation is on.
        if (b)
          getPrintModel().setOrientationLandscape();
      }
      
      @Override
      public boolean isEnabled () {
        return getPrintModel().isOrientationLandscapeSupported();
      }
      
      @Override
      public void setEnabled ( boolean b) {}
    };
  }

  @Override
  protected void updateComponents () {
    // Example: a service that supports only portrait gives false here and true below, so only the
    // portrait radio ends up enabled.
    boolean landscapeAvailable = getPrintModel().isOrientationLandscapeSupported();
    getPrintLandscapeRadio().setEnabled(landscapeAvailable);
    boolean portraitAvailable = getPrintModel().isOrientationPortraitSupported();
    getPrintPortraitRadio().setEnabled(portraitAvailable);
  }
}
