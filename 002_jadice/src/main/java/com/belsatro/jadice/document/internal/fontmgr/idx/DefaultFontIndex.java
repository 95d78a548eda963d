package com.belsatro.jadice.document.internal.fontmgr.idx;

import com.belsatro.jadice.document.internal.fontmgr.FontData;
import com.belsatro.jadice.document.internal.fontmgr.idx.name.RegisteredFontNames;
import com.belsatro.jadice.document.internal.fontmgr.idx.name.RegisteredFonts;
import com.belsatro.jadice.document.internal.fontmgr.idx.query.AbstractQueryableIndex;
import com.belsatro.jadice.document.internal.fontmgr.idx.style.Node;
import com.belsatro.jadice.document.internal.fontmgr.idx.style.NodeTreeFactory;
import com.belsatro.jadice.document.internal.model.font.FontStyle;
import com.belsatro.util.base.Strings;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A <code>DefaultFontIndex</code> indexes fonts by their {@link FontStyle} and by their
 * names (PostScript name, family name and font name).
 * <p>
 * Registration is guarded by a {@link ReadWriteLock} which is also exposed to the
 * query implementation.
 * </p>
 */
public class DefaultFontIndex extends AbstractQueryableIndex  {
   /**
    * Style index tree built from the five styles passed to NodeTreeFactory. PLAIN and DATA are not
    * among them. Each font handle is added to the node that find() returns for its FontStyle.
    */
   private final Node<Integer> styleIndexRootNode = createFontStyleIndexTree();
   /**
    * Concurrent map so registerFontName can look a name up before taking the monitor. One name key
    * collects handles of every FontNameType under which that exact string was registered.
    */
   private final Map< String, RegisteredFonts > fontNameIndex = new ConcurrentHashMap< String, RegisteredFonts >(); 

   private final InternalFontIndex internalFontIndex;
   
   /**
    * Shared with the query side through getLock(). register() holds the write lock for the style
    * entry and all name entries of one font.
    */
   private final ReadWriteLock lock = new ReentrantReadWriteLock();
   
   public DefaultFontIndex() {
      internalFontIndex = new InternalFontIndexImpl();
   }
   
   @SuppressWarnings("unchecked")
   public static <T> Node<T> createFontStyleIndexTree() {
      return new NodeTreeFactory<T>(FontIndex.Style.BOLD)
            .append(FontIndex.Style.ITALIC)
            .append(FontIndex.Style.MONOSPACED)
            .append(FontIndex.Style.SERIF)
            .append(FontIndex.Style.SYMBOLIC)
         .build();
   }
   
   private final class InternalFontIndexImpl implements InternalFontIndex {
      @Override
      public Node<Integer> getFontStyleIndexNode() {
         return styleIndexRootNode;
      }
      
      @Override
      public Map<String, RegisteredFonts> getFontNameIndex() {
         return fontNameIndex;
      }
   }
   
   /**
    * Adds a fontReference to the index based on meta data extracted from
    * the font described by originatingData.
    * 
    * @param fontDataIndex The unique handle used for this fontReference
    * @param originatingData The fontReference containing meta data about the fontReference, in the event
    * the fontReference could be parsed.
    */
   public void register(final int fontDataIndex, final FontData originatingData) {
      // The write lock makes style and name registration of one font a single step for anyone
      // holding the read lock of getLock().
      lock.writeLock().lock();
      try
      {
         ///// -=== style index ===-
         //register the font style
         registerFontStyle(fontDataIndex, originatingData.getFontDescriptor().getFontStyleData());
         
         //register font names
         //Here we associate the font's names to indexes. This allows fast lookup of fonts by name.
         String postScriptName = originatingData.getFontDescriptor().getPostscriptName();
         // Names rejected by Strings.empty are not indexed. A font without usable names is then
         // reachable through the style index alone.
         if (!Strings.empty(postScriptName)) {
            registerFontName(fontDataIndex, FontIndex.FontNameType.POSTSCRIPT_NAME, postScriptName);
         }
         
         String familyName = originatingData.getFontDescriptor().getDefaultFamilyName();
         if (!Strings.empty(familyName)) {
            registerFontName(fontDataIndex, FontIndex.FontNameType.FAMILY_NAME, familyName);
         }
      
         String fontNamePart = originatingData.getFontDescriptor().getDefaultFontName();
         if (!Strings.empty(fontNamePart)) {
            registerFontName(fontDataIndex, FontIndex.FontNameType.FONT_NAME, fontNamePart);
         }
      }
      finally {
         lock.writeLock().unlock();
      }
   }
   
