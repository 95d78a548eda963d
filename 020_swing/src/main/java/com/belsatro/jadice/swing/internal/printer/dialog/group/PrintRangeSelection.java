package com.belsatro.jadice.swing.internal.printer.dialog.group;

import com.belsatro.jadice.swing.internal.printer.dialog.PrintDialog;
import com.belsatro.jadice.swing.internal.printer.dialog.component.AbstractComponentGroup;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJLabel;
import com.belsatro.jadice.swing.internal.printer.dialog.component.PrintDialogJRadioButton;
import com.belsatro.jadice.swing.internal.printer.dialog.model.AbstractToggleButtonModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModel;
import com.belsatro.jadice.swing.internal.printer.model.DialogModelEvent;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

public class PrintRangeSelection extends AbstractComponentGroup {

  /**
   * Settings are read from UIManager once, when the instance is created. getConfiguration creates
   * it on first use, so later changes to the UI defaults are not seen. Missing boolean keys read
   * as false. The two syntax characters are fixed.
   */
  private final static class Configuration {
    
    private final boolean allowWhitespaces = UIManager.getBoolean("PrintDialog.range.selection.allowWhitespaces");

    private final boolean beepOnError = UIManager.getBoolean("PrintDialog.range.selection.beepOnError");

    private final Color errorHighlightingColor = UIManager.getColor("PrintDialog.range.selection.errorHighlightingColor");

    private final boolean selectErroneousRegion = UIManager.getBoolean("PrintDialog.range.selection.selectErroneousRegion");

    private final boolean validatePageIndex = UIManager.getBoolean("PrintDialog.range.selection.validatePageIndex");
    
    private final char rangeSpecifyCharacter = '-';
    
    private final char separationCharacter = ',';

    public boolean getAllowWhitespaces() {
      return allowWhitespaces;
    }

    public boolean getBeepOnError() {
      return beepOnError;
    }

    public Color getErrorHighlightingColor() {
      return errorHighlightingColor;
    }

    public char getRangeSpecifyCharacter() {
      return rangeSpecifyCharacter;
    }

    public boolean getSelectErroneousRegion() {
      return selectErroneousRegion;
    }

    public char getSeparationCharacter() {
      return separationCharacter;
    }

    public boolean getValidatePageIndex() {
      return validatePageIndex;
    }
    
    
  }
  

  /**
   * Internal class used for highlighting erroneous parts of a string.
   */
  private class ErrorHighlightPainter extends DefaultHighlighter.DefaultHighlightPainter {

    /**
     * Creates a new <code>ErrorHighlightPainter</code> object.
     */
    private ErrorHighlightPainter() {
      // With a null colour DefaultHighlightPainter falls back to the text component's selection
      // colour. getColor below supplies the configured colour, which is null itself if the key is
      // missing.
      super(null);
    }

    @Override
    public Color getColor() {
      return getConfiguration().getErrorHighlightingColor();
    }
  }

  /**
   * Internal class to restrict possible inputs to only allow
   * <ul>
   * <li>digits</li>
   * <li>range-specification-char</li>
   * <li>separation-char</li>
   * <li>whitespaces (if allowed - they will be omitted but no error will be
   * signaled)</li>
   * </ul>
   */
  private class Document extends PlainDocument {

    /**
     * This class' <code>serialVersionUID</code>
     */
    private static final long serialVersionUID = 1L;

    public Document() {
      super();
    }

    /**
     * An insert is all or nothing: if any character of a typed or pasted string is invalid, none
     * of it is inserted, and only the optional beep signals it. Null text is passed on to
     * PlainDocument unchanged.
     */
    @Override
    public void insertString(int offset, String text, AttributeSet a) throws BadLocationException {

      if (null != text) {

        // check each char of the string if it is allowed to be inserted
        // if one is invalid, exit
        char[] charArray = text.toCharArray();
        for (char c : charArray) {
          if (isInvalidCharacter(c)) {
            reportInvalidCharacter();
            return;
          }
        }
      }

      // nothing invalid - insert
      super.insertString(offset, text, a);
    }

