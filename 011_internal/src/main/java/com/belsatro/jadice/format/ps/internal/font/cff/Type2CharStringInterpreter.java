/*
 * Runs a Type 2 charstring by pulling objects from a parser: literals go onto the operand stack,
 * anything else executes against this interpreter.
 */
package com.belsatro.jadice.format.ps.internal.font.cff;

import com.belsatro.jadice.format.ps.internal.AbstractPostScriptInterpreterBase;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;

public class Type2CharStringInterpreter extends AbstractPostScriptInterpreterBase {
  protected Type2CharStringParser t2p;

  public Type2CharStringInterpreter(final Type2CharStringParser t2p) {
    this(t2p, true);
  }

  /**
   * With process false the constructor only stores the parser, so a subclass can finish its own
   * field setup before calling process.
   */
  public Type2CharStringInterpreter(final Type2CharStringParser t2p, final boolean process) {
    this.t2p = t2p;

    if (process) {
      process();
    }
  }

  public Type2CharStringParser getType2Parser() {
    return t2p;
  }

  protected void process() {
    PSObject next;

    while ((next = t2p.getNextObject()) != null) {
      if (next.isLiteral()) {
        operandStackPush(next);
      } else {
        next.execute(this);
      }
    }
  }

  @Override
  public void quit() {

  }

  /**
   * Runs another parser on the same operand stack, then restores the previous one.
   */
  public void process(final Type2CharStringParser parser) {
    final Type2CharStringParser oldParser = t2p;

    t2p = parser;

    process();

    t2p = oldParser;
  }
}
