package com.belsatro.jadice.afptrees;

import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for ModcaStruct fields that also knows the tree "path" it is found
 * under.
 * 
 * The nature of the tree structure allows to arrange fields in an unstructured
 * manner. They might live at positions within a structure that makes them
 * accidentally unaccessible.
 */
public class StructuredFieldWrapper<T extends ModcaStruct> {

	private final T field;

	public T getField() {
		return field;
	}

	/**
	 * ordered from lowest to highest
	 */
	private final String[] path;

	public String[] getPath() {
		return path;
	}

	public static <T extends ModcaStruct> List<StructuredFieldWrapper<T>> wrapAll(
			List<T> fields, String... path) {
		// Every wrapper gets the very same path array, so a change to it shows in all of them.
		ArrayList<StructuredFieldWrapper<T>> result = new ArrayList<StructuredFieldWrapper<T>>(
				fields.size());

		for (T f : fields) {
			result.add(new StructuredFieldWrapper<T>(f, path));
		}
		return result;
	}

	/**
	 * Field and path are kept as given; the path array is not copied.
	 */
	public StructuredFieldWrapper(T field, String... path) {
		this.field = field;
		this.path = path;
	}
}