    /**
     * Checks if the passed in char is invalid.
     * 
     * @param c the character to check
     * @return <code>true</code> if <code>c</code> is invalid - <code>false</code> otherwise.
     */
    private boolean isInvalidCharacter(char c) {

      final Configuration configuration = getConfiguration();

      // Starts as invalid and stays so only if the character matches none of the accepted classes
      // below; each check clears it on a match.
      boolean invalid = true;

      // range specifier always allowed
      invalid &= c != configuration.getRangeSpecifyCharacter();

      // separation character always allowed
      invalid &= c != configuration.getSeparationCharacter();

      // check for digits explicitly
      boolean numericalValue = c >= '0' && c <= '9';
      invalid &= !numericalValue;

      // whitespaces are only allowed if configured so
      invalid &= !((c == ' ' || c == '\t') && configuration.getAllowWhitespaces());

      return invalid;
    }
  }

  /**
   * Exception indicating that the print page range format is illegal.
   */
  protected final static class PrintRangeFormatIllegalException extends Exception {

    /**
     * This class' <code>serialVersionUID</code>
     */
    private static final long serialVersionUID = 1L;

    private final int errorRegionLength;
    private final int errorRegionStart;

    public PrintRangeFormatIllegalException(String msg, int errorRegionStart, int errorRegionLength) {
      super(msg);
      this.errorRegionStart = errorRegionStart;
      this.errorRegionLength = errorRegionLength;
    }

    /**
     * @return Returns the errorRegionLength.
     */
    public int getErrorRegionLength() {
      return errorRegionLength;
    }

    /**
     * @return Returns the errorRegionStart.
     */
    public int getErrorRegionStart() {
      return errorRegionStart;
    }
  }

  /**
   * Internal class responsible to check if data in 'printRangeTextField'
   * correspond to the defined limits.
   */
  protected class PrintRangeInputVerifier extends InputVerifier {

    /**
     * Returning false keeps the focus in the field until its text parses. verify also writes the
     * parsed selection to the model, so a successful focus change leaves model and text in step.
     */
    @Override
    public boolean shouldYieldFocus(JComponent input) {

      if (!verify(input)) {

        // beep if configured so
        if (getConfiguration().getBeepOnError()) {
          Toolkit.getDefaultToolkit().beep();
        }
        return false;
      }

      return true;
    }

    @Override
    public boolean verify(JComponent component) {

      char[] charArray = ((JTextComponent) component).getText().toCharArray();

      try {
        int[][] selection = extractSelection(charArray, getConfiguration(), getPrintModel().getTotalPageCount());
        if (selection != null && selection.length > 0) {
          getPrintModel().setCustomPageSelection(selection);
        } else {
          // no print range was entered - reset the field
          getPrintModel().setCustomPageSelection((int[][]) null);
          ((JTextComponent) component).setText(getInitialSelection());
        }

        return true;

      } catch (PrintRangeFormatIllegalException e) {
        reportError(e.getMessage(), e.getErrorRegionStart(), e.getErrorRegionLength());
        return false;
      }
    }
  }

  /*
   * Inner class used to force text selection on focus
   */
  protected class PrintRangeField extends JFormattedTextField {

    /**
     * This class' <code>serialVersionUID</code>
     */
    private static final long serialVersionUID = 1L;

    public PrintRangeField() {
      super();

      setFont(UIManager.getFont("PrintDialog.option.font"));
      setDocument(new Document());
      setInputVerifier(new PrintRangeInputVerifier());
      addKeyListener(new KeyAdapter() {

        @Override
        public void keyReleased(KeyEvent e) {
          // Any key release clears the error highlighting, so a marked error disappears as soon as
          // the text is edited.
          restoreDefaultStyle();
        }
      });
      addFocusListener(new FocusAdapter() {

        @Override
        public void focusGained(FocusEvent e) {
          // select all on next EDT iteration
          TGASwingUtil.invokeLater(new Runnable() {

            public void run() {
              selectAll();
            }
          });
        }
      });

    }
  }

  /**
   * Appends another page range to an array of page ranges. Each element of
   * <code>selections</code> corresponds to a page range which has either one
   * or two elements, where
   * <ul>
   * <li>the first element indicates the starting page of the range and</li>
   * <li>the second element indicates the ending page of the range</li>
   * </ul>
   * <p>
   * If <code>endPage</code> is <tt>0</tt>, the appended range only contains
   * <code>startPage</code>; otherwise it contains <code>startPage</code> and
   * <code>endPage</code>.
   * </p>
   * 
   * @param selections
   *          The previous selection
   * @param startPage
   *          The start page of the selection.
   * @param endPage
   *          The end page of the selection.
   * @return A new selection including the appended section.
   */
  protected final static int[][] appendSelection(int[][] selections, int startPage, int endPage) {

    // create the new range to append
    int[] pageRange;
    // An end page of 0 marks a single page. Entered page numbers never start with zero, so 0
    // cannot clash with a real end page. Example: appending (7, 0) to {{1},{3,5}} gives
    // {{1},{3,5},{7}}.
    if (0 == endPage) {
      pageRange = new int[] { startPage };
    } else {
      pageRange = new int[] { startPage, endPage };
    }

    // insert the new range after the previous ranges
    int[][] result;
    // The passed array is never modified; a new array one element longer is always returned.
    if (selections.length == 0) {
      // first page range
      result = new int[][] { pageRange };
    } else {
      result = new int[selections.length + 1][];
      System.arraycopy(selections, 0, result, 0, selections.length);
      result[result.length - 1] = pageRange;
    }

    return result;
  }

