/*
 * Supplies the print settings chosen for one page through getResult.
 */
package com.belsatro.jadice.printer.internal.render;

public interface PageExaminer {

  public PageExaminerResult getResult();

}
