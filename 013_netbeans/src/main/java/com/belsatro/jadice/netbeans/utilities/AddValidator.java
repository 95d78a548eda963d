/*
 * Checks whether elements may join a selection by pairing each candidate with every element it
 * clashes with, as decided by the subclass's isConflicting test. The batch canAdd checks each
 * candidate against the selection and then against the other candidates, building Conflict records
 * that say which kind of clash was found.
 */
package com.belsatro.jadice.netbeans.utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AddValidator<T> {

    public List<Conflict> canAdd(final Collection<T> selectedElements, final Collection<T> elementsToBeAdded) {
        final List<Conflict> conflicts = new ArrayList<Conflict>();
        final List<T> elementsToBeAddedCopy = new ArrayList<T>(elementsToBeAdded);
        for (final T elementToBeAdded: elementsToBeAdded) {
            conflicts.addAll(canAdd(selectedElements, elementToBeAdded));
            
            // The list of other candidates is rebuilt from the shrinking copy, so a candidate
            // already found clashing within the batch is not used again as the other side.
            final List<T> elementsToBeAddedMinus = new ArrayList<T>(elementsToBeAddedCopy);
            elementsToBeAddedMinus.remove(elementToBeAdded);
            
            final List<Conflict> localConflicts = canAdd(elementsToBeAddedMinus, elementToBeAdded, true);
            if (!localConflicts.isEmpty()) {
                conflicts.addAll(localConflicts);
                // Example: with batch [A, B] and A clashing with B, A's step records (B, A, true)
                // and drops A, so B's step checks against an empty list and the pair is reported
                // once.
                elementsToBeAddedCopy.remove(elementToBeAdded);
            }
            
        }
        return conflicts;
    }
    
    public List<Conflict> canAdd(final Collection<T> selectedElements, final T elementToBeAdded) {
        return canAdd(selectedElements, elementToBeAdded, false);
    }
    
    /**
     * The flag is copied into each Conflict; the two-argument overload passes false.
     */
    protected List<Conflict> canAdd(final Collection<T> selectedElements, final T elementToBeAdded, final boolean conflictWithinSelection) {
        final List<Conflict> conflicts = new ArrayList<Conflict>();
        for (final T element: selectedElements) {
            if (isConflicting(element, elementToBeAdded)) {
                conflicts.add(new Conflict(element, elementToBeAdded, conflictWithinSelection));
            }
        }
        return conflicts;
    }
    
    /**
     * Called with an element already present first and the candidate second.
     */
    protected abstract boolean isConflicting(final T selectedElement, final T elementToBeAdded);

    public class Conflict<T> {
        
        private final T selectedElement;
        private final T conflictingElement;
        private final boolean conflictWithinSelection;
        
        public Conflict(final T selectedElement, final T conflictingElement, final boolean conflictWithinSelection) {
            this.selectedElement = selectedElement;
            this.conflictingElement = conflictingElement;
            this.conflictWithinSelection = conflictWithinSelection;
        }
        
        public T getSelectedElement() {
            return selectedElement;
        }
        
        public T getConflictingElement() {
            return conflictingElement;
        }
        
        public boolean isConflictWithinSelection() {
            return conflictWithinSelection;
        }
        
    }
    

}
