package com.belsatro.jadice.printer;

import com.belsatro.jadice.document.BasicDocument;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.config.Jadice;
import com.belsatro.jadice.document.filter.FilteredDocument;
import com.belsatro.jadice.document.render.RenderControlInventory;
import com.belsatro.jadice.printer.internal.DefaultPrinterFilterChainFactory;
import ca.odell.glazedlists.EventList;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.print.PageFormat;
import java.util.Collection;

import javax.print.attribute.standard.Sides;

/**
 * Settings for one print job: page source, layers, page format and scaling, title, print service
 * and sides. Most fields stay null, false or 0 until assigned.
 */
public class PrintJobConfiguration
{
	private static final Logger LOG = LoggerFactory.getLogger( PrintJobConfiguration.class );
	
	public static enum PrintMode {
		/**
		 * Rasterize only if necessary.
		 */
		AUTO,
		/**
		 * Never rasterize but rather send the resulting graphics operations to the printer
		 */
		DEFAULT,
		/**
		 * Always rasterize and send the resulting image data to the printer
		 */
		RASTERIZE_ALL;
	}

	public static PrintJobConfiguration create() {
		return Jadice.create(PrintJobConfiguration.class);
	}

	private String printServiceName;
	private LayerSelection layerSelection;
	private Sides side;
	private final FilteredDocument document;
	private PageFormat pageFormat;
	private boolean enlargeToPaper;
	private boolean shrinkToPaper;
	private boolean rotateToFit;
	private OutputReferenceBase referenceBase;
	private String printTitle;
	private int printTitleMaxLength;
	private RenderControlInventory renderControlInventory;
	private boolean pageFormatValidationEnabled;
	private boolean showPrintDialog;
	private boolean asynchronousPrinting;
	/**
	 * -1 means no current page has been set.
	 */
	private int currentPageIndex = -1;

	public PrintJobConfiguration() {
		// Captured at construction; getPrintServiceName falls back again if this is still null.
		this.printServiceName = PrintManager.getLastPrintServiceName();
		// Starts with an empty source document. Pages added to the source are seen through the
		// printer filter chain, so the source page list and the filtered page count can differ.
		this.document = new FilteredDocument( new BasicDocument(),
		                                      new DefaultPrinterFilterChainFactory().createFilterChain() );
	}

	/**
	 * The filtered document, filtered by the chain returned by
	 * {@linkplain DefaultPrinterFilterChainFactory#createFilterChain()}. It can
	 * be edited to achieve further filtering or broaden the source.
	 * <p>
	 * Warning: This method is not intended for use within plugins! Modifying the
	 * filtered document or its source directly may lead to unwanted or undefined
	 * interferences with the plugins that are active for the viewer this
	 * configuration belongs to.
	 * 
	 * @return The filtered document, never <code>null</code>
	 * 
	 * @deprecated Modifying the filtered document or its source directly may lead
	 *             to unwanted or undefined interferences with the plugins that are
	 *             active for the viewer this configuration belongs to. Use
	 *             {@linkplain #getSourcePages()} and {@linkplain #getNumbersOfPages()}
	 *             instead.
	 */
	@Deprecated
	public FilteredDocument getDocument() {
		return this.document;
	}

	/**
	 * Returns the original/source pages of the document. In other words, while the
	 * plugins are applied to the source pages during rendering, the returned pages do
	 * not have any of these plugins applied.
	 * 
	 * @return The list of pages of the document without any plugins applied, never
	 *         <code>null</code>
	 */
	public EventList<Page> getSourcePages() {
		// Unfiltered source pages; no filter of the chain applies to this list.
		return getDocument().getSource().getPages();
	}

	/**
	 * The number of pages this configuration contains.
	 * 
	 * @return The number of pages
	 */
	public int getNumbersOfPages() {
		// Counts pages after filtering, not source pages.
		return getDocument().getPages().size();
	}

