/*
 * Supplies the children, icons and labels that show a PropertiesProvider's property map in a
 * flexible tree. A provider node gets one Properties group node. That node lists the entries
 * sorted by key, and each entry goes through wrapValue. wrapValue makes a plain Property leaf or,
 * when collection handling is on, a MapWrapper or CollectionWrapper that expands further levels as
 * the tree asks for them. getIcon, updateLabel, hasChildren and getChildren all branch on the type
 * of the path's last component. Labels show a bold name followed by ": " and the value text.
 */
package com.belsatro.jadice.swing.infotree;

import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.document.util.PropertiesProvider;
import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.flextree.TreeContentProvider;
import com.belsatro.util.swing.flextree.TreeIconProvider;
import com.belsatro.util.swing.flextree.TreeLabelProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;

/**
 * A module for adding another tree-node to the InfoTree that contains a flat
 * representation of data provided by a given {@link PropertiesProvider}.
 */
public class UserPropertiesModule implements TreeContentProvider, TreeIconProvider, TreeLabelProvider {

	/**
	 * Both icons are resolved once, when the class loads. PROPERTIES_ICON marks the group node,
	 * and PROPERTY_ICON marks every leaf and wrapper below it.
	 */
	private static final Icon PROPERTIES_ICON = IconManager.getInstance(UserPropertiesModule.class, "/com/belsatro/jadice/swing/resources/jadice-viewer16").getIcon("INFO_USER_PROPERTIES");
	private static final Icon PROPERTY_ICON = IconManager.getInstance(UserPropertiesModule.class, "/com/belsatro/jadice/swing/resources/jadice-viewer16").getIcon("INFO_USER_PROPERTY");
	/**
	 * getPropertiesNodeName falls back to a literal when this bundle lacks its key.
	 */
	private static final ResourceBundle bundle = I18N.getBundle(UserPropertiesModule.class);

	/**
	 * A helper class, it serves as the tree-node for our properties.
	 */
	protected static class Properties {

		/**
		 * The map reference is stored as passed in, and getChildren reads it again on every call.
		 */
		private final Map<String, ? extends Object> properties;

		public Properties(final Map<String, ? extends Object> properties) {
			this.properties = properties;
		}

		public Map<String, ? extends Object> getProperties() {
			return properties;
		}
	}

	/**
	 * Base class for tree-nodes wrapping structured property values (maps, collections and map entries),
	 * which expose their contents as child nodes.
	 */
	protected abstract static class Wrapper {
		final String name;

		public Wrapper(final String name) {
			this.name = name;
		}

		/**
		 * hasChildren uses this, so an empty wrapper is reported as a leaf.
		 */
		public abstract boolean isEmpty();

		/**
		 * Implementations build a new list on every call instead of caching one.
		 */
		public abstract EventList<? extends Object> getChildren();

		/**
		 * formatWrapper prints this text after the wrapper's bold name.
		 */
		public abstract String getValueAsString();
	}

	/**
	 * A helper-class. Represents a properties value as tree-node that prints its own values.
	 */
	protected static class Property {

		final String name;
		final Object value;

		public Property(final String name, final Object value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public String toString() {
			return name + "=" + value;
		}
	}

	/**
	 * A helper class that wraps a map, converting it to tree-child.
	 */
	protected class MapWrapper extends Wrapper {
		final Map<?, ?> map;

		public MapWrapper(final String name, final Map<?, ?> map) {
			super(name);
			this.map = map;
		}

		@Override
		public String toString() {
			return name + "=" + map;
		}

		@Override
		public boolean isEmpty() {
			return map.isEmpty();
		}

