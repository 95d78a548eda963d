package com.belsatro.jadice.format.ps.internal.resource;

import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.cmap.CMapCategory;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.font.FontCategory;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.procSet.ProcSetCategory;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Maintains the resource categories.
 */
public class ResourceCategoryRegistry {

	/**
	 * Category name for the "ProcSet" category
	 */
	public static final PSNameObject CATEGORY_PROCSET = PSUtils.getNameFromString ("ProcSet");

	/**
	 * Category name for the "CMap" category
	 */
	public static final PSNameObject CATEGORY_CMAP = PSUtils.getNameFromString ("CMap");

	/**
	 * Category name for the "Font" category
	 */
	public static final PSNameObject CATEGORY_FONT = PSUtils.getNameFromString ("Font");

	/**
	 * The map of the categories
	 */
	private HashMap<PSNameObject, AbstractCategory> contents;

	/**
	 * Creates an instance with the default initial size.
	 */
	public ResourceCategoryRegistry () {
		this (10);
	}

	/**
	 * Creates an instance of the class with a given initial size.
	 */
	public ResourceCategoryRegistry (int size) {
		this.contents = new HashMap<PSNameObject, AbstractCategory> (size);

		// Default Categories erzeugen
		this.contents.put (CATEGORY_CMAP, new CMapCategory ());
		this.contents.put (CATEGORY_PROCSET, new ProcSetCategory ());
		this.contents.put (CATEGORY_FONT, new FontCategory ());
	}

	/**
	 * Returns the resource category for the given category name
	 */
	public AbstractCategory getCategoryForName (PSNameObject name) {

		if (name == null) {
			return null;
		}
		AbstractCategory category = this.contents.get (name);

		if (category == null) {
			throw new PostscriptException (PostscriptException.Type.UNDEFINED);
		}

		return category;
	}

	/**
	 * Adds a given category for a given category name. If <code>category</code>
	 * is <b>NULL</b>, any previous category for the <code>categoryName</code>
	 * is removed.
	 */
	public AbstractCategory setCategoryForName (PSNameObject categoryName, AbstractCategory category) {

		AbstractCategory result = null;

		if (categoryName == null) {
			return null;
		}
		else
			if (category == null) {
				result = this.contents.remove (categoryName);
				return result;
			}

		// "category != null";
		result = this.contents.put (categoryName, category);
		return result;
	}

	/**
	 * Removes the category that a given category name maps to.
	 */
	public AbstractCategory removeCategory (PSNameObject categoryName) {
		AbstractCategory category = null;

		if (categoryName == null) {
			return null;
		}
		category = this.contents.remove (categoryName);

		return category;
	}

	/**
	 * Clears the contents of the registry.
	 */
	public void clear () {
		this.contents.clear ();
	}

	/**
	 * Returns an iterator of the category names in the registry.
	 */
	public Iterator<PSNameObject> categoryNameIterator () {
		return this.contents.keySet ().iterator ();
	}

	/**
	 * Returns an iterator over the categories in the registry.
	 */
	public Iterator<AbstractCategory> categoryIterator () {
		return this.contents.values ().iterator ();
	}

	/**
	 * Returns the number of registered categories.
	 */
	public int size () {
		return this.contents.size ();
	}

	@Override
	public String toString () {
		StringBuffer buffer = new StringBuffer ("Resource Registry: ");

		if (size () > 0) {
			buffer.append ("\nContained categories: ");

			for (Iterator<PSNameObject> iterator = categoryNameIterator (); iterator.hasNext ();) {
				PSNameObject name = iterator.next ();

				buffer.append ("\n" + "\t" + name.getName ());
			}
		}

		return buffer.toString ();
	}

}
