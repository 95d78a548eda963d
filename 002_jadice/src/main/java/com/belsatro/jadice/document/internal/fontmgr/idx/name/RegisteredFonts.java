package com.belsatro.jadice.document.internal.fontmgr.idx.name;

import com.belsatro.jadice.document.internal.fontmgr.idx.FontIndex;
import com.belsatro.util.base.collections.ArrayIterator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Associates one font name's individual name types to all their registered
 * font handles.
 * 
 * A font handle is represented in the form of an <code>int</code>.
 * 
 */
public final class RegisteredFonts implements Iterable< RegisteredFontNames > {
        
    /**
     * Copy-on-write array holding at most one entry per FontNameType, in order of first
     * registration.
     */
    private volatile RegisteredFontNames[] registeredFontNames = new RegisteredFontNames[0];
    
    /**
     * Note that this method requires synchronized access, which means that several calls of the 
     * <code>add</code> method to the <code>RegisteredFonts</code> or to the single <code>RegisteredFontNames</code>
     * objects behave linearly.
     * 
     * @param fontNameType The FontNameType to which to add a fontReference reference.
     * @param fontHandle The fontReference reference to be added.
     * @return The <code>RegisteredFontNames</code> object referring to the <code>fontNameType</code>.
     */
    public RegisteredFontNames add( FontIndex.FontNameType fontNameType, int fontHandle ) {
        // The monitor makes search-and-append atomic, so two threads cannot append two entries for
        // the same type. Lock order is always this RegisteredFonts, then a RegisteredFontNames.
        synchronized (this) {        
            //search for existing registered originating names
            for( RegisteredFontNames rp : registeredFontNames ) {
                if( rp.getFontNameType() == fontNameType ) {
                    
                    /*
                     * Register font handle if not already registered and return the
                     * corresponding RegisteredFontNames object.
                     */
                    rp.add( fontHandle );
                    return rp;
                }
            }
            
            
            //not found, append to internal array
            final RegisteredFontNames[] tmp = new RegisteredFontNames[registeredFontNames.length + 1];
            final RegisteredFontNames rfn = new RegisteredFontNames( fontNameType );
            // Filled before the new array is published, so readers never see an entry without its
            // first handle.
            rfn.add( fontHandle );
            
            if( tmp.length == 1 ) {
                tmp[0] = rfn;
            }
            else {
                System.arraycopy( registeredFontNames, 0, tmp, 0, registeredFontNames.length );
                tmp[tmp.length - 1] = rfn;
            }
            
            /* 
             * We now assign the new names array to our internal volatile field for usage
             * of the get() method. Readers always see a complete snapshot array, so
             * simultaneous reading from a parallel thread won't cause any inconsistencies.
             */
            registeredFontNames = tmp;
            return rfn;
        }
    }
    
    /**
     * Note that this method delivers a snapshot of the current state of registered
     * font handles. Therefore, parallel calls to the {@link #add(FontIndex.FontNameType, int)} method won't have
     * any effect. 
     * 
     * @return All registered font handles, without duplicates.
     */
    public int[] all() {      
        // Read once. Entries appended after this line are not included.
        final RegisteredFontNames[] snapshot = registeredFontNames;
        if( snapshot.length == 0 ) {
            return new int[0];
        }
        
        //use snapshot to load all that are registered
        final Set< Integer > result = new HashSet< Integer > ();
        for( RegisteredFontNames current : snapshot ) {
            for( int currentFontHandle : current.fontHandles ) {
                result.add( currentFontHandle );                                
            }
        }
        
        final int[] tmp = new int[result.size()];
        final Iterator< Integer > itIntContainer = result.iterator();
        
        for( int i = 0; i < tmp.length; ++i ) {
            tmp[i] = itIntContainer.next();
        }
        
        return tmp;
    }
    
    /**
     * Note that this method delivers a snapshot of the current state of registered
     * font handles. Therefore, parallel calls to the {@link #add(FontIndex.FontNameType, int)} method won't have
     * any effect. 
     * 
     * @param fontNameType The FontNameType to which to get available font handles.
     * @return All font handles registered for the fontNameType.
     */
    public int[] get( FontIndex.FontNameType fontNameType ) {
        // Rejected explicitly. Otherwise a null type would match no entry and silently yield an
        // empty array.
        if (fontNameType == null) {
            throw new IllegalArgumentException("fontNameType must not be null");
        }
        
        final RegisteredFontNames[] snapshot = registeredFontNames;
        
        if( snapshot.length == 0 ) {
            return new int[0];
        }
        
        for( RegisteredFontNames current : snapshot ) {
            if( current.getFontNameType() == fontNameType ) {
                return current.fontHandles.clone();
            }
        }
        
        return new int[0];
    }

    @Override
    public Iterator< RegisteredFontNames > iterator() {
        // Iterates the array current at this call. Later additions replace the field, not this
        // array.
        return new ArrayIterator< RegisteredFontNames >( registeredFontNames );
    }

}
