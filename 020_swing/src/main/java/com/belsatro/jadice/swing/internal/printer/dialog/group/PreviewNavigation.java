/*
 * Builds the page navigation controls of a print preview: first, previous, next and last buttons,
 * an editable page number field and a page count label. Each control is created lazily by its
 * getter on the event dispatch thread. The buttons and the field share one listener. It computes a
 * new zero-based page index from the preview's current page and the model's selected page count,
 * stores it in the preview, then refreshes the controls. Dialog model changes first clamp the
 * preview page to the document and then refresh the same controls.
 */
package com.belsatro.jadice.swing.internal.printer.dialog.group;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractComponentGroup;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJButton;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJLabel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModelEvent;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Creates the navigation part of the preview group.
 */
public class PreviewNavigation extends AbstractComponentGroup {

  /**
   * Each control stays null until its getter first runs; the constructor's updateComponents call
   * runs all getters, so every control exists after construction.
   */
  private PrintDialogJButton firstPageButton;
  private PrintDialogJButton lastPageButton;
  private JTextField pageNumberField;
  private PrintDialogJLabel amountOfPagesLabel;
  private PrintDialogJButton previousPageButton;
  private PrintDialogJButton nextPageButton;

  // ITEMS, LISTENERS AND MODELS
  /** Listeners for the preview explorer */
  private final ActionListener previewExplorer;

  /**
   * Holds the zero-based current page that every navigation action reads and writes; the field
   * shows it one-based.
   */
  private final PrintPreview preview;

  /**
   * Listener for the navigation buttons and the page number field, moves the preview to the
   * requested page and updates the components.
   */
  private class PreviewNavigationListener implements ActionListener {
    /**
     * A snapshot that updateNumbers refills at the start of every event, so no value carries over
     * between events.
     */
    private int currentPageNumber;
    private int newPageNumber;
    private int amountOfSelectedPages;

    public void actionPerformed(ActionEvent event) {
      // Must run before the branches. If the source matches no control, newPageNumber stays equal
      // to the current page and the preview does not move.
      updateNumbers();

      if (event.getSource() == getFirstPageButton()) {
        setFirstPageNumber();
      } else if (event.getSource() == getPreviousPageButton()) {
        setPreviousPageNumber();
      } else if (event.getSource() == getNextPageButton()) {
        setNextPageNumber();
      } else if (event.getSource() == getLastPageButton()) {
        setLastPageNumber();
      } else if (event.getSource() == getPageNumberField())
        setUserInputPageNumber(event);

      // The preview repaints only when the number actually changes, but the controls are refreshed
      // either way.
      preview.setPageNumber(newPageNumber);
      updateComponents();
    }

    private void updateNumbers() {
      currentPageNumber = preview.getPageNumber();
      newPageNumber = currentPageNumber;
      amountOfSelectedPages = getPrintModel().getSelectedPageCount();
    }

    private void setFirstPageNumber() {
      newPageNumber = 0;
    }

    private void setPreviousPageNumber() {
      // Never goes below page 0, so pressing previous on the first page keeps it.
      newPageNumber = Math.max(currentPageNumber - 1, 0);
    }

    private void setNextPageNumber() {
      // Caps at the last selected page. With 5 selected pages and current page 4, min(5, 4) gives
      // 4. With no selected pages the cap is max(-1, 0) = 0.
      newPageNumber = Math.min(currentPageNumber + 1, Math.max(amountOfSelectedPages - 1, 0));
    }

    private void setLastPageNumber() {
      // The max keeps the index at 0 when the selected page count is 0.
      newPageNumber = Math.max(amountOfSelectedPages - 1, 0);
    }

    private void setUserInputPageNumber(final ActionEvent event) {
      final String text = ((JTextField) event.getSource()).getText();
      try {
        // Typed numbers are one-based, so "3" becomes index 2. The result is not range-checked
        // here. Unparsable text leaves the current page from updateNumbers in place.
        newPageNumber = Integer.parseInt(text) - 1;
      } catch (NumberFormatException e) {}
    }
  }

  // CONSTRUCTION

