package com.belsatro.jadice.netbeans.utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 *  Abstract implementation of a {@link javax.swing.table.TableModel} which stores and provides
 *  access to a list of objects of type <strong>T</strong>.
 *  
 * @param <T> The type of objects supported 
 */
public abstract class AbstractObjectTableModel<T> extends AbstractTableModel {

    /**
     * Never null once the constructor has run, and always a private copy owned by this model.
     */
    private List<T> objects;

    /**
     * Creates a new model containing the given objects.
     * @param objects The list of object to initilize the model with
     */
    public AbstractObjectTableModel(final Collection<T> objects) {
        updateObjects(objects);
    }

    /**
     * Returns a specific object for the given row index.
     * @param rowIndex The row index of the requested object
     * @return The requested object
     */
    public T getRowObject(final int rowIndex) {
        return objects.get(rowIndex);
    }

    /**
     * Returns the index of a specific object.
     * @param object The object to search for
     * @return The index of the given object or -1 if the object could not be found
     */
    public int getIndexOfObject(final T object) {
        // Matches by equals and returns the first matching row.
        return objects.indexOf(object);
    }

    /**
     * Updates the list of objects displayed in this model.
     * @param objects The list of new objects (<code>null</code> results in an empty model)
     */
    public void updateObjects(final Collection<T> objects) {
        if (objects == null) {
            this.objects = new ArrayList<T>();
        } else {
            // Copying keeps later changes to the caller's collection out of the model. Rows follow
            // the collection's iteration order.
            this.objects = new ArrayList<T>(objects);
        }
        // Views must re-read the row count and cells after the whole list is replaced.
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return objects != null ? objects.size() : 0;
    }

}
