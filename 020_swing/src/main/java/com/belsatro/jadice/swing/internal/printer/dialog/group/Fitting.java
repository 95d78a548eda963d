/*
 * Provides the fitting controls: a label, a combo box of four page-fitting options and a
 * rotate-to-fit checkbox. The options live in one static list shared by all instances, in a fixed
 * order. The combo model picks its initial option from the configuration's enlarge and shrink
 * flags and pushes every selected option into the DialogModel through doUpdate. The checkbox reads
 * rotation from the configuration and writes it through the print model.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.group;

import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractComponentGroup;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJCheckBox;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJComboBox;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJLabel;
import com.belsatro.jadice.swing.internal.printer.dialog.model.AbstractComboBoxModel;
import com.belsatro.jadice.swing.internal.printer.dialog.model.AbstractToggleButtonModel;
import com.belsatro.jadice.swing.internal.printer.dialog.option.AlwaysFit;
import com.belsatro.jadice.swing.internal.printer.dialog.option.Enlarge;
import com.belsatro.jadice.swing.internal.printer.dialog.option.FittingOption;
import com.belsatro.jadice.swing.internal.printer.dialog.option.KeepOriginalSize;
import com.belsatro.jadice.swing.internal.printer.dialog.option.Shrink;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonModel;

public class Fitting extends AbstractComponentGroup
{
  /** All kinds of Fitting-Options */
  private static List<FittingOption> fittingOptions = new ArrayList<FittingOption>();

  /** no change will be performed on the original Size. */
  private static FittingOption OPTION_ORIG_SIZE = new KeepOriginalSize("Fit.OrigSize", "Keep original size");

  /** shrink the document page, if needed, to fit the sheet of paper. */
  private static FittingOption OPTION_SHRINK = new Shrink("Fit.Shrink", "Shrink");

  /** enlarge the document page to fit the sheet of paper. */
  private static FittingOption OPTION_ENLARGE = new Enlarge("Fit.Enlarge", "Enlarge");

  /** shrink or enlarge the document page, as needed, to fit the sheet of paper. */
  private static FittingOption OPTION_ALWAYS_FIT = new AlwaysFit("Fit.AlwaysFit", "Fit always");

  private PrintDialogJLabel fittingLabel;
  private PrintDialogJComboBox fittingComboBox;
  private FittingComboBoxModel fittingComboBoxModel;

  private PrintDialogJCheckBox rotationCheckBox;

  static {
    // The insertion order here is the order and index order of the combo box entries, from 0 for
    // original size to 3 for fit always.
    fittingOptions.add(OPTION_ORIG_SIZE);
    fittingOptions.add(OPTION_SHRINK);
    fittingOptions.add(OPTION_ENLARGE);
    fittingOptions.add(OPTION_ALWAYS_FIT);
  }

  private class FittingComboBoxModel extends AbstractComboBoxModel
  {
    private FittingOption selectedItem;

    public FittingComboBoxModel(DialogModel printModel, String[] keysAsString)
    {
      super(printModel, keysAsString);
      this.initialize(printModel);
    }

    private void initialize(final DialogModel dpPrinterModel)
    {

      // Used as is only when the DialogModel has no configuration, which gives "fit always".
      FittingOption defaultItem = this.getDefaultItem();

      // derive the initial option from the configuration, if there is one
      if (dpPrinterModel.getCfg() != null) {
        // Maps the two configuration flags to an option. Enlarge and shrink give fit always,
        // enlarge alone gives enlarge, shrink alone gives shrink, and neither gives original size.
        defaultItem = Fitting.OPTION_ORIG_SIZE;
        if (dpPrinterModel.getCfg().isEnlargePageToPaper()) {
          if (dpPrinterModel.getCfg().isShrinkPageToPaper()) {
            defaultItem = Fitting.OPTION_ALWAYS_FIT;
          } else {
            defaultItem = Fitting.OPTION_ENLARGE;
          }
        } else {
          if (dpPrinterModel.getCfg().isShrinkPageToPaper()) {
            defaultItem = Fitting.OPTION_SHRINK;
          }
        }
      }
      // Goes through setSelectedItem so the initial option's doUpdate is applied to the print
      // model when the combo model is built.
      this.setSelectedItem(defaultItem);
    }

    private FittingOption getDefaultItem()
    {
      return Fitting.OPTION_ALWAYS_FIT;
    }

    public void setSelectedItem(final Object item)
    {
      // Anything that is not a FittingOption, null included, is ignored and the previous selection
      // is kept.
      if (item instanceof FittingOption) {
        this.selectedItem = (FittingOption) item;
        this.selectedItem.doUpdate(getPrintModel());
      }
    }

    public Object getSelectedItem()
    {
      return this.selectedItem;
    }

    public int getSize()
    {
      return fittingOptions.size();
    }

    public Object getElementAt(final int index)
    {
      // An index outside 0 to size-1 returns null instead of throwing.
      if (index < this.getSize() && index >= 0) {
        return fittingOptions.get(index);
      }
      return null;
    }
  }

  @CallOnEDT
  public Fitting(DialogModel printModel)
  {
    super(printModel);
  }

  @CallOnEDT
  public PrintDialogJLabel getFittingLabel()
  {
    TGASwingUtil.ensureEventDispatchThread();
    if (fittingLabel == null) {
      String string = PrintDialog.BUNDLE.getString("Fit");
      fittingLabel = new PrintDialogJLabel(string);
    }
    return fittingLabel;
  }

  @CallOnEDT
  public PrintDialogJComboBox getFittingComboBox()
  {
    TGASwingUtil.ensureEventDispatchThread();
    if (fittingComboBox == null) {
      fittingComboBox = new PrintDialogJComboBox();
      fittingComboBox.setModel(getFittingComboBoxModel());
    }
    return fittingComboBox;
  }

  private FittingComboBoxModel getFittingComboBoxModel()
  {
    // The combo model is built once per Fitting, so its initial doUpdate also runs only once.
    if (this.fittingComboBoxModel == null) {
      String[] properties = { "Fit-Enabled", "Fit-Enlarge", "Fit-Shrink" };
      this.fittingComboBoxModel = new FittingComboBoxModel(getPrintModel(), properties);
    }
    return this.fittingComboBoxModel;
  }

  @CallOnEDT
  public PrintDialogJCheckBox getRotationCheckBox()
  {
    TGASwingUtil.ensureEventDispatchThread();
    if (rotationCheckBox == null) {
      String string = PrintDialog.BUNDLE.getString("Fit.RotateToFit");
      // Wrapping the text in html makes Swing render it as HTML, which lets a long caption wrap
      // across lines.
      rotationCheckBox = new PrintDialogJCheckBox("<html>" + string + "</html>");
      rotationCheckBox.setModel(getRotationCheckBoxModel());
    }
    return rotationCheckBox;
  }

  private ButtonModel getRotationCheckBoxModel()
  {
    String[] properties = { "Fit-Rotate" };
    return new AbstractToggleButtonModel(getPrintModel(), properties) {
      private static final long serialVersionUID = 1L;

      public void setSelected(boolean isSelected)
      {
        getPrintModel().setFitRotateSelected(isSelected);
      }

      public boolean isSelected()
      {
        // Selection is read from the DialogModel's configuration object, while changes go through
        // setFitRotateSelected on the print model.
        return getPrintModel().getCfg().isRotateToFit();
      }
    };
  }
}
