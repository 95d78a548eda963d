/*
 * Adapts an interpreter so that code written against the operand stack works on the build char
 * stack instead. The five operand stack methods forward to their build char counterparts on the
 * wrapped interpreter. Every other method, including the build char methods themselves, forwards
 * unchanged, so dictionaries, the execution stack, the graphics state and the settings stay shared
 * with the wrapped instance. The proxy holds no state beyond its single reference.
 */
package com.belsatro.jadice.format.ps.internal.font.type1;

import com.belsatro.jadice.format.ps.internal.GraphicsState;
import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSArrayObject;
import com.belsatro.jadice.format.ps.internal.objects.PSBooleanObject;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;
import com.belsatro.jadice.format.ps.internal.objects.PSStringObject;
import com.belsatro.jadice.format.ps.internal.resource.ResourceCategoryRegistry;
import com.belsatro.jadice.format.ps.internal.shared.IPSRandomGenerator;

/**
 * Delegates to the given interpreter, but redirects all operand stack
 * operations to the build char stack.
 */
public class Type1BuildCharInterpreterProxy implements IPostscriptInterpreter {

    /**
     * Receives every call; the proxy itself calls none of this instance's operand stack methods,
     * because even the operandStack calls are rerouted.
     */
    private final IPostscriptInterpreter interpreter;

    /**
     * Because the proxy carries no state of its own, a new one can be made for each use: all stack
     * contents live in the wrapped interpreter, so a push through one proxy is visible through
     * another proxy or through the interpreter's own build char methods.
     */
    public Type1BuildCharInterpreterProxy(IPostscriptInterpreter interpreter) {
        this.interpreter = interpreter;
    }

    /**
     * The build char methods pass straight through, so operand and build char calls on the proxy
     * reach the same stack; for example, operandStackPush(x) followed by buildCharStackPop()
     * returns x.
     */
    @Override
    public void buildCharStackClear() {
        interpreter.buildCharStackClear();
    }

    @Override
    public PSObject buildCharStackGet(int offset) throws PostscriptException {
        return interpreter.buildCharStackGet(offset);
    }

    @Override
    public PSObject buildCharStackPop() throws PostscriptException {
        return interpreter.buildCharStackPop();
    }

    @Override
    public void buildCharStackPush(PSObject obj) throws PostscriptException {
        interpreter.buildCharStackPush(obj);
    }

    @Override
    public int buildCharStackSize() throws PostscriptException {
        return interpreter.buildCharStackSize();
    }

    @Override
    public PSDictionaryObject dictStackPeek() {
        return interpreter.dictStackPeek();
    }

    @Override
    public PSDictionaryObject dictStackPop() throws PostscriptException {
        return interpreter.dictStackPop();
    }

    @Override
    public void dictStackPush(PSDictionaryObject dict) throws PostscriptException {
        interpreter.dictStackPush(dict);
    }

    @Override
    public int dictStackSize() {
        return interpreter.dictStackSize();
    }

    @Override
    public PSObject execStackGet(int location) {
        return interpreter.execStackGet(location);
    }

    @Override
    public PSObject execStackPeek() {
        return interpreter.execStackPeek();
    }

    @Override
    public PSObject execStackPop() {
        return interpreter.execStackPop();
    }

    @Override
    public void execStackPush(PSObject obj) {
        interpreter.execStackPush(obj);
    }

    @Override
    public int execStackSize() throws PostscriptException {
        return interpreter.execStackSize();
    }

    /**
     * The proxy is not passed along here, so the redirection only covers calls made on the proxy
     * itself, not whatever the wrapped interpreter does while executing o.
     */
    @Override
    public void execute(PSObject o) throws PostscriptException {
        interpreter.execute(o);
    }

    @Override
    public void executeString(PSStringObject s) {
        interpreter.executeString(s);
    }

    @Override
    public PSArrayObject getArrayFromDictStack() {
        return interpreter.getArrayFromDictStack();
    }

    @Override
    public PSDictionaryObject getDictionaryForKey(PSObject key) {
        return interpreter.getDictionaryForKey(key);
    }

    @Override
    public PSObject getObjectForKey(PSObject key) {
        return interpreter.getObjectForKey(key);
    }

    @Override
    public PSObject getOperator(PSStringObject op) {
        return interpreter.getOperator(op);
    }

    @Override
    public PSBooleanObject getPacking() {
        return interpreter.getPacking();
    }

    @Override
    public IPSRandomGenerator getRandomGenerator() {
        return interpreter.getRandomGenerator();
    }

    @Override
    public ResourceCategoryRegistry getResourceCategoryRegistry() {
        return interpreter.getResourceCategoryRegistry();
    }

    /**
     * From here down to operandStackSize, every operand stack call lands on the build char stack,
     * so an operator that pops two operands and pushes a result through this proxy consumes and
     * fills the build char stack instead.
     */
    @Override
    public void operandStackClear() {
        interpreter.buildCharStackClear();
    }

    /**
     * The offset is interpreted by the wrapped interpreter's buildCharStackGet, with whatever
     * counting direction and range checks that method applies.
     */
    @Override
    public PSObject operandStackGet(int offset) throws PostscriptException {
        return interpreter.buildCharStackGet(offset);
    }

    @Override
    public PSObject operandStackPop() throws PostscriptException {
        return interpreter.buildCharStackPop();
    }

    @Override
    public void operandStackPush(PSObject obj) throws PostscriptException {
        interpreter.buildCharStackPush(obj);
    }

    /**
     * Reports the depth of the build char stack, so any operand count check an operator makes
     * measures that stack; with an empty build char stack this returns 0 even if the real operand
     * stack holds items.
     */
    @Override
    public int operandStackSize() throws PostscriptException {
        return interpreter.buildCharStackSize();
    }

    @Override
    public void quit() {
        interpreter.quit();
    }

    @Override
    public void setPacking(PSBooleanObject packingMode) {
        interpreter.setPacking(packingMode);
    }
    
    /**
     * The graphics state stack is not redirected, so pushes and pops made while building a glyph
     * change the same stack the wrapped interpreter uses.
     */
    @Override
    public GraphicsState graphicsStateStackGet( int location ) throws PostscriptException {
      
      return interpreter.graphicsStateStackGet( location );
    }

    @Override
    public GraphicsState graphicsStateStackPop() throws PostscriptException {

      return interpreter.graphicsStateStackPop();
    }

    @Override
    public void graphicsStateStackPush( GraphicsState newGS ) throws PostscriptException {
    
      interpreter.graphicsStateStackPush( newGS );
    }
    
    @Override
    public int graphicsStateStackSize() throws PostscriptException {

      return interpreter.graphicsStateStackSize();
    }
    
    @Override
    public GraphicsState getGraphicsState() throws PostscriptException {

      return interpreter.getGraphicsState();
    }
}