  /**
   * Extracts the <i>custom</i> page range selection as defined in
   * <code>chars</code>.
   * 
   * @param chars
   *          A char array which contains the given custom page selection.
   * @param configuration the configuration to be used
   * @param totalPageCount The total number of pages which can be printed.
   *          
   * @return The extracted page selection.
   * @throws PrintRangeFormatIllegalException
   *           Is thrown, if <code>chars</code> is not a valid page range
   *           selection.
   */
  protected final static int[][] extractSelection(char[] chars, Configuration configuration, int totalPageCount) throws PrintRangeFormatIllegalException {
    
    // Single left-to-right pass: digits build the current start or end page, the range specifier
    // switches to the end page, and the separator closes the range. Example: "2,5-7" gives
    // {{2},{5,7}}. Empty input gives an empty array, never null; a trailing separator, as in "1,",
    // is accepted and adds nothing. Error offsets are indices into chars.
    final char rangeSpecifyCharacter = configuration.getRangeSpecifyCharacter();
    final char separationCharacter = configuration.getSeparationCharacter();
    final boolean allowWhitespaces = configuration.getAllowWhitespaces();
    final boolean validatePageIndex = configuration.getValidatePageIndex();
    
    int[][] result = new int[0][0];

    int startPage = 0;
    int endPage = 0;

    boolean inRange = false;

    // check if there are any illegal characters in the array and
    // collect selections

    for (int i = 0; i < chars.length; i++) {

      char c = chars[i];

      // A page number is built digit by digit, so "1" then "2" gives 12. A '0' while the number is
      // still 0 is a leading zero, so "0" and "05" fail and "10" passes.
      if (c >= '0' && c <= '9') {

        if (inRange) {

          // no limit to first digit - never ZERO
          if (c == '0' && endPage == 0) {
            throw new PrintRangeFormatIllegalException("page number may not start with zero", i, 1);
          }

          endPage = (endPage * 10) + (c - '0');

        } else {

          // no limit to first digit - never ZERO
          if (c == '0' && startPage == 0) {
            throw new PrintRangeFormatIllegalException("page number may not start with zero", i, 1);
          }

          startPage = (startPage * 10) + (c - '0');
        }

      } else if (c == rangeSpecifyCharacter) {

        // check illegal conditions concerning the range-specifier
        if (inRange) {
          throw new PrintRangeFormatIllegalException("double range-specifier found", i, 1);
        }
        // The range specifier needs a start page before it, so "-3" fails at index 0.
        if (0 == startPage) {
          throw new PrintRangeFormatIllegalException("range-specifier without leading pagenumber", i, 1);
        }
        //
        // validate against totalpagecount
        //
        if (validatePageIndex) {
          validateWithTotalPageCount(totalPageCount, startPage, i);
        }

        inRange = true;

      } else if (c == separationCharacter) {

        // "5-," fails. The error region i - 1 is the character before the separator, normally the
        // range specifier.
        if (inRange && 0 == endPage) {
          throw new PrintRangeFormatIllegalException("missing end of range", i - 1, 1);
        }
        // Also catches a leading or doubled separator, as in ",1" or "1,,2".
        if (0 == startPage) {
          throw new PrintRangeFormatIllegalException("no pagenumber preceeding the separation character", i, 1);
        }

        //
        // extend the pageselection array and restart
        //
        // validate against totalpagecount
        if (validatePageIndex) {
          // For a range only the end page is checked here; the start page was already checked when
          // the range specifier was read.
          if (0 != endPage) {
            validateWithTotalPageCount(totalPageCount, endPage, i);
          } else {
            validateWithTotalPageCount(totalPageCount, startPage, i);
          }
        }

        result = appendSelection(result, startPage, endPage);
        inRange = false;
        startPage = 0;
        endPage = 0;

      } else if (c == ' ' || c == '\t') {

        // When allowed, whitespace is skipped without ending the current number, so "1 2" reads as
        // page 12 and "3 - 5" as the range 3-5.
        if (!allowWhitespaces) {
          throw new PrintRangeFormatIllegalException("whitespaces are not allowed", i, 1);
        }

      } else {
        throw new PrintRangeFormatIllegalException("invalid character", i, 1);
      }
    }

    // check unfinished range selections
    if (inRange && 0 == endPage) {
      // Input ending in the range specifier, as in "5-", marks its last character.
      throw new PrintRangeFormatIllegalException("missing end of range", chars.length - 1, 1);
    }

    if (0 != startPage) {
      //
      // extend selection array by newly read range
      //
      //
      // check against totalpagecount
      //
      if (validatePageIndex) {
        if (0 != endPage) {
          // chars.length is the position because the number ends with the input.
          validateWithTotalPageCount(totalPageCount, endPage, chars.length);
        } else {
          //
          // no endPage present
          //
          validateWithTotalPageCount(totalPageCount, startPage, chars.length);
        }
      }
      result = appendSelection(result, startPage, endPage);
    }

    return result;
  }

