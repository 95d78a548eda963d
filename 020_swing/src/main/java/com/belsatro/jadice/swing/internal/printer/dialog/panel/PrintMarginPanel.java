/*
 * Shows four numeric fields for the top, left, right and bottom print margins, laid out in a
 * cross, and keeps the dialog model's margins in step with them. Each field is built lazily by its
 * getter, seeded from the model's current margin, and given an input verifier that parses the text
 * with the shared one-decimal format and writes the number straight into the model. The
 * constructor builds the layout, which runs those getters, and then registers the panel for
 * "MaySubmit" so the field values are written to the model again before the dialog submits.
 * apply() does the same write on demand and then asks a DefaultDialogModel to refresh its page
 * format.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.panel;

import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractPrintDialogJPanel;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJLabel;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogNumberJTextField;
import com.belsatro.jadice.swing.internal.printer.model.DefaultDialogModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModelEvent;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;
import com.belsatro.util.swing.edt.CallableOffEDT;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyVetoException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

public class PrintMarginPanel extends AbstractPrintDialogJPanel {
  private static final long serialVersionUID = 1l;

  /**
   * Base verifier for margin fields
   */
  private static abstract class MarginInputVerifier extends InputVerifier {
    private final DialogModel printModel;

    /**
     * A null model is rejected here, so propagateValue implementations can use getPrintModel()
     * without a null check.
     */
    public MarginInputVerifier(final DialogModel printModel) {
      if (printModel == null) {
        throw new IllegalArgumentException("printModel may not be null");
      }

      this.printModel = printModel;
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.InputVerifier#verify(javax.swing.JComponent)
     */
    @Override
    public boolean verify(final JComponent input) {
      // Only text components are handled. Any other component, or a null text, fails verification,
      // and a false result keeps the focus in the field.
      if (input instanceof JTextComponent) {
        String stringValue = ((JTextComponent) input).getText();
        if (stringValue != null) {
          try {
            // NumberFormat.parse reads from the start of the text and may stop early, so "3.5cm"
            // yields 3.5 while "cm" throws ParseException. The verifier does not compare the
            // number against the 0 and 100 bounds given to the fields.
            float marginValue = DEFAULT_MARGIN_FORMAT.parse(stringValue)
                .floatValue();
            // A successful parse writes to the model before true is returned; a failed parse
            // leaves the model unchanged.
            propagateValue(marginValue);
            return true;
          }
          catch (ParseException e) {
            return false;
          }
        }
      }
      return false;
    }

    /**
     * Propagate the changes to the PrintModel
     * 
     * @param marginValue
     */
    protected abstract void propagateValue(final float marginValue);

    /**
     * Accessor for the associated PrintModel
     * 
     * @return associated PrintModel
     */
    protected DialogModel getPrintModel() {
      return printModel;
    }
  }

  /**
   * All four fields share this format for display and for parsing. The pattern "#0.0" always shows
   * at least one integer digit and one decimal, so 3 is shown as "3.0" and 0.25 as "0.2" under
   * DecimalFormat's default half-even rounding.
   */
  private static final NumberFormat DEFAULT_MARGIN_FORMAT = new DecimalFormat(
      "#0.0");

  /**
   * Each field stays null until its getter first runs; initializeComponents calls all four
   * getters, so every field exists after construction.
   */
  protected PrintDialogNumberJTextField bottomMarginField;
  protected PrintDialogNumberJTextField leftMarginField;
  protected PrintDialogNumberJTextField rightMarginField;
  protected PrintDialogNumberJTextField topMarginField;

  /**
   * Standard constructor for the margin panel.
   * 
   * @param printModel
   *          associated print model.
   */
  @CallOnEDT
  public PrintMarginPanel(final DialogModel printModel) {
    // initializeComponents runs after super(printModel) because the field getters read margins
    // through getPrintModel(). The listener is added last, once all fields exist.
    super(printModel);
    initializeComponents();
    printModel.addPrintModelListener("MaySubmit", this);
  }

  /**
   * Accessor for the bottom margin field.
   * 
   * @return bottom margin field.
   */
  @CallOnEDT
  public PrintDialogNumberJTextField getBottomMarginField() {
    // The thread check runs on every call, not only on creation. The field takes its initial value
    // from the model only when it is first built; later model changes do not reach an existing
    // field through this getter.
    TGASwingUtil.ensureEventDispatchThread();

    if (this.bottomMarginField == null) {
      // The field starts at the model's current bottom margin and receives 0 and 100 as its lower
      // and upper bounds.
      this.bottomMarginField = new PrintDialogNumberJTextField(new Float(
          getPrintModel().getPrintMarginBottom()), new Float(0),
          new Float(100), DEFAULT_MARGIN_FORMAT);

      // The anonymous verifier sends the parsed number to setPrintMarginBottom; the other three
      // getters differ only in the model getter and setter they use.
      this.bottomMarginField.setInputVerifier(new MarginInputVerifier(
          getPrintModel()) {
        @Override
        protected void propagateValue(final float marginValue) {
          getPrintModel().setPrintMarginBottom(marginValue);
        }
      });
    }

    return this.bottomMarginField;
  }

  /**
   * Accessor for the left margin field.
   * 
   * @return left margin field.
   */
  @CallOnEDT
  public PrintDialogNumberJTextField getLeftMarginField() {
    TGASwingUtil.ensureEventDispatchThread();

    if (this.leftMarginField == null) {
      this.leftMarginField = new PrintDialogNumberJTextField(new Float(
          getPrintModel().getPrintMarginLeft()), new Float(0), new Float(100),
          DEFAULT_MARGIN_FORMAT);

      this.leftMarginField.setInputVerifier(new MarginInputVerifier(
          getPrintModel()) {
        @Override
        protected void propagateValue(final float marginValue) {
          getPrintModel().setPrintMarginLeft(marginValue);
        }
      });
    }

    return this.leftMarginField;
  }

  /**
   * Accessor for the right margin field.
   * 
   * @return right margin field.
   */
  @CallOnEDT
  public PrintDialogNumberJTextField getRightMarginField() {
    TGASwingUtil.ensureEventDispatchThread();

    if (this.rightMarginField == null) {
      this.rightMarginField = new PrintDialogNumberJTextField(new Float(
          getPrintModel().getPrintMarginRight()), new Float(0),
          new Float(100), DEFAULT_MARGIN_FORMAT);

      this.rightMarginField.setInputVerifier(new MarginInputVerifier(
          getPrintModel()) {
        @Override
        protected void propagateValue(final float marginValue) {
          getPrintModel().setPrintMarginRight(marginValue);
        }
      });
    }

    return this.rightMarginField;
  }

  /**
   * Accessor for the top margin field.
   * 
   * @return top margin field.
   */
  @CallOnEDT
  public PrintDialogNumberJTextField getTopMarginField() {
    TGASwingUtil.ensureEventDispatchThread();

    if (this.topMarginField == null) {
      this.topMarginField = new PrintDialogNumberJTextField(new Float(
          getPrintModel().getPrintMarginTop()), new Float(0),
          new Float(100), DEFAULT_MARGIN_FORMAT);

      this.topMarginField.setInputVerifier(new MarginInputVerifier(
          getPrintModel()) {
        @Override
        protected void propagateValue(final float marginValue) {
          getPrintModel().setPrintMarginTop(marginValue);
        }
      });
    }

    return this.topMarginField;
  }

  /**
   * Initializes the components of this panel.
   */
  protected void initializeComponents() {
    // Builds a cross: the top pair sits in column 1, rows 1 and 2; the left pair in column 0, rows
    // 3 and 4; the right pair in column 2, rows 3 and 4, spanning two columns; the bottom pair in
    // column 1, rows 5 and 6. Row 0 holds nothing, so GridBagLayout gives it no height.
    setLayout(new GridBagLayout());

    JLabel topMarginLabel = new PrintDialogJLabel(
        PrintDialog.BUNDLE.getString("Margin.Top"));
    topMarginLabel.setForeground(UIManager
        .getColor("PrintDialog.margin.label.foreground"));
    GridBagConstraints topMarginLabelConstraints = new GridBagConstraints();
    topMarginLabelConstraints.gridx = 1;
    topMarginLabelConstraints.gridy = 1;
    // The 10-pixel inset above the top label and below the top field sets the vertical pair apart
    // from the left/right row; the bottom pair repeats this spacing.
    topMarginLabelConstraints.insets = new Insets(10, 0, 0, 0);
    add(topMarginLabel, topMarginLabelConstraints);

    GridBagConstraints topMarginFieldConstraints = new GridBagConstraints();
    topMarginFieldConstraints.gridx = 1;
    topMarginFieldConstraints.gridy = 2;
    topMarginFieldConstraints.insets = new Insets(0, 0, 10, 0);
    add(getTopMarginField(), topMarginFieldConstraints);

    JLabel leftMarginLabel = new PrintDialogJLabel(
        PrintDialog.BUNDLE.getString("Margin.Left"));
    leftMarginLabel.setForeground(UIManager
        .getColor("PrintDialog.margin.label.foreground"));
    GridBagConstraints leftMarginLabelConstraints = new GridBagConstraints();
    leftMarginLabelConstraints.gridx = 0;
    leftMarginLabelConstraints.gridy = 3;
    leftMarginLabelConstraints.insets = new Insets(0, 0, 0, 0);
    add(leftMarginLabel, leftMarginLabelConstraints);

    GridBagConstraints leftMarginFieldConstraints = new GridBagConstraints();
    leftMarginFieldConstraints.gridx = 0;
    leftMarginFieldConstraints.gridy = 4;
    leftMarginFieldConstraints.insets = new Insets(0, 0, 0, 0);
    add(getLeftMarginField(), leftMarginFieldConstraints);

    JLabel rightMarginLabel = new PrintDialogJLabel(
        PrintDialog.BUNDLE.getString("Margin.Right"));
    rightMarginLabel.setForeground(UIManager
        .getColor("PrintDialog.margin.label.foreground"));
    GridBagConstraints rightMarginLabelConstraints = new GridBagConstraints();
    rightMarginLabelConstraints.gridx = 2;
    rightMarginLabelConstraints.gridy = 3;
    rightMarginLabelConstraints.gridwidth = 2;
    rightMarginLabelConstraints.insets = new Insets(0, 0, 0, 0);
    add(rightMarginLabel, rightMarginLabelConstraints);

    GridBagConstraints rightMarginFieldConstraints = new GridBagConstraints();
    rightMarginFieldConstraints.gridx = 2;
    rightMarginFieldConstraints.gridy = 4;
    rightMarginFieldConstraints.gridwidth = 2;
    rightMarginFieldConstraints.insets = new Insets(0, 0, 0, 0);
    add(getRightMarginField(), rightMarginFieldConstraints);

    JLabel bottomMarginLabel = new PrintDialogJLabel(
        PrintDialog.BUNDLE.getString("Margin.Bottom"));
    bottomMarginLabel.setForeground(UIManager
        .getColor("PrintDialog.margin.label.foreground"));
    GridBagConstraints bottomMarginLabelConstraints = new GridBagConstraints();
    bottomMarginLabelConstraints.gridx = 1;
    bottomMarginLabelConstraints.gridy = 5;
    bottomMarginLabelConstraints.insets = new Insets(10, 0, 0, 0);
    add(bottomMarginLabel, bottomMarginLabelConstraints);

    GridBagConstraints bottomMarginFieldConstraints = new GridBagConstraints();
    bottomMarginFieldConstraints.gridx = 1;
    bottomMarginFieldConstraints.gridy = 6;
    bottomMarginFieldConstraints.insets = new Insets(0, 0, 10, 0);
    add(getBottomMarginField(), bottomMarginFieldConstraints);
  }

  @Override
  public void maySubmit(final DialogModelEvent event)
      throws PropertyVetoException {
    // Before submission, every field value is copied into the model again, so the model holds the
    // fields' values even if a verifier never ran.
    propagateValuesToModel();
  }

  private void propagateValuesToModel() {
    PrintDialogNumberJTextField marginField;

    // A margin is written only when the field value is a Number; any other value, including null,
    // leaves the model's margin unchanged.
    if ((marginField = getTopMarginField()) != null
        && marginField.getValue() != null
        && marginField.getValue() instanceof Number) {
      getPrintModel().setPrintMarginTop(
          ((Number) marginField.getValue()).floatValue());
    }

    if ((marginField = getBottomMarginField()) != null
        && marginField.getValue() != null
        && marginField.getValue() instanceof Number) {
      getPrintModel().setPrintMarginBottom(
          ((Number) marginField.getValue()).floatValue());
    }

    if ((marginField = getLeftMarginField()) != null
        && marginField.getValue() != null
        && marginField.getValue() instanceof Number) {
      getPrintModel().setPrintMarginLeft(
          ((Number) marginField.getValue()).floatValue());
    }

    if ((marginField = getRightMarginField()) != null
        && marginField.getValue() != null
        && marginField.getValue() instanceof Number) {
      getPrintModel().setPrintMarginRight(
          ((Number) marginField.getValue()).floatValue());
    }
  }

  @Override
  @CallableOffEDT
  public String getTitleProperty() {
    // This returns null, whereas PrinterPanel returns a bundle key; this panel sets no titled
    // border of its own.
    return null;
  }

  @CallOnEDT
  public void apply() {
    TGASwingUtil.ensureEventDispatchThread();

    // All four margins are written before updatePageFormat is called, so the page format is
    // rebuilt from the complete set of new values.
    printModel.setPrintMarginTop(((Float) getTopMarginField().getValue())
        .floatValue());
    printModel.setPrintMarginBottom(((Float) getBottomMarginField().getValue())
        .floatValue());
    printModel.setPrintMarginLeft(((Float) getLeftMarginField().getValue())
        .floatValue());
    printModel.setPrintMarginRight(((Float) getRightMarginField().getValue())
        .floatValue());

    if (printModel instanceof DefaultDialogModel) {
      ((DefaultDialogModel) printModel).updatePageFormat();
    }
  }
}