  /**
   * Creates the navigation part of the preview group.
   * 
   * @param printModel
   *          the dialog model
   * @param preview
   *          the preview to navigate
   */
  @CallOnEDT
  public PreviewNavigation(DialogModel printModel, PrintPreview preview) {
    super(printModel);

    this.preview = preview;
    // Must be assigned before updateComponents runs, because the lazy getters attach this listener
    // to the buttons and the field.
    this.previewExplorer = new PreviewNavigationListener();

    // Registers for all model changes plus the two page selection properties, so a new selection
    // updates the page count and button states.
    getPrintModel().addPrintModelListener(this);
    getPrintModel().addPrintModelListener("Selection-Custom", this);
    getPrintModel().addPrintModelListener("Selection-AllPages", this);

    this.updateComponents();
  }

  // GETTER AND SETTER

  /**
   * @return the first page button
   */
  @CallOnEDT
  public PrintDialogJButton getFirstPageButton() {
    TGASwingUtil.ensureEventDispatchThread();
    if (firstPageButton == null) {
      // Shows only an icon and no text; the tooltip comes from the dialog's resource bundle.
      firstPageButton = new PrintDialogJButton(null, getIcon("TB_FIRSTPAGE"));
      setupButton(firstPageButton);
      firstPageButton.setToolTipText(getButtonText("Preview.First"));
    }
    return firstPageButton;
  }

  /**
   * @return the last page button
   */
  @CallOnEDT
  public PrintDialogJButton getLastPageButton() {
    TGASwingUtil.ensureEventDispatchThread();
    if (lastPageButton == null) {
      lastPageButton = new PrintDialogJButton(null, getIcon("TB_LASTPAGE"));
      setupButton(lastPageButton);
      lastPageButton.setToolTipText(getButtonText("Preview.Last"));
    }
    return lastPageButton;
  }

  /**
   * @return the page number field
   */
  @CallOnEDT
  public JTextField getPageNumberField() {
    TGASwingUtil.ensureEventDispatchThread();
    if (pageNumberField == null) {
      pageNumberField = new JTextField();

      // When the text is not an integer, the verifier returns false and Swing keeps focus in the
      // field until the input parses.
      final InputVerifier verifier = createPageNumberVerifier();
      pageNumberField.setInputVerifier(verifier);
      pageNumberField.addActionListener(previewExplorer);
      pageNumberField.addFocusListener(new FocusAdapter() {
        @Override
        public void focusLost(final FocusEvent event) {
          // Losing focus sends a synthetic event whose source is the field, so the listener takes
          // the typed-number branch just as Enter would. The listener reads neither the id nor the
          // command.
          final ActionEvent ae = new ActionEvent(event.getSource(), 0, null);
          previewExplorer.actionPerformed(ae);
        }
      });
    }
    return pageNumberField;
  }

  private InputVerifier createPageNumberVerifier() {
    return new InputVerifier() {
      @Override
      public boolean verify(final JComponent ac) {
        final JTextField jtf = (JTextField) ac;
        try {
          Integer.parseInt(jtf.getText());
          return true;
        } catch (NumberFormatException e) {
          return false;
        }
      }
    };
  }

  /**
   * @return the amount of page label
   */
  @CallOnEDT
  public PrintDialogJLabel getAmountOfPagesLabel() {
    TGASwingUtil.ensureEventDispatchThread();
    if (amountOfPagesLabel == null) {
      amountOfPagesLabel = new PrintDialogJLabel(getAmountOfPagesLabelText());
    }
    return amountOfPagesLabel;
  }

  private String getAmountOfPagesLabelText() {
    String selectedCount = String.valueOf(getPrintModel().getSelectedPageCount());
    String pageCountLabel = PrintDialog.BUNDLE.getString("Preview.PageCount");
    // Joins the bundle text and the count with a space, for example "<label> 7" when 7 pages are
    // selected.
    return pageCountLabel + " " + selectedCount;
  }

  /**
   * @return the previous page button
   */
  @CallOnEDT
  public PrintDialogJButton getPreviousPageButton() {
    TGASwingUtil.ensureEventDispatchThread();
    if (previousPageButton == null) {
      previousPageButton = new PrintDialogJButton(null, getIcon("TB_PREVPAGE"));
      setupButton(previousPageButton);
      previousPageButton.setToolTipText(getButtonText("Preview.Previous"));
    }
    return previousPageButton;
  }