		@Override
		public EventList<? extends Object> getChildren() {
			// Entries keep the map's own iteration order; only the top level sorts its keys.
			final BasicEventList list = new BasicEventList();
			for (final Map.Entry entry : map.entrySet()) {
				final Object value = entry.getValue();
				// Nested maps and collections become wrappers here directly, without consulting
				// isEnableCollectionHandling. Any other value becomes an EntryWrapper.
				if (value instanceof Map) {
					list.add(new MapWrapper(entry.getKey().toString(), (Map) value));
				} else if (value instanceof Collection) {
					list.add(new CollectionWrapper(entry.getKey().toString(), (Collection) value));
				} else {
					list.add(new EntryWrapper(entry));
				}
			}
			return list;
		}

		@Override
		public String getValueAsString() {
			// For example, a HashMap holding 3 entries is shown as "HashMap (3)".
			return map.getClass().getSimpleName() + " (" + map.size() + ")";
		}
	}

	/**
	 * Node for a single map entry with a scalar value. Its name joins the entry class's simple
	 * name and the key, and it always has exactly one child.
	 */
	protected class EntryWrapper extends Wrapper {
		Map.Entry<?, ?> entry;

		public EntryWrapper(final Map.Entry<?, ?> entry) {
			super(entry.getClass().getSimpleName() + ": " + entry.getKey().toString());
			this.entry = entry;
		}

		@Override
		public String toString() {
			return name + "=" + entry;
		}

		@Override
		public boolean isEmpty() {
			// Always false, so the node is expandable even when the entry's value is null.
			return false;
		}

		@Override
		public EventList<? extends Object> getChildren() {
			// The single child reuses this node's name and goes through wrapValue, so a scalar
			// value becomes a Property leaf labelled "name: value".
			return GlazedLists.eventListOf(new Object[]{wrapValue(name, entry.getValue())});
		}

		@Override
		public String getValueAsString() {
			// String.valueOf renders a null value as "null" rather than throwing.
			return String.valueOf(entry.getValue());
		}
	}

	protected class CollectionWrapper extends Wrapper {
		final Collection<?> collection;

		public CollectionWrapper(final String name, final Collection<?> collection) {
			super(name);
			this.collection = collection;
		}

		@Override
		public String toString() {
			return name + "=" + collection;
		}

		@Override
		public boolean isEmpty() {
			return collection.isEmpty();
		}

		@Override
		public EventList<? extends Object> getChildren() {
			final BasicEventList list = new BasicEventList();
			int i = 0;
			for (final Object o : collection) {
				// Children are named by position in iteration order, so a list of x and y gives
				// "[0]" and "[1]". Each element is wrapped again, so nested collections nest
				// further.
				list.add(wrapValue("[" + i++ + "]", o));
			}
			return list;
		}

		@Override
		public String getValueAsString() {
			return collection.getClass().getSimpleName() + " (" + collection.size() + ")";
		}
	}

	/**
	 * wrapValue reads this on each call, so changing it affects only nodes built afterwards.
	 */
	private boolean enableCollectionHandling = true;

	@Override
	public Icon getIcon(final TreePath path) {
		// Properties gets the group icon, any Property or Wrapper gets the entry icon, and every
		// other node type yields null.
		if (path.getLastPathComponent() instanceof Properties) {
			return PROPERTIES_ICON;
		}
		if (path.getLastPathComponent() instanceof Property
				|| path.getLastPathComponent() instanceof Wrapper) {
			return PROPERTY_ICON;
		}
		return null;
	}

	@Override
	public void updateLabel(final TreePath path, final StyledDocument document) throws BadLocationException {
		// Each branch appends its text at the current end of the document.
		if (path.getLastPathComponent() instanceof Properties) {
			document.insertString(document.getLength(), getPropertiesNodeName(), null);
		}
		if (path.getLastPathComponent() instanceof Property) {
			formatProperty(document, (Property) path.getLastPathComponent());
		}
		if (path.getLastPathComponent() instanceof Wrapper) {
			formatWrapper(document, (Wrapper) path.getLastPathComponent());
		}
	}

