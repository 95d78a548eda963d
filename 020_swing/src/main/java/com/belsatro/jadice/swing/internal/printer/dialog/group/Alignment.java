/*
 * Builds the print dialog's "adjust to" controls: a label, two radio buttons with icons that
 * choose whether the paper or the page format is the reference base, and a link label that opens a
 * floating margin editor. Each component is created on the first getter call and cached after
 * that. Both radio buttons share one JButtonGroup and read and write their selection through
 * toggle models tied to the DialogModel's reference base. Selecting either button calls
 * updateComponents, which enables the margin link only for the page format base. The margin editor
 * is a HoverDialog placed in the EffectContainer of a given parent, and it applies the margin
 * panel when closed.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.group;

import com.belsatro.jadice.swing.internal.gui.HoverButton;
import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractComponentGroup;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJLabel;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJLinkLabel;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJRadioButton;
import com.belsatro.jadice.swing.internal.printer.dialog.model.AbstractToggleButtonModel;
import com.belsatro.jadice.swing.internal.printer.dialog.panel.PrintMarginPanel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.util.swing.JButtonGroup;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;
import com.belsatro.util.swing.effect.EffectContainer;
import com.belsatro.util.swing.effect.EffectLayout;
import com.belsatro.util.swing.effect.FadeBox;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class Alignment extends AbstractComponentGroup
{
  private PrintDialogJLabel alignmentLabel;
  /**
   * The group is filled only as getPaperButton and getPageFormatButton are first called, so only
   * buttons created so far exclude each other.
   */
  private final JButtonGroup alignmentButtonGroup = new JButtonGroup();

  private PrintDialogJRadioButton paperButton;
  private PrintDialogJRadioButton pageFormatButton;

  private JLabel paperIconLabel;
  private JLabel pageFormatIconLabel;
  private PrintDialogJLinkLabel borderCustomizationLabel;

  /**
   * Created once by getPrintMarginPanel and reused by every HoverDialog the margin link opens, so
   * edits stay in the same panel between openings.
   */
  private PrintMarginPanel marginPanel;

  @CallOnEDT
  public Alignment(DialogModel printModel)
  {
    super(printModel);
  }

  @CallOnEDT
  public PrintDialogJLabel getAlignmentLabel()
  {
    if (alignmentLabel == null) {
      // The thread check sits inside the null branch, so it is enforced only on the call that
      // creates the label; later calls just return the cached instance.
      TGASwingUtil.ensureEventDispatchThread();
      String string = PrintDialog.BUNDLE.getString("AdjustTo");
      alignmentLabel = new PrintDialogJLabel(string);
    }
    return alignmentLabel;
  }

  @CallOnEDT
  public JLabel getPaperIconLabel()
  {
    if (paperIconLabel == null) {
      TGASwingUtil.ensureEventDispatchThread();
      paperIconLabel = new JLabel(UIManager.getIcon("PrintDialog.icons.PD_REF_PAPER"));
    }
    return paperIconLabel;
  }

  @CallOnEDT
  public PrintDialogJRadioButton getPaperButton()
  {
    if (paperButton == null) {
      TGASwingUtil.ensureEventDispatchThread();
      String string = PrintDialog.BUNDLE.getString("Adjust.Paper");
      paperButton = new PrintDialogJRadioButton(string, false);
      // Replacing the model makes the button's selection come from the DialogModel on every query
      // instead of from the button's own stored state.
      paperButton.setModel(getPaperButtonModel());
      alignmentButtonGroup.add(paperButton);
    }
    return paperButton;
  }

  private AbstractToggleButtonModel getPaperButtonModel()
  {
    // Names the DialogModel property this toggle model is tied to; the page format button's model
    // uses the same name because both buttons reflect one setting.
    String[] properties = { "AdjustReferenceBase" };
    return new AbstractToggleButtonModel(getPrintModel(), properties) {
      private static final long serialVersionUID = -1L;

      @Override
      public boolean isSelected()
      {
        // Selection is not stored in the model object; it is derived on each query from the print
        // model's current reference base.
        return getPrintModel().isAdjustReferenceBasePaper();
      }

      @Override
      public void setSelected(boolean isSelected)
      {
        // Deselection leaves the print model untouched; the base changes only when the other
        // button is selected and calls its own setter.
        if (isSelected) {
          getPrintModel().setAdjustReferenceBasePaper();
        }
        // Runs on both selection and deselection, so the margin link's enabled state is refreshed
        // after every change the button group makes.
        Alignment.this.updateComponents();
      }
    };
  }

  @CallOnEDT
  public JLabel getPageFormatIconLabel()
  {
    if (pageFormatIconLabel == null) {
      TGASwingUtil.ensureEventDispatchThread();
      pageFormatIconLabel = new JLabel(UIManager.getIcon("PrintDialog.icons.PD_REF_PAGEFORMAT"));
    }
    return pageFormatIconLabel;
  }

  @CallOnEDT
  public PrintDialogJRadioButton getPageFormatButton()
  {
    if (pageFormatButton == null) {
      TGASwingUtil.ensureEventDispatchThread();
      String string = PrintDialog.BUNDLE.getString("Adjust.PageFormat");
      pageFormatButton = new PrintDialogJRadioButton(string, true);
      pageFormatButton.setModel(getPageFormatButtonModel());
      alignmentButtonGroup.add(pageFormatButton);
    }
    return pageFormatButton;
  }

  private AbstractToggleButtonModel getPageFormatButtonModel()
  {
    String[] properties = { "AdjustReferenceBase" };
    return new AbstractToggleButtonModel(getPrintModel(), properties) {
      private static final long serialVersionUID = -1L;

      @Override
      public boolean isSelected()
      {
        return getPrintModel().isAdjustReferenceBasePageFormat();
      }

      @Override
      @CallOnEDT
      public void setSelected(boolean isSelected)
      {
        if (isSelected) {
          getPrintModel().setAdjustReferenceBasePageFormat();
        }
        Alignment.this.updateComponents();
      }
    };
  }

  /**
   * Wraps a margin panel in a horizontal box inside a fade box, with both made non-opaque, so the
   * fade box's own rendering is what shows; it starts disabled and fully transparent.
   */
  private static abstract class PrintMarginFadeBox extends FadeBox implements ActionListener
  {
    private static final long serialVersionUID = 1L;
    PrintMarginPanel marginPanel;

    @CallOnEDT
    public PrintMarginFadeBox(PrintMarginPanel printMarginPanel)
    {
      super(Box.createHorizontalBox(), 1f, 0f);
      this.marginPanel = printMarginPanel;
      this.marginPanel.setOpaque(false);
      this.getContentPanel().add(this.marginPanel);
      this.setOpaque(false);
      this.setBorder(UIManager.getBorder("PrintDialog.margin.fadebox.border"));
      setEnabled(false);
      setAlphaImmediate(0f); // we need this to set the initial state correctly
    }
  }


  /**
   * The parent is used only when the label is first created; later calls return the cached label,
   * whose click handler still anchors the dialog to that first parent.
   */
  @CallOnEDT
  public PrintDialogJLinkLabel getBorderCustomizationLabel(final JComponent parent)
  {
    if (borderCustomizationLabel == null) {
      TGASwingUtil.ensureEventDispatchThread();
      borderCustomizationLabel = new PrintDialogJLinkLabel(PrintDialog.BUNDLE.getString("Margins"), getPrintModel()) {
        private static final long serialVersionUID = 1L;
        private HoverDialog marginHoverDialog;

        @Override
        @CallOnEDT
        public void performClick()
        {
          TGASwingUtil.ensureEventDispatchThread();
          // The dialog counts as open while it still has a parent; once fadeCompleted or the
          // hierarchy listener removes it from its container, the next click builds a new dialog.
          if (marginHoverDialog != null && marginHoverDialog.getParent() != null) {
            // hide and discard the panel if already visible
            marginHoverDialog.closeDialog();
            marginHoverDialog = null;
          } else {
            // otherwise, create it and show it
            if (EffectContainer.get(parent) == null) {
              // Checked here because HoverDialog.show throws IllegalArgumentException when no
              // EffectContainer is found; this path returns quietly instead.
              return; // TODO log something
            }
            // The same cached margin panel is placed into each new dialog, so values typed before
            // closing are still there the next time.
            final PrintMarginPanel pmp = Alignment.this.getPrintMarginPanel();
            pmp.setOpaque(false);
            marginHoverDialog = new HoverDialog(pmp, PrintDialog.BUNDLE.getString("Margins")) {
              private static final long serialVersionUID = 1L;

              @Override
              @CallOnEDT
              protected void closeDialog()
              {
                TGASwingUtil.ensureEventDispatchThread();
                // Applying before the superclass hides the dialog stores the margins in the model
                // whether the dialog is closed by the link or by its close button.
                pmp.apply();
                super.closeDialog();
              }
            };
            // The dialog is laid out against the bottom edge of the parent within the parent's
            // EffectContainer.
            marginHoverDialog.show(parent,
                EffectLayout.Constraints.relative(EffectLayout.Edge.BOTTOM, 0f, true, false));
          }
        }
      };
    }
    return borderCustomizationLabel;
  }

  private PrintMarginPanel getPrintMarginPanel()
  {
    if (marginPanel == null) {
      marginPanel = new PrintMarginPanel(getPrintModel());
    }
    return marginPanel;
  }

  @Override
  protected void updateComponents()
  {
    // Does nothing until the margin link exists. Paper selected disables the link, and page format
    // selected enables it. If neither button is selected, the state is left as it was. The getters
    // create the radio buttons if they are still missing.
    if (borderCustomizationLabel != null) {
      if (getPaperButton().isSelected()) {
        borderCustomizationLabel.setEnabled(false);
      }
      if (getPageFormatButton().isSelected()) {
        borderCustomizationLabel.setEnabled(true);
      }
    }
  }

  /**
   * A fading overlay with a title bar, a close button and a content component, hosted in an
   * EffectContainer. The show method adds it and enables it, and closeDialog only disables it.
   * Removal from the container happens in fadeCompleted once the alpha has dropped below 1, or
   * when the content is moved elsewhere.
   */
  public class HoverDialog extends FadeBox
  {
    private static final long serialVersionUID = 1L;
    private final JPanel dialogPanel;
    private final Box titleBar;
    private final JLabel titleLabel;
    private final HoverButton closeButton;

    /**
     * Creates a new HoverDialog
     * 
     * @param content
     *          a {@link JComponent} which shall be added to the
     *          dialog's content area. If this component is moved to another container, the
     *          dialog removes itself from its effect container.
     * @param title
     *          the initial title of the dialog
     */
    @CallOnEDT
    public HoverDialog(final JComponent content, String title)
    {
      super(new JPanel());
      TGASwingUtil.ensureEventDispatchThread();

      this.setEnabled(false);
      // Starting disabled and fully transparent means the enable in show is the change that brings
      // the dialog into view.
      this.setAlphaImmediate(0);

      // The cast holds because the constructor passes a new JPanel to the superclass as its
      // content panel.
      this.dialogPanel = (JPanel) getContentPanel();
      this.dialogPanel.setLayout(new BorderLayout(4, 4));

      this.dialogPanel.setOpaque(false);

      this.dialogPanel.setBorder(UIManager.getBorder("PrintDialog.margin.fadebox.border"));

      titleBar = new Box(BoxLayout.LINE_AXIS);
      titleBar.setOpaque(false);

      titleLabel = new JLabel(title);
      titleLabel.setForeground(UIManager.getColor("PrintDialog.margin.label.foreground"));
      titleLabel.setHorizontalAlignment(SwingConstants.LEADING);
      titleLabel.setHorizontalTextPosition(SwingConstants.LEADING);
      titleBar.add(titleLabel);
      titleBar.add(Box.createHorizontalGlue());

      closeButton = new HoverButton(UIManager.getIcon("PrintDialog.icons.PD_EXIT"));
      closeButton.addActionListener(new ActionListener() {
        @Override
        @CallOnEDT
        public void actionPerformed(ActionEvent e)
        {
          // Calls the overridable closeDialog, so a subclass override such as the one that applies
          // the margin panel also runs when the button is clicked.
          closeDialog();
        }
      });
      titleBar.add(closeButton);

      dialogPanel.add(titleBar, BorderLayout.NORTH);
      dialogPanel.add(content, BorderLayout.CENTER);
      
      // If the content component is moved to another container, remove this dialog
      // from its effect container
      content.addHierarchyListener(new HierarchyListener() {
        @Override
        @CallOnEDT
        public void hierarchyChanged(HierarchyEvent e)
        {
          // Any hierarchy change that leaves the content outside dialogPanel detaches the dialog.
          // The listener removes itself first, so this runs at most once per dialog.
          if (content.getParent() != dialogPanel) {
            content.removeHierarchyListener(this);
            final EffectContainer effectContainer = EffectContainer.get(HoverDialog.this);
            if (effectContainer != null) {
              effectContainer.remove(HoverDialog.this);
            }
          }
        }
      });
    }

    /**
     * Shows this dialog.
     * 
     * @param anchor the component near which the dialog is shown.
     * @param anchorConstraint the {@link EffectLayout.Constraints} where the dialog is going to be laid out.
     * @throws IllegalArgumentException if no {@link EffectContainer} can be found for the anchor
     */
    @CallOnEDT
    public void show(JComponent anchor, EffectLayout.Constraints anchorConstraint)
    {
      TGASwingUtil.ensureEventDispatchThread();
      EffectContainer effectContainer = EffectContainer.get(anchor);
      if (effectContainer == null) {
        // Callers that want to avoid this exception check EffectContainer.get themselves first, as
        // the margin link does.
        throw new IllegalArgumentException("Could not find an EffectContainer for " + anchor);
      }
      effectContainer.add(this, anchorConstraint);
      this.setEnabled(true);
    }

    /**
     * Hides the {@link HoverDialog}.
     */
    protected void closeDialog()
    {
      this.setEnabled(false);
    }

    /**
     * Called as soon as the calculated fade operation is completed.
     */
    protected void fadeCompleted()
    {
      // An alpha below 1 at the end of a fade means the dialog faded out, so it is taken out of
      // its container; after a fade in to full alpha it stays.
      if (this.getAlpha() < 1) {
        final EffectContainer effectContainer = EffectContainer.get(this);
        if (effectContainer != null) {
          effectContainer.remove(this);
        }
      }
    }

    /**
     * Returns the title of this {@link HoverDialog}
     * @return currently set title
     */
    @CallOnEDT
    public String getTitle()
    {
      return titleLabel.getText();
    }

    /**
     * Sets the title of the {@link HoverDialog}
     * @param title the title to be shown
     */
    @CallOnEDT
    public void setTitle(String title)
    {
      TGASwingUtil.ensureEventDispatchThread();
      titleLabel.setText(title);
    }
  }

}