  /**
   * Checks if the page index <code>page</code> is not greater than
   * <code>totalPageCount</code>.<br>
   * If this is not the case - an exception will be thrown.
   * 
   * @param totalPageCount
   *          The upper limit for the page index.
   * @param page
   *          The page index to check.
   * @param pos
   *          The position in the parsed string where <code>page</code> was
   *          parsed - useful for error message
   * @throws PrintRangeFormatIllegalException
   */
  protected static void validateWithTotalPageCount(int totalPageCount, int page, int pos) throws PrintRangeFormatIllegalException {

    // pos is the index just after the page's digits, so the error region is the digits themselves
    // when no whitespace lies between. Example: "3-12" with 10 pages ends at pos 4; 12 has 2
    // digits, so characters 2 and 3 ("12") are marked. A page equal to totalPageCount passes.
    if (page > totalPageCount) {
      // calc length of parsed substring
      int digits = countDigits(page);
      throw new PrintRangeFormatIllegalException("selected page is out of range", pos - digits, digits);
    }
  }

  /**
   * @return the number of digits used for a value
   */
  private final static int countDigits(int value) {

    // Example: 250 gives a base-10 logarithm of about 2.398, so 1 + 2 = 3 digits.
    return 1 + (int) Math.log10(value);
  }

  private final ButtonGroup printRangeButtonGroup = new ButtonGroup();

  private PrintDialogJRadioButton printCurrentRadioButton;

  private PrintDialogJRadioButton printAllRadioButton;

  private PrintDialogJRadioButton printRangePagesRadio;

  private PrintRangeField printRangeTextField;

  private PrintDialogJLabel printRangeCommentLabel;

  /**
   * Highlights added with this painter are the ones restoreDefaultStyle removes; it recognises
   * them by type.
   */
  private final ErrorHighlightPainter errorHighlightPainter = new ErrorHighlightPainter();

  private Configuration configuration;

  /**
   * Creates a new <code>PrintRangeSelection</code>.
   * 
   * @param model
   */
  @CallOnEDT
  public PrintRangeSelection(DialogModel model) {
    super(model);

    //
    // add listener for custom selection
    //
    getPrintModel().addPrintModelListener("Selection-Custom", this);
    getPrintModel().addPrintModelListener("Selection-AllPages", this);
    getPrintModel().addPrintModelListener("MaySubmit", this);

    // Runs once here so the field shows the model's current selection from the start and is
    // disabled unless custom pages are selected.
    updateComponents();
  }

  /**
   * @return Returns the printCurrentRadioButton.
   */
  public PrintDialogJRadioButton getPrintCurrentRadioButton() {
    // Created lazily, on the EDT only, and added to the shared group so the three range options
    // exclude each other.
    if (printCurrentRadioButton == null) {
      TGASwingUtil.ensureEventDispatchThread();

      printCurrentRadioButton = new PrintDialogJRadioButton(
        PrintDialog.BUNDLE.getString("Range.Current"), false);
      printCurrentRadioButton.setModel(getPrintCurrentButtonModel());

      printRangeButtonGroup.add(printCurrentRadioButton);
    }

    return printCurrentRadioButton;
  }