  /**
   * @return the next page button
   */
  @CallOnEDT
  public PrintDialogJButton getNextPageButton() {
    TGASwingUtil.ensureEventDispatchThread();
    if (nextPageButton == null) {
      nextPageButton = new PrintDialogJButton(null, getIcon("TB_NEXTPAGE"));
      setupButton(nextPageButton);
      nextPageButton.setToolTipText(getButtonText("Preview.Next"));
    }
    return nextPageButton;
  }

  private void setupButton(final PrintDialogJButton button) {
    // A fixed 20x20 size with no margin, border or filled content area gives a flat button that
    // shows only its icon.
    button.setPreferredSize(new Dimension(20, 20));
    button.setMargin(new Insets(0, 0, 0, 0));
    button.setBorderPainted(false);
    button.addActionListener(previewExplorer);
    button.setContentAreaFilled(false);
    button.addMouseListener(createMouseCursorChangeListener());
    button.updateUI();
  }

  private MouseListener createMouseCursorChangeListener() {
    return new MouseAdapter() {

      @Override
      public void mouseExited(final MouseEvent event) {
        final Component comp = event.getComponent();
        // The cursor changes only while the button is enabled: a hand on enter, the default cursor
        // on exit.
        if (comp.isEnabled()) {
          comp.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
      }

      @Override
      public void mouseEntered(final MouseEvent event) {
        final Component comp = event.getComponent();
        if (comp.isEnabled()) {
          comp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
      }
    };
  }

  // OVERRIDES

  @Override
  @CallOnEDT
  public void printModelChanged(final DialogModelEvent e) {
    // Model events can arrive on any thread. Off the event dispatch thread, the update is queued
    // there so that Swing components are only touched on it.
    if (TGASwingUtil.isEventDispatchThread()) {
      update(e);
    } else {
      TGASwingUtil.invokeLater(new Runnable() {
        public void run() {
          update(e);
        }
      });
    }
  }

  /**
   * We need to update the page number of the {@link PrintPreview#pageNumber}
   * 
   * @param e
   *          the model event
   */
  protected void update(final DialogModelEvent e) {
    // Clamps the preview page to the document's page range before the refresh, so the controls
    // show the corrected number.
    preview.updatePageNumber();
    updateComponents();
  }

  @Override
  protected void updateComponents() {
    updateNavigationButtons();
    updatePageNumberField();
    updateAmountOfPages();
  }

  private void updatePageNumberField() {
    getPageNumberField().setText(getPageNumberAsString());
    getPageNumberField().setEnabled(hasSelectedPages());
  }

  private String getPageNumberAsString() {
    final int pageNumber = preview.getPageNumber();
    // With no selected pages the field shows "-" and is disabled; otherwise it shows the index
    // plus one.
    if (hasSelectedPages())
      return String.valueOf(pageNumber + 1);
    else
      return "-";
  }

  private void updateNavigationButtons() {
    // The first-page button depends only on the page being above 0. The other three also require
    // at least one selected page.
    getFirstPageButton().setEnabled(isPageNumberGreaterZero());
    getPreviousPageButton().setEnabled(hasSelectedPages() && isPageNumberGreaterZero());
    getNextPageButton().setEnabled(hasSelectedPages() && hasMorePages());
    getLastPageButton().setEnabled(hasSelectedPages() && hasMorePages());
  }

  private void updateAmountOfPages() {
    getAmountOfPagesLabel().setText(getAmountOfPagesLabelText());
  }

  private boolean hasSelectedPages() {
    return getPrintModel().getSelectedPageCount() > 0;
  }

  private boolean isPageNumberGreaterZero() {
    return preview.getPageNumber() > 0;
  }

  private boolean hasMorePages() {
    final int selectedPageCount = getPrintModel().getSelectedPageCount();
    // With 5 selected pages the last index is 4, so page 3 gives true and page 4 gives false. With
    // 0 selected pages the bound is 0 and the result is always false.
    return preview.getPageNumber() < Math.max(selectedPageCount - 1, 0);
  }

  private String getButtonText(final String key) {
    return PrintDialog.BUNDLE.getString(key);
  }

  private Icon getIcon(final String name) {
    // The icon manager is looked up on each call, anchored at the document class and the given
    // resource path.
    final IconManager iconManager = IconManager.getInstance(
        Document.class,
        "/com/belsatro/jadice/swing/resources/jadice-viewer24");
    return iconManager.getIcon(name, 1);
  }
}