	/**
	 * 
	 * @return List of all layers which are going to be printed.
	 *         An empty list can happen if the user has chosen not to print
	 *         anything.
	 */
	public Collection<DocumentLayer> getLayersToPrint() {
		// layerSelection starts null, so one of the layer setters must be called before this.
		return getLayerSelectionToPrint().getLayers();
	}

	/**
	 * Specifies the layers that will be printed. If the layers correspond to
	 * a predefined layer selection, than {@linkplain #getLayerSelectionToPrint()}
	 * will return that layer selection.
	 * 
	 * @param layersToPrint
	 *          the layers to be printed
	 */
	public void setLayersToPrint(Collection<DocumentLayer> layersToPrint) {
		// Because the highest score wins, this is null only when no selection is registered.
		// Otherwise the closest registered selection is used, even if its layers differ from the
		// given ones.
		LayerSelection definedLayerCollection = PrintEnvironment.findMatchingLayerSelection(layersToPrint);
		if (definedLayerCollection==null)
			definedLayerCollection = new LayerSelection("Elements.Custom", layersToPrint);
		setLayerSelectionToPrint(definedLayerCollection);
	}
	
	/**
	 * 
	 * @return the layer selection to be printed
	 */
	public LayerSelection getLayerSelectionToPrint() {
		return layerSelection;
	}
	
	/**
	 * 
	 * @param layerSelection The layer selection that will be printed
	 * @throws IllegalArgumentException If the specified layer selection is <strong>null</strong>
	 */
	public void setLayerSelectionToPrint(LayerSelection layerSelection) {
		if (layerSelection==null)
			throw(new IllegalArgumentException("layerCollection must not be null"));
		// Registration is global in PrintEnvironment, so a new selection becomes a matching
		// candidate for every later configuration.
		if (PrintEnvironment.getRegisteredLayerSelections().contains(layerSelection)==false)
			PrintEnvironment.registerLayerSelection(layerSelection);
		this.layerSelection = layerSelection;
	}
	
	/**
	 * Specifies if the printing configuration needs to be
	 * changed in the printing dialog. If true, a dialog
	 * is shown during the print job to set a new print configuration.
	 * 
	 * @param showPrintDialog If true, a dialog is shown during the print job
	 * to set a new print configuration.
	 */
	public void setShowPrintDialog(boolean showPrintDialog) {
		this.showPrintDialog = showPrintDialog;
	}
	
	/**
	 * @return If true, a dialog is shown during the print job
	 * to set a new print service configuration.
	 */
	public boolean isShowPrintDialog() {
		return this.showPrintDialog;
	}

	/**
	 * @return <code>true</code> if printing should be done asynchronously
	 */
	public boolean isAsynchronousPrinting() {
		return this.asynchronousPrinting;
	}

	/**
	 * Specifies if the print job must be done asynchronously. If <code>true</code>,
	 * printing will be done on a separated thread. If <code>false</code>,
	 * the rendering will wait until an acknowledgement of the printer. Therefore,
	 * printing will only be done after all print jobs are finished.
	 * 
	 * It is possible, that this option is not supported by the configured
	 * <code>PrintRenderer</code> implementation. In this case the option will
	 * be ignored and printing takes place synchronously.
	 * 
	 * @param value If this option should be set to true.
	 */
	public void setAsynchronousPrinting(boolean value) {
		this.asynchronousPrinting = value;
	}

	/**
	 * Sets the PageFormat that will be used during this printing job, if any. 
	 * 
	 * @param pageFormat The PageFormat
	 */
	public void setPageFormat(PageFormat pageFormat) {
		if (null == pageFormat) {
			throw new IllegalArgumentException("page format null is not allowed");
		}
		this.pageFormat = pageFormat;
	}
	
	/**
	 * @return The PageFormat that will be used during this printing job,
	 * may be <code>null</code> if no customized PageFormat was set.
	 */
	public PageFormat getPageFormat() {
		return pageFormat;
	}
	
	/**
	 * Set the option to enlarge the print output to the size of the paper.
	 * 
	 * @param enlargeToPaper true if the print output should always enlarged
	 * to the size of the paper.
	 */
	public void setEnlargePageToPaper(boolean enlargeToPaper) {
		this.enlargeToPaper = enlargeToPaper;
	}

