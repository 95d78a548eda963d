/*
 * Instruction naming a target page through a weak reference; getPage returns null once the page is
 * collected or when none was set.
 */
package com.belsatro.jadice.document.internal.instruction;

import com.belsatro.jadice.document.Page;

import java.lang.ref.WeakReference;

public class PageByWeakRefInstruction implements Instruction {
  private WeakReference<Page> pageRef;

  /**
   * Leaves pageRef null, so getPage returns null until setPage runs.
   */
  @Deprecated
  public PageByWeakRefInstruction() {}

  public PageByWeakRefInstruction(final Page page) {
    setPage(page);
  }

  @Override
  public String toString() {
    return "Go to the page " + getPage();
  }

  public Page getPage() {
    return pageRef != null ? pageRef.get() : null;
  }

  public void setPage(final Page page) {
    this.pageRef = new WeakReference<Page>(page);
  }
}
