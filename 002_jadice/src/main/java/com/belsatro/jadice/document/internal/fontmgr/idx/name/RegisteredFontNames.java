package com.belsatro.jadice.document.internal.fontmgr.idx.name;

import com.belsatro.jadice.document.internal.fontmgr.idx.FontIndex;

import java.util.Arrays;

/**
 * <code>RegisteredFontNames</code> maintain a list of fonts identified by the font handle 
 * for a specific {@link FontIndex.FontNameType}.
 * 
 */
public final class RegisteredFontNames {

    final private FontIndex.FontNameType fontNameType;
    /**
     * Copy-on-write: a published array is never modified, only replaced. Package-private so
     * RegisteredFonts can read it directly.
     */
    volatile int[] fontHandles = new int[0];
    
    public RegisteredFontNames( FontIndex.FontNameType fontNameType ) {
        this.fontNameType = fontNameType;
    }
    
    public void add( int fontHandle ) {
        synchronized (this) {
            // Linear scan. A handle already present is ignored, so each handle appears at most
            // once.
            for( int fh : fontHandles ) {
                if( fh == fontHandle ) {
                    return;
                }
            }
            
            //append our new font handle
            final int[] tmp = new int[fontHandles.length + 1];
            // Both branches yield old handles followed by the new one, e.g. [3, 7] plus 9 gives
            // [3, 7, 9].
            if( tmp.length == 1 ) {
                tmp[0] = fontHandle;
            }
            else {
                System.arraycopy( fontHandles, 0, tmp, 0, fontHandles.length );
                tmp[tmp.length - 1] = fontHandle;
            }
            
            /* 
             * We now assign the new handles array to our internal volatile int[] field for usage
             * of the copyOfFontHandles() method.
             * Readers always see a complete snapshot array, so simultaneous reading from a
             * parallel thread won't cause any inconsistencies.
             */
            fontHandles = tmp; 
        }
    }
    
    public FontIndex.FontNameType getFontNameType() {
        return fontNameType;
    }

    /**
     * Note that we return a snapshot of the current state of all registered font handles.
     * Therefore, parallel calls to the {@link #add(int)} method won't have
     * any effect. 
     * 
     * @return All registered font handles.
     */
    public int[] copyOfFontHandles() {
        // Read the volatile field once so the copied contents and length come from one array.
        final int[] snapshot = fontHandles;
        return Arrays.copyOf(snapshot, snapshot.length); 
    }
   
}
