/*
 * Implements the PostScript resource operators against the interpreter's resource category
 * registry. Each implemented operator pops the category name first, then the resource key, turning
 * a string key into a name so that both forms address the same entry. findresource, defineresource
 * and undefineresource work on named resources. resourcestatus, resourceforall and
 * findcolorrendering throw an UNREGISTERED exception when executed.
 */
package com.belsatro.jadice.format.ps.internal.operators;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;
import com.belsatro.jadice.format.ps.internal.objects.PSStringObject;
import com.belsatro.jadice.format.ps.internal.resource.AbstractCategory;

public class ResourceOperators extends PSOperator {
	public enum Type {
		FINDRESOURCE, DEFINERESOURCE, 
		UNDEFINERESOURCE, FINDCOLORRENDERING, 
		RESOURCESTATUS, RESOURCEFORALL
	}

	private Type type;
	
	/**
	 * Every Type constant is registered, so the three operators without a working implementation
	 * are still found by name.
	 */
	public static final void install(PSDictionaryObject systemDict) {
		Type[] types=Type.values();
		
		for(int i=0;i<types.length;i++) {
			ResourceOperators operation=new ResourceOperators(types[i]);
			systemDict.addEntry(operation.getName(),operation);
		}
		
	}
	
	public ResourceOperators(Type type) {
		this.type=type;
	}
	
	@Override
	public void execute(IPostscriptInterpreter interpreter) throws PostscriptException {
		switch (type) {
			case FINDRESOURCE:
				performFindresource(interpreter);
				break;
			case DEFINERESOURCE:
				performDefineResource(interpreter);
				break;
			case UNDEFINERESOURCE:
				performUnDefineResource(interpreter);
				break;
			case RESOURCESTATUS:
				performResourceStatus(interpreter);
				break;
			case RESOURCEFORALL:
				performResourceForAll(interpreter);
				break;
			case FINDCOLORRENDERING:
				performFindColorrendering(interpreter);
				break;
		}
	}
	
	/**
	 * Registered but not implemented; running it always raises an UNREGISTERED error.
	 */
	private void performFindColorrendering(IPostscriptInterpreter interpreter) {
		throw new PostscriptException(PostscriptException.Type.UNREGISTERED, "operand not available");
	}

	private void performResourceForAll(IPostscriptInterpreter interpreter) {
		throw new PostscriptException(PostscriptException.Type.UNREGISTERED, "operand not available");
	}

	private void performResourceStatus(IPostscriptInterpreter interpreter) {
		throw new PostscriptException(PostscriptException.Type.UNREGISTERED, "operand not available");
	}

	private void performUnDefineResource(IPostscriptInterpreter interpreter) {
		// The category is on top, above the key.
		final PSObject category=interpreter.operandStackPop();
		final PSObject resourceName=interpreter.operandStackPop();
		
		PSNameObject categoryName=PSUtils.getNameObject(category);
		PSNameObject name=resourceName.isString()
				?PSUtils.getNameFromPSString((PSStringObject) resourceName)
				:PSUtils.getNameObject(resourceName);
		
		// Removes the named entry from the category looked up by name; nothing is pushed.
		interpreter.getResourceCategoryRegistry().getCategoryForName(categoryName).removeNamedResource(name);
	}

	private void performDefineResource(IPostscriptInterpreter interpreter) {
		// Stack order is key, resource, category, so the category is popped first and the key
		// last.
		final PSObject category=interpreter.operandStackPop();
		final PSObject resourceObject=interpreter.operandStackPop();
		final PSObject keyNameObject=interpreter.operandStackPop();
		
		PSNameObject categoryName=PSUtils.getNameObject(category);
		PSNameObject name=keyNameObject.isString()
				?PSUtils.getNameFromPSString((PSStringObject) keyNameObject)
				:PSUtils.getNameObject(keyNameObject);
		
		AbstractCategory categoryImpl=interpreter.getResourceCategoryRegistry().getCategoryForName(categoryName);
		// The category decides which object types it accepts; any other type is a typecheck error
		// before anything is stored.
		if(!categoryImpl.isValidResourceType(resourceObject))
			throw new PostscriptException(PostscriptException.Type.TYPECHECK, "resource is not of valid type");
		
		// The resource is made read-only before it is stored, and that same object is pushed as
		// the result.
		resourceObject.makeReadonly();
		
		categoryImpl.setNamedResource(name,resourceObject);
		
		interpreter.operandStackPush(resourceObject);
	}

	/**
	 * Looks up a named resource in its category and pushes it. A key that is missing from the
	 * category raises UNDEFINEDRESOURCE with both the key and the category in the message.
	 */
	protected void performFindresource(final IPostscriptInterpreter interpreter) {
		final PSObject category=interpreter.operandStackPop();
		final PSObject resourceName=interpreter.operandStackPop();
		
		PSNameObject categoryName=PSUtils.getNameObject(category);
		PSNameObject name=resourceName.isString()
				?PSUtils.getNameFromPSString((PSStringObject) resourceName)
				:PSUtils.getNameObject(resourceName);
		
		PSObject value=interpreter.getResourceCategoryRegistry().getCategoryForName(categoryName).getNamedResource(name);
		if(value==null)
			throw new PostscriptException(PostscriptException.Type.UNDEFINEDRESOURCE,"'"+name.toString()+"' for category '"+categoryName.toString()+"' is not defined");
		
		interpreter.operandStackPush(value);
	}

	@Override
	public PSNameObject getName() {
		// The operator name is the lowercased constant, for example FINDRESOURCE becomes
		// findresource.
		return PSUtils.getNameFromString(type.name().toLowerCase());
	}

}