   /**
    * Registers the given <code>fontDataStyle</code> as a fontReference identified by
    * the <code>fontDataIndex</code>.
    * 
    * @param fontDataIndex A fontReference. This doesn't make any restrictions on collisions:
    * if the same fontReference is registered twice with different styles,
    * then the fontReference will be indexed within two separate fontReference style clusters.
    * @param fontDataStyle The <code>FontStyle</code> of the fontReference.
    */
   protected void registerFontStyle(int fontDataIndex, FontStyle fontDataStyle) {
      final Node<Integer> matchingNode = styleIndexRootNode.find(fontDataStyle);
      matchingNode.add(fontDataIndex);
   }
   
   /**
    * Note: This implementation uses a two-step locking strategy, first without and then with
    * thread synchronization, to prevent redundant creation of the {@link RegisteredFonts}
    * object for one font name.
    *  
    * @param fontDataIndex A fontReference.
    * @param type One of the {@link FontIndex.FontNameType}s. 
    * @param fontName The fontReference name.
    */
   protected void registerFontName(int fontDataIndex, FontIndex.FontNameType type, String fontName ) {
      // First lookup without the monitor is enough when the name already exists, since the map is
      // concurrent. The second lookup inside the monitor keeps two threads from each creating a
      // RegisteredFonts, where the later put would drop the other's handles. This matters when the
      // protected method is called without register()'s write lock.
      RegisteredFonts rf = fontNameIndex.get( fontName );
      if( rf == null ) {
         synchronized ( this ) {
            rf = fontNameIndex.get( fontName );
            if( rf == null ) {
               rf = new RegisteredFonts();
               fontNameIndex.put( fontName, rf );
            }
         }
      }
      
      // Runs outside the monitor. RegisteredFonts synchronizes its own add and ignores a handle
      // already listed for the same type.
      rf.add( type, fontDataIndex );
   }
   
   /**
    * Debug output to System.err. It takes no lock, so output during a registration may show a font
    * in one index but not yet in the other.
    */
   public void dump() {
      System.err.println();

      System.err.println("========================");
      System.err.println("    STYLE INDEX TREE");
      System.err.println("========================");
      System.err.println();
      dump("", styleIndexRootNode);
      
      System.err.println();
      System.err.println("========================");
      System.err.println("    NAME INDEX TABLE");
      System.err.println("========================");
      // Sorted copy of the keys, so names print in a stable order.
      for (String name : new TreeSet< String>(fontNameIndex.keySet())) {
         System.err.println("- " + name);
         final RegisteredFonts rfs = fontNameIndex.get(name);
         for (RegisteredFontNames rf : rfs) {
            System.err.println("    \\-" + rf.getFontNameType());
            System.err.println("         -> " + Arrays.toString(rf.copyOfFontHandles()));
         }
      }

   }
   
   private void dump(String pre, Node<Integer> node) {
      final String type = node.getClass().getSimpleName();
      // No line break before this call, so the class name completes the "T " or "F " prefix line
      // printed by the caller.
      System.err.println(type);
      
      // inner nodes are descended recursively, leaf nodes print their font handles
      if (!node.isLeaf()) {
         System.err.print(pre + "T ");
         dump(pre + "  ", node.getTrueNode());
         
         System.err.print(pre + "F ");
         dump(pre + "  ", node.getFalseNode());
      }
      else {
         for (Integer fontDataRef : node.getData()) {
            System.err.println(pre + "   [" + fontDataRef + "]");
         }
      }
   }
   
   @Override
   protected InternalFontIndex getInternalFontIndex() {
      return internalFontIndex;
   }
   
   @Override
   protected ReadWriteLock getLock() {
      return lock;
   }
}