	/**
	 * @return the node name the properties will have in the {@link InfoTree}.
	 */
	protected String getPropertiesNodeName() {
		// Uses the localized text when the bundle defines the key, and a fixed literal otherwise.
		return bundle.containsKey("infotree.module.userproperties.properties") ? bundle.getString("infotree.module.userproperties.properties")
				: "Benutzerdefinierte Eigenschaften";
	}

	protected void formatProperty(final StyledDocument document, final Property property) throws BadLocationException {
		// Copies the attributes found at the document's end and adds bold, so the name keeps the
		// surrounding style. The value text that follows is inserted with null attributes.
		final SimpleAttributeSet set = new SimpleAttributeSet(document.getCharacterElement(document.getLength()).getAttributes());
		StyleConstants.setBold(set, true);
		document.insertString(document.getLength(), property.name, set);
		document.insertString(document.getLength(), ": " + property.value, null);
	}

	protected void formatWrapper(final StyledDocument document, final Wrapper wrapper) throws BadLocationException {
		final SimpleAttributeSet set = new SimpleAttributeSet(document.getCharacterElement(document.getLength()).getAttributes());
		StyleConstants.setBold(set, true);
		document.insertString(document.getLength(), wrapper.name, set);
		document.insertString(document.getLength(), ": " + wrapper.getValueAsString(), null);
	}

	@Override
	public boolean hasChildren(final TreePath path) {
		final Object lastPathComponent = path.getLastPathComponent();
		// Matches getChildren: a provider or Properties node with an empty map, or an empty
		// wrapper, is reported as a leaf.
		return (lastPathComponent instanceof PropertiesProvider && ((PropertiesProvider) lastPathComponent).getProperties().size() > 0)
				|| (lastPathComponent instanceof Properties && ((Properties) lastPathComponent).getProperties().size() > 0)
				|| (lastPathComponent instanceof Wrapper && !((Wrapper) lastPathComponent).isEmpty());
	}

	@SuppressWarnings("unchecked")
	@Override
	public EventList<? extends Object> getChildren(final TreePath path) {
		if (path.getLastPathComponent() instanceof PropertiesProvider) {
			// A provider always gets exactly one intermediate Properties node that groups its
			// entries.
			return GlazedLists.eventListOf(new Properties[]{new Properties(((PropertiesProvider) path.getLastPathComponent()).getProperties())});
		}
		if (path.getLastPathComponent() instanceof Properties) {
			final BasicEventList list = new BasicEventList();
			final Map properties = ((Properties) path.getLastPathComponent()).getProperties();
			// The keys are copied and sorted so that top-level entries appear in natural order
			// whatever the map's order is. For example, keys b and a give children a, then b.
			final List<String> keys = new ArrayList<String>(properties.keySet());
			Collections.sort(keys);
			for (final String key : keys) {
				list.add(wrapValue(key, properties.get(key)));
			}
			return list;
		}
		if (path.getLastPathComponent() instanceof Wrapper) {
			return ((Wrapper) path.getLastPathComponent()).getChildren();
		}
		// Null for any node type this module does not handle.
		return null;
	}

	private Object wrapValue(final String name, final Object value) {
		// With handling off, maps and collections become Property leaves, and their values print
		// through string concatenation.
		if (isEnableCollectionHandling()) {
			if (value instanceof Map) {
				return new MapWrapper(name, (Map) value);
			}
			if (value instanceof Collection) {
				return new CollectionWrapper(name, (Collection) value);
			}
		}
		return new Property(name, value);
	}

	/**
	 * @return <code>true</code> if {@link Collection}s and {@link Map}s values shall be rendered as separate nodes.
	 */
	public boolean isEnableCollectionHandling() {
		return enableCollectionHandling;
	}

	/**
	 * If <code>true</code>, {@link Collection}s and {@link Map}s values are rendered as separate nodes.
	 */
	public void setEnableCollectionHandling(final boolean enableCollectionHandling) {
		this.enableCollectionHandling = enableCollectionHandling;
	}
}
