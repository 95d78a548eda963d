package com.belsatro.jadice.netbeans.tools.viewer;

import com.belsatro.jadice.appbase.status.DocumentStatusMessageSnapIn;
import com.belsatro.jadice.appbase.status.PageLayoutSnapIn;
import com.belsatro.jadice.appbase.status.PrinterStatusSnapIn;
import com.belsatro.jadice.appbase.status.ZoomSnapIn;
import com.belsatro.jadice.swing.status.MemoryMonitorSnapIn;
import com.belsatro.jadice.swing.status.TaskServiceMonitorSnapIn;

/**
 * Creates the SnapIns for the main window
 */
public class SnapInFactory {

	/**
	 * @return a page control SnapIn
	 * @see PageSnapIn
	 */
	public static PageSnapIn createPageSnapIn() {
		// Every method builds a new instance per call and caches nothing. PageSnapIn finds its
		// page view through the context it is added to, so it takes no viewer.
		return new PageSnapIn();
	}

	/**
	 * @return a zoom control SnapIn
	 * @see ZoomSnapIn
	 */
	public static ZoomSnapIn createZoomSnapIn() {
		return new ZoomSnapIn();
	}

	/**
	 * @return a page layout control SnapIn
	 * @see PageLayoutSnapIn
	 */
	public static PageLayoutSnapIn createPageLayoutSnapIn() {
		return new PageLayoutSnapIn();
	}

	/**
	 * @return a printer status SnapIn
	 * @see PrinterStatusSnapIn
	 */
	public static PrinterStatusSnapIn createPrinterStatusSnapIn() {
		return new PrinterStatusSnapIn(false);
	}

	/**
	 * @return a document status message SnapIn
	 * @see DocumentStatusMessageSnapIn
	 */
	public static DocumentStatusMessageSnapIn createDocumentStatusMessageSnapIn() {
		return new DocumentStatusMessageSnapIn();
	}

	/**
	 * @return task service monitor SnapIn
	 * @see TaskServiceMonitorSnapIn
	 */
	public static TaskServiceMonitorSnapIn createTaskServiceMonitorSnapIn() {
		return new TaskServiceMonitorSnapIn();
	}

	/**
	 * @return a memory monitor SnapIn
	 * @see MemoryMonitorSnapIn
	 */
	public static MemoryMonitorSnapIn createMemoryMonitorSnapIn() {
		return new MemoryMonitorSnapIn();
	}
}
