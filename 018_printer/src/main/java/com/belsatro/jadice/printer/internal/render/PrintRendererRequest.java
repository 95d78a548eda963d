package com.belsatro.jadice.printer.internal.render;

import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.printer.PrintJobConfiguration;

import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;

/**
 * This class transports all necessary information across the jadice printer render pipeline. 
 */
public class PrintRendererRequest {

	/**
	 * This is a mutable holder. PrintRenderMode sets page format and render controls on it while
	 * rendering, and reads all rendering inputs from it.
	 */
	private Page page;
	private PrintJobConfiguration printJobConfiguration;
	private PrinterJob printerJob;
	private PageExaminerResult examinerResult;
	private PageFormat pageFormat;
	private RenderControls renderControls;
	private int pageIndex;
	/**
	 * Stays 0.0 until set.
	 */
	private double pageFormatToPreviewScale;
	/**
	 * Part of the tile cache key in PrintRenderMode, so cached tiles are shared only among renders
	 * that carry the same timestamp.
	 */
	private final long timestamp;

	/**
	 * Creates a new instance using the given timestamp.
	 * 
	 * @param timestamp the reference timestamp for this request 
	 */
	public PrintRendererRequest(long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * Creates a new instance using the current system time
	 */
	public PrintRendererRequest() {
		// Two requests created within the same millisecond get equal timestamps and therefore
		// share cached tiles for the same page.
		this.timestamp = System.currentTimeMillis();
	}
	
	/**
	 * @param page
	 *          the page to set
	 */
	public void setPage(Page page) {
	  this.page = page;
	}

	/**
	 * @return the page
	 */
	public Page getPage() {
	  return page;
	}

	/**
	 * @param printJobConfiguration
	 *          the printJobConfiguration to set
	 */
	public void setPrintJobConfiguration(PrintJobConfiguration printJobConfiguration) {
	  this.printJobConfiguration = printJobConfiguration;
	}

	/**
	 * @return the printJobConfiguration
	 */
	public PrintJobConfiguration getPrintJobConfiguration() {
	  return printJobConfiguration;
	}

	/**
	 * @param printerJob
	 *          the printerJob to set
	 */
	public void setPrinterJob(PrinterJob printerJob) {
	  this.printerJob = printerJob;
	}

	/**
	 * @return the printerJob
	 */
	public PrinterJob getPrinterJob() {
	  return printerJob;
	}

	/**
	 * @param examinerResult
	 *          the examinerResult to set
	 */
	public void setExaminerResult(PageExaminerResult examinerResult) {
	  this.examinerResult = examinerResult;
	}

	/**
	 * @return the examinerResult
	 */
	public PageExaminerResult getExaminerResult() {
	  return examinerResult;
	}

	/**
	 * @param pageFormat
	 *          the pageFormat to set
	 */
	public void setPageFormat(PageFormat pageFormat) {
	  this.pageFormat = pageFormat;
	}

	/**
	 * @return the pageFormat
	 */
	public PageFormat getPageFormat() {
	  return pageFormat;
	}

	/**
	 * @param renderControls
	 *          the renderControls to set
	 */
	public void setRenderControls(RenderControls renderControls) {
	  this.renderControls = renderControls;
	}

	/**
	 * @return the renderControls
	 */
	public RenderControls getRenderControls() {
	  return renderControls;
	}

	/**
	 * @param pageIndex
	 *          the pageIndex to set
	 */
	public void setPageIndex(int pageIndex) {
	  this.pageIndex = pageIndex;
	}

	/**
	 * @return the pageIndex
	 */
	public int getPageIndex() {
	  return pageIndex;
	}

	/**
	 * Set the scaling-factor between pageformat resolution and print preview resolution
	 * 
	 * @param pageFormatToPreviewScale
	 */
	public void setPageFormatToPreviewScale(final double pageFormatToPreviewScale) {
		this.pageFormatToPreviewScale = pageFormatToPreviewScale;
	}
	
	/**
	 * The scaling-factor between pageformat resolution and print preview resolution
	 * 
	 * @return the pageFormatToPreviewScale
	 */
	public double getPageFormatToPreviewScale() {
		return pageFormatToPreviewScale;
	}
	
	/**
	 * Returns the timestamp as reference for this request
	 * 
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}


}