  /**
   * @return Returns the model of the current page radio button.
   */
  private ButtonModel getPrintCurrentButtonModel() {
    final String[] propertyKeys = {
        "Selection-Current"
    };

    return new AbstractToggleButtonModel(getPrintModel(), propertyKeys) {

      /**
       * This class' <code>serialVersionUID</code>
       */
      private static final long serialVersionUID = 1L;

      @Override
      public boolean isSelected() {
        return getPrintModel().isSelectedCurrentPage();
      }

      @Override
      public void setSelected(boolean b) {
        // Only true acts. An option is deselected by selecting another one, so calls with false,
        // for instance from the button group, are ignored.
        if (b) {
          getPrintModel().setSelectedCurrentPage();
        }

      }
    };
  }

  /**
   * @return Returns the printAllRadioButton.
   */
  @CallOnEDT
  public PrintDialogJRadioButton getPrintAllRadioButton() {
    if (printAllRadioButton == null) {
      TGASwingUtil.ensureEventDispatchThread();

      printAllRadioButton = new PrintDialogJRadioButton(
        PrintDialog.BUNDLE.getString("Range.All"), true);
      printAllRadioButton.setModel(getPrintAllButtonModel());

      printRangeButtonGroup.add(printAllRadioButton);
    }

    return printAllRadioButton;
  }

  /**
   * @return Returns the model of the all pages radio button.
   */
  private AbstractToggleButtonModel getPrintAllButtonModel() {
    final String[] propertyKeys = {
        "Selection-AllPages"
    };

    return new AbstractToggleButtonModel(getPrintModel(), propertyKeys) {

      /**
       * This class' <code>serialVersionUID</code>
       */
      private static final long serialVersionUID = 1L;

      @Override
      public boolean isSelected() {
        return getPrintModel().isSelectedAllPages();
      }

      @Override
      public void setSelected(boolean b) {
        if (b) getPrintModel().setSelectedPagesAll();
      }
    };
  }

  /**
   * @return Returns the printRangePagesRadio.
   */
  @CallOnEDT
  public PrintDialogJRadioButton getPrintRangeRadioButton() {
    if (printRangePagesRadio == null) {
      TGASwingUtil.ensureEventDispatchThread();

      printRangePagesRadio = new PrintDialogJRadioButton(
        PrintDialog.BUNDLE.getString("Range.Pages"), false);
      printRangePagesRadio.setModel(getPrintRangeButtonModel());

      printRangeButtonGroup.add(printRangePagesRadio);
    }

    return printRangePagesRadio;
  }

  /**
   * @return Returns the model of the page range radio button.
   */
  private AbstractToggleButtonModel getPrintRangeButtonModel() {
    final String[] propertyKeys = {
        "Selection-Custom"
    };

    return new AbstractToggleButtonModel(getPrintModel(), propertyKeys) {

      /**
       * This class' <code>serialVersionUID</code>
       */
      private static final long serialVersionUID = 1L;

      @Override
      public boolean isSelected() {
        return getPrintModel().isSelectedCustomPages();
      }

      @Override
      public void setSelected(boolean b) {
        if (b) {
          getPrintModel().setSelectedPagesCustom();
        }

      }
    };
  }

  /**
   * @return Returns the printRangeTextField.
   */
  @CallOnEDT
  public JTextComponent getPrintRangeField() {
    if (printRangeTextField == null) {
      TGASwingUtil.ensureEventDispatchThread();
      printRangeTextField = new PrintRangeField();
    }

    return printRangeTextField;
  }

  /**
   * @return Returns the printRangeCommentLabel.
   */
  @CallOnEDT
  public PrintDialogJLabel getPrintRangeCommentLabel() {
    if (printRangeCommentLabel == null) {
      TGASwingUtil.ensureEventDispatchThread();

      String comment = PrintDialog.BUNDLE.getString("Range.Comment");
      printRangeCommentLabel = new PrintDialogJLabel('(' + comment + ')', 10);
    }

    return printRangeCommentLabel;
  }

  /**
   * Inverse of extractSelection for the model's custom selection: {{1},{3,5}} gives "1,3-5". No
   * model selection gives an empty string. Entries that are null or have another length add no
   * text but still get a separator.
   */
  protected String getInitialSelection() {
    StringBuilder selection = new StringBuilder();

    int[][] customPageSelection = getPrintModel().getCustomPageSelection();
    if (customPageSelection != null) {
      int i = 0;
      for (int[] ints : customPageSelection) {
        if (ints != null) {
          // is it a page or a range
          if (ints.length == 1) {
            selection.append(Integer.toString(ints[0]));
          } else if (ints.length == 2) {
            selection.append(Integer.toString(ints[0]));
            selection.append(getConfiguration().getRangeSpecifyCharacter());
            selection.append(Integer.toString(ints[1]));
          }
        }

        // add the separation character to all regions except the last
        if (i < customPageSelection.length - 1) {
          selection.append(getConfiguration().getSeparationCharacter());
        }

        i++;
      }
    }

    return selection.toString();
  }

