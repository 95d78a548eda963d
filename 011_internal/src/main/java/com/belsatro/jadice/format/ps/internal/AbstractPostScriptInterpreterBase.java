package com.belsatro.jadice.format.ps.internal;

import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSArrayObject;
import com.belsatro.jadice.format.ps.internal.objects.PSBooleanObject;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;
import com.belsatro.jadice.format.ps.internal.objects.PSStringObject;
import com.belsatro.jadice.format.ps.internal.operators.DefaultPostscriptOperators;
import com.belsatro.jadice.format.ps.internal.operators.PushOperator;
import com.belsatro.jadice.format.ps.internal.resource.ResourceCategoryRegistry;
import com.belsatro.jadice.format.ps.internal.shared.IPSRandomGenerator;
import com.belsatro.jadice.format.ps.internal.shared.PSRandomGenerator;

import java.awt.Dimension;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Base class for all implementations of interpreters that can execute
 * PostScript byte code.
 *
 */
public abstract class AbstractPostScriptInterpreterBase
implements IPostscriptInterpreter {
	
	public static final boolean OP_DEBUG_STACK = false;

	/**
	 * Used for debugging the content of the buildChar stack.
	 */
	public static final boolean BC_DEBUG_STACK = false;
	
	/**
	 * Used for debugging the exec stack.
	 */
	public static final boolean EX_DEBUG_STACK = false;
		
	/**
	 * A panel that shows the content of the exec stack. Used with {@link #EX_DEBUG_STACK}
	 */
	private StackInspectorPanel exStackInsp;
	
	/**
	 * A panel that shows the content of the operands stack. Used with {@link #OP_DEBUG_STACK}
	 */
	private StackInspectorPanel opStackInsp;
	
	/**
	 * A panel that shows the content of the buildchar stack. Used with {@link #BC_DEBUG_STACK}
	 */
	private StackInspectorPanel bcStackInsp;

    /**
     * the system dictionary
     */
    protected PSDictionaryObject systemdict;

    /**
     * the global dictionary
     */
    protected PSDictionaryObject globaldict;

    /**
     * the user dictionary
     */
    protected PSDictionaryObject userdict;
    
    /**
     * The internal dictionary, that is in the userdict under the key
     * 1183615869.
     */
    protected PSDictionaryObject internalDict;
    
    /**
     * Starts as false until setPacking replaces it.
     */
    private PSBooleanObject packing = PSBooleanObject.FALSE;
    
    /**
     * The resourceCategoryRegistry. Lazily initialized on first request.
     * @see #getResourceCategoryRegistry()
     */
    ResourceCategoryRegistry resourceCategoryRegistry;

    /**
     * the operand stack
     */
    private final Stack<PSObject> operandStack;

    /**
     * a special operand stack, used for buildChar
     */
    private final Stack<PSObject> buildCharStack;

    /**
     * the graphics state stack
     */
    private final Stack<GraphicsState> graphicsStateStack;

    /**
     * the dictionary stack
     */
    private final Stack<PSDictionaryObject> dictStack;

    /**
     * the exec stack
     */
	private final Stack<PSObject> execStack;

	
	/**
	 * The random generator of this interpreter. Lazily initialized on first request
	 * 
	 * @see #getRandomGenerator()
	 */
	protected IPSRandomGenerator randomGenerator = null;
	
	/**
	 * {@inheritDoc}
	 */
    @Override
	public IPSRandomGenerator getRandomGenerator () {
		// Created on first request and kept afterwards, so repeated calls share one generator and
		// its sequence.
		if (randomGenerator == null)
			randomGenerator = new PSRandomGenerator ();
		return randomGenerator;
	}
	
    /**
     * The setup hooks are overridable and run inside this constructor, before any subclass field
     * initializers. Overrides must not rely on subclass state.
     */
    protected AbstractPostScriptInterpreterBase() {
        systemdict = new PSDictionaryObject();
        setupSystemDict(systemdict);

        globaldict = new PSDictionaryObject();
        setupGlobalDict (globaldict);

        internalDict = new PSDictionaryObject ();

        userdict = new PSDictionaryObject();
        // internalDict is reachable only through this key in userdict. The same key is used
        // wherever the internal dictionary is looked up by name.
        userdict.addEntry (
            PSUtils.getNameFromString("1183615869"),
            internalDict);
        setupUserDict (userdict);

        // fill in some standard definitions into systemdict:
        PSObject systemdictPS = PSUtils.getNameFromString("/systemdict");
        PSObject globaldictPS = PSUtils.getNameFromString("/globaldict");
        PSObject userdictPS = PSUtils.getNameFromString("/userdict");
        systemdict.addEntry(systemdictPS, systemdict);
        systemdict.addEntry(globaldictPS, globaldict);
        systemdict.addEntry(userdictPS,   userdict);
		// Everything systemdict must hold has to be added above this line, including whatever
		// setupSystemDict installs. After this, the dictionary is read-only.
		systemdict.makeReadonly(); // make systemdict read-only, so that it can't be changed anywhere

        this.dictStack = new Stack<PSDictionaryObject>();
        this.execStack = new Stack<PSObject>();
        this.operandStack = new Stack<PSObject>();
        this.buildCharStack = new Stack<PSObject>();
        this.graphicsStateStack = new Stack<GraphicsState>();

        // create initial gstate
        this.graphicsStateStack
          .push(new GraphicsState());
        
        // The bottom-to-top order is systemdict, globaldict, userdict. Lookups walk from the top,
        // so userdict entries shadow globaldict, which shadows systemdict. dictStackPop relies on
        // these three being the bottom entries.
        this.dictStack.push(systemdict);
        this.dictStack.push(globaldict);
        this.dictStack.push(userdict);
    }

    //-----------------------------------------------------------------------
    /**
     * Sets up the systemDict and populates it with all default operators.
     * Subclasses can overwrite this method to add other operators or replace default ops.
     *
     * @param systemdict the systemdict
     */
    protected void setupSystemDict(PSDictionaryObject systemdict) {
		// do not forget to call this method from subclasses!
        DefaultPostscriptOperators.installDefaultOps(systemdict);		
    }

    protected void setupGlobalDict(PSDictionaryObject globaldict) {
        // nothing to do
    }

    protected void setupUserDict(PSDictionaryObject userdict) {
        // nothing to do
    }

    @Override
    public void executeString(PSStringObject str) {
        // A name no dictionary on the dict stack defines raises UNDEFINED rather than returning
        // quietly.
        PSObject operator = getOperator(str);
        if (operator != null) {
            this.execute(operator);
        } else {
            throw new PostscriptException(
                PostscriptException.Type.UNDEFINED,
                "Unknown operator:" + str + " not defined");
        }
    }

    /**
     * core of interpreter:
     * execute an object using its 'polymorphic' position on the execStack
     *
     * @param obj the object to execute
     */
    @Override
    public void execute(PSObject obj) {
        // The object stays on the exec stack while it runs, so operators can see and rewrite it.
        // Afterwards only the top entry is compared with obj, by identity. If the run left
        // something else on top, that entry is pushed back, and anything below it, obj included,
        // stays. If obj.execute throws, obj is left on the exec stack. This path calls neither the
        // inspector update nor the STACKUNDERFLOW wrapping, so an emptied exec stack surfaces here
        // as EmptyStackException.
        this.execStack.push(obj);            
        obj.execute(this);
        PSObject last = this.execStack.pop();
        if (last != obj)
        	this.execStack.push(last);
    }

    //-----------------------------------------------------------------------
    // IPostscriptInterpreter interface

    /**
     * Pops the dictionary from the dict stack and returns it.
     *
     * @return the popped dictionary
     */
    @Override
    public PSDictionaryObject dictStackPop() {
        // make sure that the default dicts are not popped
        if (dictStack.size() == 3) {
            // A size of 3 means only the three base dictionaries pushed by the constructor remain.
            // They are never popped.
            throw new PostscriptException(PostscriptException.Type.DICTSTACKUNDERFLOW);
        }
        return this.dictStack.pop();
    }

    @Override
    public void dictStackPush(PSDictionaryObject dict) {
        dictStack.push(dict);
    }

    @Override
    public int dictStackSize() {
        return dictStack.size();
    }

    /**
     * Create a dictionary stack array which usually used for passing the dict stack
     * to a new interpreter.
     * @return the array containing the dictionaries of the dict stack
     */
    @Override
    public PSArrayObject getArrayFromDictStack() {
        int size = dictStackSize();
        PSArrayObject psarray = new PSArrayObject(size);
        // Copies from the bottom, so index 0 of the array is systemdict and the last element is
        // the current top. Null entries are skipped.
        for (int i = 0; i < size; i++) {
            PSDictionaryObject item = this.dictStack.get(i);
            if (item != null)
            	psarray.add(item);
        }
        return psarray;	
    }
    
    /**
     * Returns the dictionary on top of the dict stack, but does not
     * remove it from the stack.
     *
     * @return the top dictionary
     */
    @Override
    public PSDictionaryObject dictStackPeek() {
        return dictStack.peek();
    }

    /**
     * Returns the size of the exec stack
     */
    @Override
    public int execStackSize() {
        return execStack.size();
    }

    /**
     * Pushes an object onto the exec stack
     */
    @Override
    public void execStackPush(PSObject obj) {
        this.execStack.push(obj);
        updateExStackInspector();
    }

    /**
     * Pop an object from the exec stack and return it. If the exec stack
     * is empty, this results in a StackUnderflow Error.
     */
    @Override
    public PSObject execStackPop() {
        try
        {
            return this.execStack.pop();
        }
        catch (EmptyStackException err)
        {
            throw new PostscriptException(
                PostscriptException.Type.STACKUNDERFLOW);
        }
        finally
        {
            // Runs on success and on underflow alike, so the inspector always shows the state
            // after the attempt.
            updateExStackInspector();
        }
    }

    /**
     * Returns the object on top of the exec stack.
     *
     * @return the top object
     */
    @Override
    public PSObject execStackPeek() {
        return execStack.peek();
     }

    @Override
    public PSObject execStackGet(int index) {
        // Index 0 is the bottom of the stack. A negative index reports STACKUNDERFLOW; an index at
        // or past the size reports RANGECHECK.
        if (index < 0) {
            throw new PostscriptException(PostscriptException.Type.STACKUNDERFLOW);
        }
        if (index >= execStackSize()) {
            throw new PostscriptException(PostscriptException.Type.RANGECHECK);
        }
        updateExStackInspector();
        return execStack.get(index);
    }

    @Override
    public void operandStackClear() {
        this.operandStack.clear();
        updateOPStackInspector();
    }

    /**
     * Retrieve an object from the operand stack.
     * 0 will return the bottom of the stack, operandStackSize() - 1 the top.
     * @param index the position in the stack
     * @return the object at the given position
     */
    @Override
    public PSObject operandStackGet(int index) {
        if (index < 0) {
            throw new PostscriptException(PostscriptException.Type.STACKUNDERFLOW);
        }
        if (index >= operandStackSize()) {
            throw new PostscriptException(PostscriptException.Type.RANGECHECK);
        }
        return this.operandStack.get(index);
    }

    public PSObject operandStackPeek() {
        return operandStack.peek();
    }

    /**
     * Pop an object from the operand stack and return it. If the operand stack
     * is empty, this results in a StackUnderflow Error.
     *
     */
    @Override
    public PSObject operandStackPop() {
        try {
            return this.operandStack.pop();
        } catch (EmptyStackException err) {
            // An empty stack is reported as a PostScript STACKUNDERFLOW, not as the java.util
            // exception.
            throw new PostscriptException(PostscriptException.Type.STACKUNDERFLOW);
        } finally {
            updateOPStackInspector();
        }
    }

    /**
     * Pushes an object onto the operand stack
     */
    @Override
    public void operandStackPush(PSObject obj) {
        this.operandStack.push(obj);
        updateOPStackInspector();
    }

    final void updateExStackInspector() {
        // The debug flags are compile-time constants. While they are false, these update calls do
        // nothing, and the panels are only touched when the flag is true and a panel is set.
        if (EX_DEBUG_STACK && exStackInsp != null) {
            exStackInsp.update();
        }
    }

    final void updateOPStackInspector() {
        if (OP_DEBUG_STACK && opStackInsp != null) {
            opStackInsp.update();
        }
    }

    final void updateBCStackInspector() {
        if (BC_DEBUG_STACK && bcStackInsp != null) {
            bcStackInsp.update();
        }
    }

    /**
     * return the operand stack size
     *
     * @return the operand stack size
     */
    @Override
    public int operandStackSize() {
        return operandStack.size();
    }

    /**
     * return the dictionary in the dict stack that contains a value for
     * the key obj
     *
     * @param obj the key object
     * @return the dictionary object that contains a value for the key obj, or
     * <tt>null</tt>.
     */
    @Override
    public PSDictionaryObject getDictionaryForKey(PSObject obj) {
        // Searches from the top of the dict stack down, so the innermost definition wins. A key
        // whose value is null counts as absent.
        for (int i = dictStack.size() - 1; i >= 0; i--) {
            PSDictionaryObject dict = dictStack.get(i);
            if (dict != null) {
                PSObject ret = dict.getValue(obj);
                if (ret != null) {
                    return dict;
                }
            }
        }

        return null;
    }

    /**
     * return the objects in the dictionaries on the dict stack for key obj
     *
     * @param obj the key object
     * @return the object for the key obj, or <tt>null</tt>.
     */
    @Override
    public PSObject getObjectForKey(PSObject obj) {
        PSObject retObj;

        // Same top-down search as getDictionaryForKey. For the same key, the returned value comes
        // from the dictionary that method returns.
        for (int i = dictStack.size() - 1; i >= 0; i--) {
            PSDictionaryObject dict = dictStack.get(i);
            if (dict != null) {
                retObj = dict.getValue(obj);
                if (retObj != null) {
                    return retObj;
                }
            }
        }

        return null;
    }

    /**
     * return the Operator referenced with name from the dictionaries on the dict stack
     *
     * @param name the keyword string
     * @return the operator object referenced with name, or <tt>null</tt>.
     */
    @Override
    public PSObject getOperator(PSStringObject name) {
        PSObject operator = getObjectForKey(name);
        // A literal found under the name is not executed itself but wrapped in a PushOperator.
        // Executable values and null are returned as found.
        if (operator != null && operator.isLiteral()) {
            operator = new PushOperator(operator);
        }
        return operator;
    }
    
    @Override
    public ResourceCategoryRegistry getResourceCategoryRegistry() {
		// Created on first request. Setting null through the setter makes the next call create a
		// fresh registry.
		if (resourceCategoryRegistry == null)
			resourceCategoryRegistry = new ResourceCategoryRegistry();
		return resourceCategoryRegistry;
	}
	
    public void setResourceCategoryRegistry(
			ResourceCategoryRegistry resourceCategoryRegistry) {
		this.resourceCategoryRegistry = resourceCategoryRegistry;
	}
   
	@Override
	public PSBooleanObject getPacking() {
		return packing;
	}

	@Override
	public void setPacking(PSBooleanObject packing) {
		this.packing = packing;
	}

	/**
     * clears the stack for buildchar-operations (e. g. fonts)
     *
     */
    @Override
    public void buildCharStackClear() {
        this.buildCharStack.clear();
        updateBCStackInspector();
    }

    /**
     * Retrieve an object from the buildChar operand stack.
     * 0 will return the bottom of the stack, buildCharStackSize() - 1 the top.
     * @param index the position in the stack
     * @return the object at the given position
     */
    @Override
    public PSObject buildCharStackGet(int index)
            throws PostscriptException {
        if (index < 0) {
            throw new PostscriptException(PostscriptException.Type.STACKUNDERFLOW);
        }
        if (index >= buildCharStackSize()) {
            throw new PostscriptException(PostscriptException.Type.RANGECHECK);
        }
        return buildCharStack.get(index);        
    }
    
    /**
     * remove a object from the buildCharStack (e. g. fonts)
     *
     * @return the object
     * @throws PostscriptException if the stack is empty
     */
    @Override
    public PSObject buildCharStackPop()
            throws PostscriptException {
        try {
            return this.buildCharStack.pop();
        } catch (EmptyStackException err) {
            throw new PostscriptException(PostscriptException.Type.STACKUNDERFLOW);
        } finally {
            updateBCStackInspector();
        }
    }

    @Override
    public void buildCharStackPush(PSObject obj) throws PostscriptException {
        this.buildCharStack.push(obj);
        updateBCStackInspector();
    }

    @Override
    public int buildCharStackSize() throws PostscriptException {
        return this.buildCharStack.size();
    }

    /**
     * Return a GraphicState from the gstate stack.
     * A value of 0 will return the bottom GraphicState.
     * @param index the position in the stack
     * @return the graphic state at the given position
     */
    @Override
    public GraphicsState graphicsStateStackGet(int index) throws PostscriptException {
        if (index < 0) {
            throw new PostscriptException(PostscriptException.Type.STACKUNDERFLOW);
        }
        if (index >= graphicsStateStackSize()) {
            throw new PostscriptException(PostscriptException.Type.RANGECHECK);
        }
        return graphicsStateStack.get(index);
    }
    
    /**
     * remove a graphic state from the gstate stack
     *
     * @return the graphic state object
     * @throws PostscriptException if only the initial graphic state is left
     */
    @Override
    public GraphicsState graphicsStateStackPop() throws PostscriptException {
        // The initial graphics state from the constructor is never popped. This keeps
        // getGraphicsState from hitting an empty stack through these methods.
        if (1 >= graphicsStateStackSize()) {
            throw new PostscriptException(PostscriptException.Type.STACKUNDERFLOW);
        }
        return this.graphicsStateStack.pop();
    }

    @Override
    public void graphicsStateStackPush(GraphicsState gstate)
        throws PostscriptException {
        this.graphicsStateStack.push(gstate);
    }

    @Override
    public int graphicsStateStackSize() throws PostscriptException {
        return this.graphicsStateStack.size();
    }

    /**
     * get the current graphic state object
     *
     * @return the current graphic state object
     * @throws PostscriptException if the gstate stack is empty
     */
    @Override
    public GraphicsState getGraphicsState() throws PostscriptException {
        return this.graphicsStateStack.peek();
    }

	@Override
	public String toString () {
		// Only the operand and exec stacks are printed; the dictionary and graphics-state stacks
		// are left out.
		final StringBuilder b = new StringBuilder (getClass ().getSimpleName ()).append (" state:\n");
		
		b.append ("  Operand stack: ").append (this.operandStack).append ("\n");
		b.append ("  Exec stack: ").append (this.execStack).append ("\n");
		return b.toString ();
	}
	
	
	/**
     * Renders the content of a stack for debugging.
     * 
     */
    public static class StackInspectorPanel extends JPanel {
        private static final long serialVersionUID = -4652156796132942758L;
        private final Dimension ENTRY_SIZE = new Dimension(200, 60);
        
        private final Stack<PSObject> stack;
        
        public StackInspectorPanel (final Stack<PSObject> stack) {
            super();
            this.stack = stack;
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        }
        
        public void update() {
            this.removeAll();
            // removeAll drops the old labels; the whole panel is rebuilt from the current stack on
            // each update.
            this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            // The stack elements are copied into a vector first, so that the
            // entries are rendered from a snapshot of the stack.
            Vector<PSObject> snapshot = new Vector<PSObject>(stack);
            // Iterates from the end of the snapshot, so the top of the stack is the first label
            // shown.
            for (int i = snapshot.size()-1; i >= 0 ; i--) {
                final PSObject entry = snapshot.get(i);
                String what = entry != null ? entry.toString() : "-null-";
                // A null entry shows as "-null-", and an object whose text is empty shows as
                // "-empty-string-", so every entry yields a visible label.
                JLabel label = new JLabel(what.length() > 0 ? what : "-empty-string-");
                label.setPreferredSize(ENTRY_SIZE);
                this.add(label);
            }
            this.revalidate();
            this.repaint();
        }
    }   
}