	/**
	 * Query, wheter or not the print output should be enlarged to use the
	 * paper at all.
	 * 
	 * @return <code>true</code>, if a too small print output should be enlarged
	 * to use the paper.
	 */
	public boolean isEnlargePageToPaper() {
		return enlargeToPaper;
	}
	
	/**
	 * Set the option to shrink the print output to the size of the paper.
	 * 
	 * @param shrinkToPaper true if the print output should always shrinked
	 * to the size of the paper.
	 */
	public void setShrinkPageToPaper(boolean shrinkToPaper) {
		this.shrinkToPaper = shrinkToPaper;
	}
	
	/**
	 * Query, wheter or not the print output should be shrinked to use the
	 * paper at all.
	 * 
	 * @return <code>true</code>, if a too large print output should be shrinked
	 * to use the paper.
	 */
	public boolean isShrinkPageToPaper() {
		return shrinkToPaper;
	}
	
	/**
	 * Rotate the printout to make the best use of paper space.
	 * 
	 * @param rotateToFit true if the print output should be rotated to make the
	 * best use of the paper.
	 */
	public void setRotateToFit(boolean rotateToFit) {
		this.rotateToFit = rotateToFit;
	}
	
	/**
	 * @return <code>true</code> if the page should be altered such that the original
	 *         proportions from portrait to landscape are preserved, <code>false</code>
	 *         otherwise.
	 */
	public boolean isRotateToFit() {
		return rotateToFit;
	}
	
	/**
	 * Defines the length unit used as measure to income information.
	 * 
	 * @param outputBase {@link OutputReferenceBase}
	 */
	public void setReferenceBase(OutputReferenceBase outputBase) {
		referenceBase = outputBase;
	}
	
	/**
	 * @return the base ReferenceBase to income information.
	 */
	public OutputReferenceBase getOutputReferenceBase() {
		return referenceBase;
	}

	/**
	 * Returns the printed name of the document.
	 * 
	 * @return The name
	 * @see #setPrintTitleMaxLength(int)
	 */
	public String getPrintTitle() {
		int maxlength = getPrintTitleMaxLength();
		// Truncation applies to the returned value only. Example: "Quarterly-Report.pdf" with max length
		// 10 becomes "...Report.pdf", as the prefix is not counted. Repeated calls give the same
		// result, and raising the limit later returns more of the stored title.
		if (maxlength>0 && printTitle!=null && printTitle.length()>maxlength) {
			return
				"..."
				+ printTitle.substring(
					printTitle.length()-maxlength,
					printTitle.length()
				);
		}
		return printTitle;
	}
	
	/**
	 * Sets the printed name of the document.
	 * 
	 * @param title The name, may be <code>null</code>
	 */
	public void setPrintTitle(String title) {
		// null is stored as an empty string.
		this.printTitle = title==null ? "" : title;
	}
	
	/**
	 * The maximum number of characters to print the document name.
	 * The document name will be truncated to the last <var>n</var>
	 * characters of the document name and the prefix <code>...</code>
	 * will be added. A value of <lang>0</lang> (the default) will
	 * result into no truncation.
	 * 
	 * @return The maximum length of the document name
	 */
	public int getPrintTitleMaxLength() {
		return printTitleMaxLength;
	}
	
	/**
	 * Sets the maximum number of characters to print the document name.
	 * The document name will be truncated to the last <var>n</var>
	 * characters of the document name and the prefix <code>...</code>
	 * will be added. A value of <lang>0</lang> or less will
	 * result into no truncation.
	 * 
	 * @param maxlength The maximum length of the document name, or <lang>0</lang>
	 * if no truncation should be applied
	 */
	public void setPrintTitleMaxLength(int maxlength) {
		// Negative values are clamped to 0, which means no truncation.
		this.printTitleMaxLength =
			Math.max(0, maxlength);
	}