  @Override
  public void maySubmit(DialogModelEvent event) throws PropertyVetoException {

    // The text is parsed again here, so a selection typed but not yet checked on focus loss is
    // still validated and stored before submitting. Only the custom pages mode can veto.
    final char[] charArray = getPrintRangeField().getText().toCharArray();
    try {
      if (getPrintModel().isSelectedCustomPages()) {
        // when the custom pages selection has been chosen, check if at least one
        // page has been chosen for printing otherwise veto
        int[][] customPageSelection = extractSelection(charArray, getConfiguration(), getPrintModel().getTotalPageCount());
        // An empty custom selection vetoes submission; focus moves to the field first so a range
        // can be entered.
        if (customPageSelection.length == 0) {
          getPrintRangeField().requestFocus();
          throw new PropertyVetoException("Custom page selection has been choosen but no selection specified", event);
        }
        getPrintModel().setCustomPageSelection(customPageSelection);
      }
    } catch (PrintRangeFormatIllegalException e) {
      // Format errors veto as well, but here the erroneous region is not marked in the field.
      throw new PropertyVetoException(e.getMessage(), event);
    }
  }

  /**
   * Selects the erroneous text.
   * 
   * @param msg
   *          The error message.
   * @param start
   *          Start offset of underlined area within the
   *          <code>printRangeTextField</code>.
   * @param length
   *          Length of underlined area within the
   *          <code>printRangeTextField</code>.
   */
  private void reportError(String msg, int start, int length) {

    // Now "length" chars starting at "start" are used by the range specifier
    // change their color to indicate an error
    // First remove last Selection
    getPrintRangeField().select(0, 0);

    // The erroneous characters either become the text selection or are painted in the error
    // colour.
    if (getConfiguration().getSelectErroneousRegion()) {
      getPrintRangeField().select(start, start + length);
    } else {

      Highlighter h = getPrintRangeField().getHighlighter();
      if (h == null) {
        h = new DefaultHighlighter();
        getPrintRangeField().setHighlighter(h);
      }

      // A region outside the current text is simply left unmarked.
      try {
        h.addHighlight(start, (start + length), errorHighlightPainter);
      } catch (BadLocationException e) {
        // ignore
      }

      // optionally beep
      if (getConfiguration().getBeepOnError()) {
        Toolkit.getDefaultToolkit().beep();
      }

    }
  }

  /**
   * Indicates an invalid character was inserted.
   */
  private void reportInvalidCharacter() {

    // optionally beep
    if (getConfiguration().getBeepOnError()) {
      Toolkit.getDefaultToolkit().beep();
    }
  }

  /**
   * Removes all ErrorHighlightPainter objects from the
   * <code>printRangeTextField</code> Highlighter and hence, restores default
   * style.
   */
  private void restoreDefaultStyle() {

    Highlighter h = getPrintRangeField().getHighlighter();
    if (h != null) {
      Highlighter.Highlight[] highlights = h.getHighlights();
      for (Highlighter.Highlight highlight : highlights) {
        // Only error highlights are removed; other highlights of the field stay.
        if (highlight.getPainter() instanceof ErrorHighlightPainter) {
          h.removeHighlight(highlight);
        }
      }
    }
  }

  private Configuration getConfiguration() {
    if (configuration == null) {
      configuration = new Configuration();
    }

    return configuration;
  }

  /**
   * @param printRangeTextField
   *          The printRangeTextField to set.
   */
  protected void setPrintRangeTextField(PrintRangeField printRangeTextField) {
    // Null is refused; with a null field getPrintRangeField would create a fresh one on its next
    // call.
    if (null == printRangeTextField) {
      throw new IllegalArgumentException("printRangeTextField may not be null");
    }
    this.printRangeTextField = printRangeTextField;
  }

  @CallOnEDT
  @Override
  protected void updateComponents() {
    TGASwingUtil.ensureEventDispatchThread();

    getPrintRangeField().setText(getInitialSelection());
    // The field is editable only while custom pages are selected. Its text is replaced from the
    // model each time, dropping text that was not yet parsed.
    getPrintRangeField().setEnabled(getPrintModel().isSelectedCustomPages());
  }
}
