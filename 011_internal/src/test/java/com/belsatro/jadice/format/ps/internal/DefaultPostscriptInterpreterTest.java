/*
 * Runs small PostScript programs through DefaultPostscriptInterpreter and checks the operand
 * stack, the dictionaries left behind and the error type raised for bad input. Each test builds a
 * fresh interpreter from the program text encoded as ISO-8859-1 and processes it to the end before
 * anything is inspected. Stack index 0 is the first value pushed, as the expected values show.
 */
package com.belsatro.jadice.format.ps.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSBooleanObject;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNumberObject;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DefaultPostscriptInterpreterTest {

  private static DefaultPostscriptInterpreter run(String program) {
    DefaultPostscriptInterpreter interpreter = new DefaultPostscriptInterpreter(
        new MemoryInputStream(program.getBytes(StandardCharsets.ISO_8859_1)));
    interpreter.process();
    return interpreter;
  }

  private static double number(DefaultPostscriptInterpreter interpreter, int index) {
    return ((PSNumberObject) interpreter.operandStackGet(index)).getDouble();
  }

  @Test
  public void interpretsProgram() {
    // Expected stack, bottom first: 16#FF is radix notation for 255, and 3 4 add gives 7. The
    // string a(b)\051 keeps its balanced parentheses and turns the octal escape into ), so its
    // length is 5. d /x get returns the 49 stored by 7 sq, 1.5 2 mul is the real 3.0, and the
    // array has 3 elements.
    DefaultPostscriptInterpreter i = run("% squares\n/sq { dup mul } def /d 2 dict def d /x 7 sq put\n"
        + "16#FF 3 4 add (a(b)\\051) length d /x get 1.5 2 mul [1 /n <4142>] length");

    assertEquals(6, i.operandStackSize());
    assertEquals(255, number(i, 0), 0);
    assertEquals(7, number(i, 1), 0);
    assertEquals(5, number(i, 2), 0);
    assertEquals(49, number(i, 3), 0);
    assertTrue(i.operandStackGet(4).isReal());
    assertEquals(3.0, number(i, 4), 0);
    assertEquals(3, number(i, 5), 0);

    PSDictionaryObject d = (PSDictionaryObject) i.getObjectForKey(PSUtils.getNameFromString("d"));
    assertEquals(49, ((PSNumberObject) d.getValue(PSUtils.getNameFromString("x"))).getLong());
    assertTrue(i.dictStackPeek().getValue(PSUtils.getNameFromString("sq")).isArray());
  }

  /** A CMap takes more entries than the dictionary it was begun with holds. */
  @Test
  public void cmapGrowsBeyondItsDictionary() {
    DefaultPostscriptInterpreter i = run("/CIDInit /ProcSet findresource begin 1 dict begin begincmap"
        + " /CMapName /X def /CMapType 2 def /WMode 0 def /A 1 def /B 2 def endcmap");

    // The five entries are CMapName, CMapType, WMode, A and B, although the dictionary was created
    // with room for 1.
    assertEquals(5, i.dictStackPeek().length());
  }

  /** cvlit and cvx change the attribute of the copy they push, not of the stored object. */
  @Test
  public void conversionLeavesStoredObjectsAlone() {
    // cvlit on the loaded copy of p is popped, so calling p still executes and pushes 7. null cvx
    // xcheck pushes true. true cvx is popped, so the stored true is still literal and true xcheck
    // pushes false.
    DefaultPostscriptInterpreter i = run("/p {3 4 add} def /p load cvlit pop p null cvx cvlit pop null cvx xcheck"
        + " true cvx pop true xcheck");

    assertEquals(3, i.operandStackSize());
    assertEquals(7, number(i, 0), 0);
    assertTrue(((PSBooleanObject) i.operandStackGet(1)).getValue());
    assertFalse(((PSBooleanObject) i.operandStackGet(2)).getValue());
  }

  @Test
  public void reportsErrorsByType() {
    assertError(PostscriptException.Type.TYPECHECK, "1 (x) add");
    assertError(PostscriptException.Type.STACKUNDERFLOW, "pop");
    assertError(PostscriptException.Type.UNDEFINED, "nosuchoperator");
    assertError(PostscriptException.Type.SYNTAXERROR, "{ 1 2");
  }

  private static void assertError(PostscriptException.Type type, String program) {
    try {
      run(program);
      fail(program);
    } catch (PostscriptException e) {
      assertEquals(program, type, e.getType());
    }
  }
}