	/**
	 * Get the inventory with all RenderControls that should be used for printing.
	 * If none was set, a snapshot of the current inventory is taken.
	 * 
	 * @return the current RenderControlInventory
	 * @see #setRenderControlInventory(RenderControlInventory)
	 */
	public RenderControlInventory getRenderControlInventory() {
		if (this.renderControlInventory == null) {
			// Taken on the first call and reused afterwards; setting null makes the next call take
			// a new snapshot.
			this.renderControlInventory = RenderControlInventory.get().createSnapshot();
		}
		
		return this.renderControlInventory;
	}
	
	/**
	 * Query the settings for the page format validation.
	 * @return <code>true</code> if the page format should be validated against the selected printer; <code>false</code> otherwise.
	 * @see #setPageFormatValidationEnabled(boolean)
	 */
	public boolean isPageFormatValidationEnabled() {
		return this.pageFormatValidationEnabled;
	}
	
	/**
	 * Set the page format validation option. The default is <code>false</code>.
	 * @param validatePageFormat <code>true</code> if the page format should be validated against the selected printer; <code>false</code> otherwise.
	 */
	public void setPageFormatValidationEnabled( boolean validatePageFormat) {
		this.pageFormatValidationEnabled = validatePageFormat;
	}	

	/**
	 * Returns the name of the chosen print service
	 * 
	 * @return the name of the chosen print service
	 */
	public String getPrintServiceName() {
		// The fallback is resolved on each call, so the returned name can change between calls
		// while no name is set.
		if ( printServiceName == null ) {
			return PrintManager.getLastPrintServiceName();
		}
		
		return printServiceName;
	}

	/**
	 * Choose the print service to use by identifying it by name.
	 * 
	 * @param printServiceName the name of the print service to use
	 */
	public void setPrintServiceName( String printServiceName ) {
		if ( printServiceName == null ) {
			// With null the last used name is fixed now, at set time, unlike the fallback in the
			// getter.
			this.printServiceName = PrintManager.getLastPrintServiceName();
		} else {
			this.printServiceName = printServiceName;
		}
	}
	
    /**
     * Set the {@link RenderControlInventory} that should be used for printing.
     * 
     * @param inventory the inventory
     */
	public void setRenderControlInventory(RenderControlInventory inventory) {
		this.renderControlInventory = inventory;
	}
	
	/**
	 * Returns the number of sides for this print job.
	 * 
	 * This may be currently one of:
	 * <pre>
	 * Sides.DUPLEX
	 * Sides.TUMBLE
	 * Sides.TWO_SIDED_SHORT_EDGE
	 * Sides.TWO_SIDED_LONG_EDGE
	 * Sides.ONE_SIDE
	 * </pre>
	 * 
	 * @return the number of sides for this print job
	 */
	public Sides getPrintSide() {
		return side;
	}

	/**
	 * Sets the printer to use duplex printing on printing
	 * 
	 * @param side one of
	 * <pre>
	 * Sides.DUPLEX;
	 * Sides.TUMBLE;
	 * Sides.TWO_SIDED_SHORT_EDGE;
	 * Sides.TWO_SIDED_LONG_EDGE;
	 * Sides.ONE_SIDE;
	 * </pre>
	 * Or null to disable sides printing
	 */
	public void setPrintSide(Sides side) {
		this.side = side;
	}
	
	/**
	 * Gets the current page index
	 * @return index
	 */
	public int getCurrentPageIndex() {
        return this.currentPageIndex;
    }

	/**
	 * To special printing option 'currentPage', a page index has to be transmitted to the printer job. In order to
	 * make clear, that this page index is not a filtered index, the 'sourcePages' in jadice document should then be used.
	 * 
     * @param currentPageIndex the index of the current page within the source pages
     */
    public void setCurrentPageIndex(int currentPageIndex) {
        // Out-of-range values, including -1, are only logged; the index is stored regardless.
        if(currentPageIndex < 0 || currentPageIndex >= this.getSourcePages().size()) {
            LOG.warn("Currently not valid page index. Please make sure, that the page index is valid index in source pages." +
                    " Otherwise, current page option will not be available.");
        }
        this.currentPageIndex = currentPageIndex;
    }
}
