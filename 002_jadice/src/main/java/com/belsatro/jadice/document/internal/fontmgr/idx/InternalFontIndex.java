package com.belsatro.jadice.document.internal.fontmgr.idx;

import com.belsatro.jadice.document.internal.fontmgr.idx.name.RegisteredFonts;
import com.belsatro.jadice.document.internal.fontmgr.idx.style.Node;

import java.util.Map;

/**
 * <code>InternalFontIndex</code> is a utility interface intended to be used for common model
 * operations of {@link FontIndex} implementations. It is <b>not</b> intended to be used for clients.
 */
public interface InternalFontIndex {
   /**
    * Retrieves the root node of the Font Style index tree.
    * 
    * @return The root {@link Node} storing font style data.
    */
   Node<Integer> getFontStyleIndexNode();
   
   /**
    * Retrieves the map representing the default font name index. Keys are the unique names of the
    * fonts within this index, whilst values are {@link RegisteredFonts} objects.
    * 
    * @return The Map associating individual fontReference names with {@link RegisteredFonts} objects.
    */
   Map< String, RegisteredFonts> getFontNameIndex();
}
