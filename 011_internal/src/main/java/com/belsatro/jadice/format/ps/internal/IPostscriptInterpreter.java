/*
 * Declares what a PostScript interpreter offers its operators: executing objects and strings,
 * looking up operators and keyed objects, a packing flag, a random generator and a resource
 * category registry. Most of it gives push, pop, get, size, peek or clear access to five separate
 * stacks: execution, dictionary, operand, BuildChar and graphics state. The throws clauses are
 * informative only, since PostscriptException is thrown elsewhere without being declared and is
 * therefore unchecked.
 */
package com.belsatro.jadice.format.ps.internal;

import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSArrayObject;
import com.belsatro.jadice.format.ps.internal.objects.PSBooleanObject;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;
import com.belsatro.jadice.format.ps.internal.objects.PSStringObject;
import com.belsatro.jadice.format.ps.internal.resource.ResourceCategoryRegistry;
import com.belsatro.jadice.format.ps.internal.shared.IPSRandomGenerator;

public interface IPostscriptInterpreter {
  /**
   * Packing is held as a PostScript boolean object rather than a Java boolean.
   */
  public PSBooleanObject getPacking();

  public void setPacking(PSBooleanObject b);

  public void execute(PSObject obj) throws PostscriptException;

  public PSObject getOperator(PSStringObject name);

  public PSObject getObjectForKey(PSObject key);

  public PSDictionaryObject getDictionaryForKey(PSObject key);

  public void executeString(PSStringObject ps);

  public IPSRandomGenerator getRandomGenerator();

  // execution stack
  int execStackSize() throws PostscriptException;

  void execStackPush(PSObject ps);

  PSObject execStackPop();

  PSObject execStackGet(int index);

  PSObject execStackPeek();

  // dictionary stack
  void dictStackPush(PSDictionaryObject dictionary) throws PostscriptException;

  PSDictionaryObject dictStackPop() throws PostscriptException;

  int dictStackSize();

  PSDictionaryObject dictStackPeek();

  PSArrayObject getArrayFromDictStack();

  // operand stack
  void operandStackPush(PSObject ps) throws PostscriptException;

  PSObject operandStackPop() throws PostscriptException;

  PSObject operandStackGet(int index) throws PostscriptException;

  int operandStackSize() throws PostscriptException;

  void operandStackClear();

  // BuildChar stack
  void buildCharStackPush(PSObject ps) throws PostscriptException;

  PSObject buildCharStackPop() throws PostscriptException;

  PSObject buildCharStackGet(int index) throws PostscriptException;

  int buildCharStackSize() throws PostscriptException;

  void buildCharStackClear();

  // graphic-state stack
  void graphicsStateStackPush(GraphicsState ps) throws PostscriptException;

  GraphicsState graphicsStateStackPop() throws PostscriptException;

  GraphicsState graphicsStateStackGet(int index) throws PostscriptException;

  int graphicsStateStackSize() throws PostscriptException;

  GraphicsState getGraphicsState() throws PostscriptException;

  void quit();

  ResourceCategoryRegistry getResourceCategoryRegistry();
}
