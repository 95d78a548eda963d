package com.belsatro.jadice.swing.internal.printer.model;

import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.printer.PrintJobConfiguration;
import com.belsatro.jadice.printer.Printer;

import java.awt.print.PageFormat;
import java.io.File;
import java.util.Collection;
import java.util.List;

import javax.print.attribute.Attribute;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Model of the print dialog.
 * <p>
 * During view init phase the view implementation calls the is-methods to find
 * out what is supported in the print model.
 * <p>
 */
public interface DialogModel
{

  /**
   * Adds a listener to receive all events of this model.
   * <ul>
   * <li>Vetoed event {@link DialogModelListener#maySubmit(DialogModelEvent)}
   * <li>{@link DialogModelEvent}
   * </ul>
   * 
   * @see #removePrintModelListener(DialogModelListener)
   * @see #removePrintModelListener(String,
   *      DialogModelListener)
   * @see #addPrintModelListener(String,
   *      DialogModelListener)
   * @param l
   *          a PrintModelListener
   */
  public void addPrintModelListener(DialogModelListener l);

  /**
   * Adds a listener to receive customized events. This means that the listener
   * {@link DialogModelListener} will append only to the property NAME types.
   * 
   * @see #removePrintModelListener(DialogModelListener)
   * @see #removePrintModelListener(String,
   *      DialogModelListener)
   * @see #addPrintModelListener(DialogModelListener)
   * @param l
   *          a PrintModelListener
   */
  public void addPrintModelListener(String propertyName,
      DialogModelListener l);

  /**
   * Removes a Listener, that was added with
   * {@link #addPrintModelListener(DialogModelListener)}
   * 
   * @see #addPrintModelListener(DialogModelListener)
   * @see #removePrintModelListener(String,
   *      DialogModelListener)
   * @param l
   *          a PrintModelListener
   */
  public void removePrintModelListener(DialogModelListener l);

  /**
   * Removes a Listener, that was added with
   * {@link #addPrintModelListener(String,
   *DialogModelListener)}
   * 
   * @see #addPrintModelListener(DialogModelListener)
   * @see #removePrintModelListener(String,
   *      DialogModelListener)
   * @param l
   *          a PrintModelListener
   */
  public void removePrintModelListener(String propertyName,
      DialogModelListener l);

  /**
   * Takes a javax.print attribute category class, for example Copies.class.
   */
  public boolean isAttributeCategorySupported(
      Class<? extends Attribute> attribute);

  public List<PrintMediaItem> getAvailablePrintServiceItems();

  public void setSelectedPrintServiceItem(PrintMediaItem printservice);

  public PrintMediaItem getSelectedPrintServiceItem();

  public boolean isSelectedAllPages();

  public boolean isSelectedCustomPages();

  /**
   * All, custom and current page selections each have their own no-argument setter; the custom
   * ranges themselves go through setCustomPageSelection.
   */
  public void setSelectedPagesAll();

  public void setSelectedPagesCustom();

  /**
   * [Page/Format/Begin/End][...]
   * 
   * @param custompages
   */
  public void setCustomPageSelection(int[][] custompages);

  public int[][] getCustomPageSelection();

  public boolean isCopiesSupported();

  public int getCopiesMax();

  public int getCopiesMin();

  public int getCopiesRequested();

  public void setCopiesRequested(int norm);

  public String getQueuedJobCountAsString();

  public String getPrinterLocationAsString();

  public String getPrinterStateAsString();

  public int getSelectedPageCount();

  public int getTotalPageCount();

  public boolean isOrientationPortraitSupported();

  public boolean isOrientationLandscapeSupported();

  public boolean isOrientationPortrait();

  public boolean isOrientationLandscape();

  /**
   * Spelled Portait; implementations and callers must match that name exactly.
   */
  public void setOrientationPortait();

  public void setOrientationLandscape();

  public void setPrintDestination(File destination);

  public File getPrintDestination();

  public void setPrintDestinationRequested(boolean mode);

  public boolean isPrintDestinationRequested();

  public boolean isPrintDestinationSupported();

  public boolean isMediaValid();

  public List<PrintMediaItem> getAvailablePrintMedia();

  public void setSelectedPrintMedia(PrintMediaItem media);

  public PrintMediaItem getSelectedPrintMedia();

  public PrintRequestAttributeSet getSelectedPrintRequestAttributeSet();


  /**
   * Answers with a boolean, unlike DialogModelListener.maySubmit, which objects by throwing
   * PropertyVetoException.
   */
  public boolean maySubmit();

  public Printer getPrinter();

  public PrintJobConfiguration getCfg();

  public PageFormat getSelectedPageFormat();

  /**
   * The is*Supported methods tell the view which side modes to offer; the three no-argument
   * setters each select one mode.
   */
  public boolean isSingleSidedSupported();

  public boolean isDuplexSupported();

  public boolean isTumbleSupported();

  public boolean isSingleSidedSelected();

  public boolean isDuplexSelected();

  public boolean isTumbleSelected();

  public void setSingleSidedSelected();

  public void setDuplexSelected();

  public void setTumbleSelected();

  public void setPrintElements(Collection<DocumentLayer> elements);

  public Collection<DocumentLayer> getPrintElements();

  public float getPrintMarginTop();

  public float getPrintMarginBottom();

  public float getPrintMarginLeft();

  public float getPrintMarginRight();

  public void setPrintMarginTop(float margin);

  public void setPrintMarginBottom(float margin);

  public void setPrintMarginLeft(float margin);

  public void setPrintMarginRight(float margin);

  /**
   * A two-way choice between page format and paper, set by one of the two no-argument setters
   * below.
   */
  public boolean isAdjustReferenceBasePageFormat();

  public boolean isAdjustReferenceBasePaper();

  public void setAdjustReferenceBasePageFormat();

  public void setAdjustReferenceBasePaper();

  /**
   * Enlarge, shrink and rotate have setters but no getters in this interface.
   */
  public boolean isFitEnabled();

  public void setFitEnabled(boolean newValue);

  public void setFitEnlargeSelected(boolean newValue);

  public void setFitShrinkSelected(boolean newValue);

  public void setFitRotateSelected(boolean newValue);

  public boolean isSelectedCurrentPage();

  public void setSelectedCurrentPage();

}
