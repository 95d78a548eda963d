/*
 * Implements the PostScript array operators: building arrays from marked or counted stack items,
 * filling and unpacking them, the packing flag, and bind. execute dispatches on the type fixed at
 * construction and works directly on the interpreter's operand stack. Several cases pop items
 * top-first into a list and then copy that list backwards to restore stack order. install
 * registers one instance per constant, with [ and ] as the names of the two bracket types.
 */
package com.belsatro.jadice.format.ps.internal.operators;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSArrayObject;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSMark;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNullObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;

import java.util.ArrayList;
import java.util.Stack;

public class ArrayOperators extends PSOperator {

    public static enum OperationType {
        ARRAY, START_ARRAY, END_ARRAY, ASTORE, ALOAD, BIND, PACKEDARRAY, SETPACKING, CURRENTPACKING,
    }

    private OperationType type;

    public ArrayOperators(OperationType type) {
        this.type = type;
    }

    @Override
    public PSNameObject getName() {
        // The bracket types use symbol names; every other constant uses its lowercase name, e.g.
        // ASTORE becomes astore.
        if (type == OperationType.START_ARRAY) {
            return PSUtils.getNameFromString("[");
        } else if (type == OperationType.END_ARRAY) {
            return PSUtils.getNameFromString("]");
        }
        return PSUtils.getNameFromString(type.name().toLowerCase());
    }

    @Override
    public void execute(IPostscriptInterpreter state) throws PostscriptException {
        PSObject object = null;
        PSArrayObject array = null;
        switch (type) {
            case START_ARRAY:
                // A mark is pushed so that ] knows where the array's elements begin.
                state.operandStackPush(PSMark.getInstance());
                break;

            case END_ARRAY:
                ArrayList<PSObject> objs = new ArrayList<PSObject>();
                // Pops until the mark, which is consumed. Elements arrive top-first, e.g. [ 1 2 3
                // ] pops 3, 2, 1, and the reversed copy below stores 1, 2, 3.
                while (!(object = state.operandStackPop()).equals(PSMark.getInstance())) {
                    objs.add(object);
                }
                array = new PSArrayObject(objs.size());
                for (int i = objs.size() - 1; i >= 0; i--) {
                    array.add(objs.get(i));
                }
                state.operandStackPush(array);
                break;

            case ARRAY:
                int arrLength = PSUtils.getInteger(state.operandStackPop()).getInteger();

                // A length of zero gives an empty array, and every slot starts as the null object.
                if (arrLength < 0) {
                    throw new PostscriptException(PostscriptException.Type.RANGECHECK);
                }

                array = new PSArrayObject(arrLength);
                for (int i = 0; i < arrLength; i++) {
                    array.add(PSNullObject.getInstance());
                }
                state.operandStackPush(array);
                break;

            case ASTORE:
                array = PSUtils.getArray(state.operandStackPop());
                // This check runs before any element is popped, so on failure the elements stay on
                // the stack.
                if(array.isPackedArray()) {
                    throw new PostscriptException(PostscriptException.Type.INVALIDACCESS, "packed arrays are read only");
                }

                arrLength = array.length();
                // Underflow is detected before popping, so the elements stay in place, although
                // the array itself has already been popped.
                if (state.operandStackSize() < arrLength) {
                    throw new PostscriptException(PostscriptException.Type.STACKUNDERFLOW);
                }

                objs = new ArrayList<PSObject>();
                while (arrLength-- > 0) {
                    object = state.operandStackPop();

                    // An array stored into itself is rejected with an unchecked exception rather
                    // than a PostscriptException.
                    if (array.equals(object)) {
                        throw new IllegalArgumentException("part in part error (recursion)");
                    }

                    objs.add(object);
                }

                for (int i = objs.size() - 1; i >= 0; i--) {
                    object =objs.get(i);
                    // objs holds the topmost element first, so objs index i goes to slot size-1-i,
                    // e.g. 1 2 3 arr astore with length 3 puts 1 in slot 0 and 3 in slot 2.
                    array.setObject(objs.size() - 1 - i, object);
                }

                state.operandStackPush(array);
                break;

            case PACKEDARRAY:
                // The count is popped first and then that many items. A zero or negative count
                // makes an empty array, and the true flag marks it packed so that a later astore
                // refuses it.
                int size = PSUtils.getInteger(state.operandStackPop()).getInteger();

                objs = new ArrayList<PSObject>();
                while (size-- > 0) {
                    objs.add(state.operandStackPop());
                }

                array = new PSArrayObject(objs.size(), true);

                for (int i = objs.size() - 1; i >= 0; i--) {
                    array.add(objs.get(i));
                }
                state.operandStackPush(array);
                break;
                
            case ALOAD:
                array = PSUtils.getArray(state.operandStackPop());
                arrLength = array.length();
                // Elements are pushed from index 0 so the last ends nearest the top, and the array
                // goes on top of them, e.g. [1 2] aload leaves 1 2 [1 2].
                for (int i = 0; i < arrLength; i++) {
                    state.operandStackPush(array.getObject(i));
                }
                state.operandStackPush(array);
                break;

            case SETPACKING:
                // Only the interpreter's flag changes here; the packedarray case above does not
                // read it.
                state.setPacking(PSUtils.getBoolean(state.operandStackPop()));
                break;
                
            case CURRENTPACKING:
                state.operandStackPush(state.getPacking());                
                break;
                
            case BIND:
                array = PSUtils.getArray(state.operandStackPop());
                
                // Nested procedures are walked with an explicit stack instead of recursion, and
                // every array element is queued whatever its literal flag.
                Stack<PSArrayObject> procsToBind = new Stack<PSArrayObject>();
                procsToBind.push(array);
                
                while(!procsToBind.empty()) {
                    PSArrayObject proc = procsToBind.pop();
                    for(int i=0, l=proc.length(); i<l; i++) {
                        object = proc.getObject(i);
                        if(object.isArray()) {
                            procsToBind.push((PSArrayObject) object);
                        } else if (object.isName() && !object.isLiteral()) {
                            // look up the object bound to the name
                            object = state.getObjectForKey(object);
                            
                            // Only an executable name whose current lookup gives an operator is
                            // replaced in place; names that are undefined or bound to other values
                            // stay names.
                            if (object != null && object instanceof PSOperator) {
                                proc.bind(i, object);
                            }
                        }
                    }
                }
                
                // The same array, now bound, goes back on the stack.
                state.operandStackPush(array);                
                break;                

            default:
                throw new PostscriptException(PostscriptException.Type.UNREGISTERED, "operand \""
                        + type.name() + "\" not available");
        }
    }

    public final static void install(PSDictionaryObject dict) {
        for (OperationType type : OperationType.values()) {
            ArrayOperators op = new ArrayOperators(type);
            dict.addEntry(op.getName(), op);
        }
    }
}
