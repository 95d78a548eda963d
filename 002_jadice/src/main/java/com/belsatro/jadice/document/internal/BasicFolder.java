package com.belsatro.jadice.document.internal;

import com.belsatro.jadice.document.Folder;
import com.belsatro.jadice.document.Item;
import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;

import java.util.HashMap;
import java.util.Map;

/**
 * A folder class.<br>
 * 
 * @see Folder
 */
public class BasicFolder implements Folder {

    private String name;
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private EventList<Item> content;

    /**
     * Constructs an empty folder.
     */
    public BasicFolder() {
        // The name stays null until set, so toString then yields "Folder: null".
        this(new BasicEventList<Item>());
    }

    /**
     * Constructs a folder containing the given items. The given list is used
     * directly as the content of this folder.
     * 
     * @param content
     *            An EventList of items to be added to this folder.
     */
    public BasicFolder(final EventList<Item> content) {
        // The list is stored as given, not copied, so changes made through the caller's reference
        // show up in this folder and fire its list events.
        this.content = content;
    }

    /**
     * Constructs a folder with the given name.
     * 
     * @param name
     *            The name for this folder.
     */
    public BasicFolder(final String name) {
        this(new BasicEventList<Item>());
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * @param name
     *            The name to set.
     */
    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public Map<String, Object> getProperties() {
        // Returns the live map; callers add and remove properties on it directly.
        return this.properties;
    }

    @Override
    public EventList<Item> getContent() {
        return this.content;
    }


    @Override
    public String toString() {
        return "Folder: " + getName();
    }

    /**
     * Internal Method to replace the content of the folder
     * 
     * @param content
     *            new content
     */
    protected void setContent(final EventList<Item> content) {
        // Only the reference is swapped; lists obtained earlier from getContent still point at the
        // old content.
        this.content = content;
    }
}
