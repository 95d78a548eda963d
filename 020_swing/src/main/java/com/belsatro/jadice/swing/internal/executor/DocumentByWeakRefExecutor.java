/*
 * Switches the page view found in the command context to the document carried by a
 * DocumentByWeakRefInstruction. InstructionExecutorCommand first asks pertainsTo with the
 * instruction's exact class, then canExecute, which needs a non-null document and a PageView in
 * the context, and only then calls execute. Both the target document and the view's current
 * document are unwrapped from UIDocument to their source document before they are compared, so the
 * view is given a new document only when the underlying documents differ.
 */
package com.belsatro.jadice.swing.internal.executor;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.UIDocument;
import com.belsatro.jadice.document.internal.instruction.DocumentByWeakRefInstruction;
import com.belsatro.jadice.document.internal.instruction.Instruction;
import com.belsatro.jadice.document.internal.instruction.InstructionExecutor;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.util.swing.action.ContextUtils;

import java.util.Collection;

public class DocumentByWeakRefExecutor implements InstructionExecutor {

  public DocumentByWeakRefExecutor() {
    super();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.belsatro.jadice.document.internal.instruction.InstructionExecutor#pertainsTo
   * (java.lang.Class)
   */
  @Override
  public boolean pertainsTo(Class<? extends Instruction> instructionClass) {
    // The exact class comparison means subclasses of DocumentByWeakRefInstruction are not claimed
    // by this executor.
    return DocumentByWeakRefInstruction.class == instructionClass;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.belsatro.jadice.document.internal.instruction.InstructionExecutor#canExecute
   * (com.belsatro.jadice.document.internal.instruction.Instruction,
   * java.util.Collection)
   */
  @Override
  public boolean canExecute(Instruction instruction, Collection<Object> context) {
    if (!(instruction instanceof DocumentByWeakRefInstruction)) {
      return false;
    }

    DocumentByWeakRefInstruction instr = (DocumentByWeakRefInstruction) instruction;

    // A null document leaves nothing to show, so the instruction is refused here rather than
    // failing in execute.
    if (instr.getDocument() == null) {
      return false;
    }

    PageView pageView = ContextUtils.findFirst(context, PageView.class);

    return (pageView != null);

  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.belsatro.jadice.document.internal.instruction.InstructionExecutor#execute
   * (com.belsatro.jadice.document.internal.instruction.Instruction,
   * java.util.Collection)
   */
  @Override
  public void execute(Instruction instruction, Collection<Object> context) {
    Document doc = ((DocumentByWeakRefInstruction) instruction).getDocument();

    if (doc instanceof UIDocument) {
      doc = ((UIDocument) doc).getSourceDocument();
    }

    // execute relies on canExecute having found a PageView; without one, the next line would throw
    // a NullPointerException.
    PageView pageView = ContextUtils.findFirst(context, PageView.class);

    Document pvDoc = pageView.getDocument();

    if (pvDoc instanceof UIDocument) {
      pvDoc = ((UIDocument) pvDoc).getSourceDocument();
    }

    // The comparison is by identity on the unwrapped source documents, so setDocument is skipped
    // when the view already wraps the same source.
    if (pvDoc != doc) {
      pageView.setDocument(doc);
    }

  }
}
