package com.belsatro.jadice.appbase.status;

import com.belsatro.jadice.swing.status.MemoryMonitorSnapIn;
import com.belsatro.jadice.swing.status.TaskServiceMonitorSnapIn;

/**
 * <code>SnapInFactory</code> is a factory class that provides an convenient way to create 
 * pre-configured <code>SnapIn</code>s
 * 
 */
public class SnapInFactory {
  /**
   * @return a page snap in
   */
  public static PageSnapIn createPageSnapIn() {
    // Every factory method returns a new instance. Nothing is cached or shared between callers.
    return new PageSnapIn();
  }

  /**
   * @return a zoom snap in
   */
  public static ZoomSnapIn createZoomSnapIn() {
    return new ZoomSnapIn();
  }

  /**
   * @return a page layout snap in
   */
  public static PageLayoutSnapIn createPageLayoutSnapIn() {
    return new PageLayoutSnapIn();
  }

  /**
   * @return a printer status snap in
   */
  public static PrinterStatusSnapIn createPrinterStatusSnapIn() {
    // Created with alwaysVisible false, so the snap in is hidden whenever no print job is running.
    return new PrinterStatusSnapIn(false);
  }

  /**
   * @return a <code>DocumentStatusMessageSnapIn</code> which shows the status of
   * the document being currently loaded
   */
  public static DocumentStatusMessageSnapIn createDocumentStatusMessageSnapIn() {
    return new DocumentStatusMessageSnapIn();
  }

  /**
   * @return a monitor for the TaskService
   */
  public static TaskServiceMonitorSnapIn createTaskServiceMonitorSnapIn() {
    return new TaskServiceMonitorSnapIn();
  }

  /**
   * @return a monitor for free memory
   */
  public static MemoryMonitorSnapIn createMemoryMonitorSnapIn() {
    return new MemoryMonitorSnapIn();
  }
}
