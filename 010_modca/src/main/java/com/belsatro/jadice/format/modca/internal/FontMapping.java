/*
 * Resolves a font name and style to an IFont through the default font manager's index, and
 * separately turns a font stream into an IFont. A static table, filled once during class
 * initialization, maps the logical names serif, sansserif and monospaced in each of four styles to
 * an OrQuery of three scored name-plus-style candidates. findFont(String, Style) first folds
 * dialog and dialoginput onto sansserif and monospaced, then tries the table, and otherwise falls
 * back to querying the given name and style directly. In each case the match with the highest
 * score is used.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.fontmgr.FontManagerFactory;
import com.belsatro.jadice.document.internal.fontmgr.FontManagerImpl;
import com.belsatro.jadice.document.internal.fontmgr.idx.FontIndex.Style;
import com.belsatro.jadice.document.internal.fontmgr.idx.query.AndQuery;
import com.belsatro.jadice.document.internal.fontmgr.idx.query.FontNameQuery;
import com.belsatro.jadice.document.internal.fontmgr.idx.query.FontStyleQuery;
import com.belsatro.jadice.document.internal.fontmgr.idx.query.Match;
import com.belsatro.jadice.document.internal.fontmgr.idx.query.Matches;
import com.belsatro.jadice.document.internal.fontmgr.idx.query.OrQuery;
import com.belsatro.jadice.document.internal.fontmgr.idx.query.Query;
import com.belsatro.jadice.document.internal.fontmgr.load.FontLoaderRegistry;
import com.belsatro.jadice.document.internal.model.font.FontDescriptor;
import com.belsatro.jadice.document.internal.model.font.IFont;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.io.SubfileSeekableInputStream;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps AFP font-names to any font (os-, java-, jadice-platform-) font.
 */
public class FontMapping {
  
  /*----- static ------------------------------------------------------------------------------------*/
  
  private static final Logger
    LOG = LoggerFactory.getLogger(FontMapping.class);
  /**
   * Logical font-names in jdk.
   */
  public static final String
    JAVA_LOGICAL_NAME_SANSSERIF    = "sansserif",  
    JAVA_LOGICAL_NAME_SERIF        = "serif",      
    JAVA_LOGICAL_NAME_MONOSPACED   = "monospaced", 
    JAVA_LOGICAL_NAME_DIALOG       = "dialog",     
    JAVA_LOGICAL_NAME_DIALOGINPUT  = "dialoginput";

  public static final String
    JAVA_LOGICAL_NAME_MONO = "mono";
 
  /**
   * Keys come from buildKey; for example, "serif" with BOLD gives "serif_BOLD". It holds twelve
   * entries, one for each of the three logical names in each of the four styles, and it is only
   * written by initFontQueries.
   */
  private static final Map<String, Query>
    fontQueries = new HashMap<String, Query>();
  
  static {
    // Runs once during class initialization, so the table is complete before any public method can
    // read it.
    initFontQueries();
  }
  
  /**
   * The map keys use the model's FontDescriptor.Style, while the candidate queries use the index's
   * Style. A lookup therefore needs the model enum, and the queries carry the index enum.
   */
  private static final void initFontQueries()
  {
    // Each serif style uses the same three candidate names, scored 2, 1.5 and 1.5. Only the style
    // set passed to buildAndQuery changes from entry to entry.
    FontMapping.fontQueries.put(FontMapping.buildKey(
        JAVA_LOGICAL_NAME_SERIF, FontDescriptor.Style.PLAIN), 
        new OrQuery(
            buildAndQuery("Tinos", 2.F, Style.PLAIN),
            buildAndQuery("Times New Roman", 1.5F, Style.PLAIN),
            buildAndQuery("Times Roman", 1.5F, Style.PLAIN)));

    FontMapping.fontQueries.put(FontMapping.buildKey(
        JAVA_LOGICAL_NAME_SERIF, FontDescriptor.Style.BOLD), 
        new OrQuery(
            buildAndQuery("Tinos", 2.F, Style.BOLD),
            buildAndQuery("Times New Roman", 1.5F, Style.BOLD),
            buildAndQuery("Times Roman", 1.5F, Style.BOLD)));

    FontMapping.fontQueries.put(FontMapping.buildKey(
        JAVA_LOGICAL_NAME_SERIF, FontDescriptor.Style.ITALIC), 
        new OrQuery(
            buildAndQuery("Tinos", 2.F, Style.ITALIC),
            buildAndQuery("Times New Roman", 1.5F, Style.ITALIC),
            buildAndQuery("Times Roman", 1.5F, Style.ITALIC)));

    // BOLD_ITALIC passes BOLD and ITALIC as two separate index styles, because the index Style
    // used here has no combined constant.
    FontMapping.fontQueries.put(FontMapping.buildKey(
        JAVA_LOGICAL_NAME_SERIF, FontDescriptor.Style.BOLD_ITALIC), 
        new OrQuery(
            buildAndQuery("Tinos", 2.F, Style.BOLD, Style.ITALIC),
            buildAndQuery("Times New Roman", 1.5F, Style.BOLD, Style.ITALIC),
            buildAndQuery("Times Roman", 1.5F, Style.BOLD, Style.ITALIC)));
    
    ///////////////////////////////////////////////////////////////////////////////////////////////    
    
    FontMapping.fontQueries.put(FontMapping.buildKey(
        JAVA_LOGICAL_NAME_SANSSERIF, FontDescriptor.Style.PLAIN), 
        new OrQuery(
            buildAndQuery("Arimo", 2.F, Style.PLAIN),
            buildAndQuery("Arial", 1.5F, Style.PLAIN),
            buildAndQuery("Lucida Sans", 1.F, Style.PLAIN)));
    
    // The sans-serif candidates are scored 2, 1.5 and 1, so the third one scores lower than the
    // third serif candidate.
    FontMapping.fontQueries.put(FontMapping.buildKey(
        JAVA_LOGICAL_NAME_SANSSERIF, FontDescriptor.Style.BOLD), 
        new OrQuery(            
            buildAndQuery("Arimo", 2.F, Style.BOLD),
            buildAndQuery("Arial", 1.5F, Style.BOLD),
            buildAndQuery("Lucida Sans", 1.F, Style.BOLD)));
    
    FontMapping.fontQueries.put(FontMapping.buildKey(
        JAVA_LOGICAL_NAME_SANSSERIF, FontDescriptor.Style.ITALIC), 
        new OrQuery(            
            buildAndQuery("Arimo", 2.F, Style.ITALIC),
            buildAndQuery("Arial", 1.5F, Style.ITALIC),
            buildAndQuery("Lucida Sans", 1.F, Style.ITALIC)));
    
    FontMapping.fontQueries.put(FontMapping.buildKey(
        JAVA_LOGICAL_NAME_SANSSERIF, FontDescriptor.Style.BOLD_ITALIC), 
        new OrQuery(            
            buildAndQuery("Arimo", 2.F, Style.BOLD, Style.ITALIC),
            buildAndQuery("Arial", 1.5F, Style.BOLD, Style.ITALIC),
            buildAndQuery("Lucida Sans", 1.F, Style.BOLD, Style.ITALIC)));
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    FontMapping.fontQueries.put(FontMapping.buildKey(
        JAVA_LOGICAL_NAME_MONOSPACED, FontDescriptor.Style.PLAIN), 
        new OrQuery(            
            buildAndQuery("Cousine", 2.F, Style.PLAIN),
            buildAndQuery("Courier New", 1.5F, Style.PLAIN),
            buildAndQuery("Courier", 1.F, Style.PLAIN)));
    
    // The monospaced candidates follow the same 2, 1.5 and 1 scoring as the sans-serif group.
    FontMapping.fontQueries.put(FontMapping.buildKey(
        JAVA_LOGICAL_NAME_MONOSPACED, FontDescriptor.Style.BOLD), 
        new OrQuery(            
            buildAndQuery("Cousine", 2.F, Style.BOLD),
            buildAndQuery("Courier New", 1.5F, Style.BOLD),
            buildAndQuery("Courier", 1.F, Style.BOLD)));
    
    FontMapping.fontQueries.put(FontMapping.buildKey(
        JAVA_LOGICAL_NAME_MONOSPACED, FontDescriptor.Style.ITALIC), 
        new OrQuery(            
            buildAndQuery("Cousine", 2.F, Style.ITALIC),
            buildAndQuery("Courier New", 1.5F, Style.ITALIC),
            buildAndQuery("Courier", 1.F, Style.ITALIC)));
    
    FontMapping.fontQueries.put(FontMapping.buildKey(
        JAVA_LOGICAL_NAME_MONOSPACED, FontDescriptor.Style.BOLD_ITALIC), 
        new OrQuery(            
            buildAndQuery("Cousine", 2.F, Style.BOLD, Style.ITALIC),
            buildAndQuery("Courier New", 1.5F, Style.BOLD, Style.ITALIC),
            buildAndQuery("Courier", 1.F, Style.BOLD, Style.ITALIC)));
  }

  
  /*----- methods -----------------------------------------------------------------------------------*/
  
  private static final Query buildAndQuery(final String fontName, final float scorePROJ, 
      Style ... styles) 
  {
    // The score is set on the name query only. The style query, which gets every style passed in,
    // is joined to it with an AndQuery.
    FontNameQuery fnq = new FontNameQuery(fontName);
    fnq.setScore(scorePROJ);
    return new AndQuery(fnq,new FontStyleQuery(styles));
  }
  
  private static final String buildKey(final String fontName, final FontDescriptor.Style style)
  {
    // Joins the name and the enum constant name with an underscore; for example, "monospaced" and
    // ITALIC give "monospaced_ITALIC". Matching is exact and case-sensitive, and a null style
    // throws NullPointerException.
    return fontName+"_"+style.name();
  }
  
  private static final IFont findFont(FontManagerImpl fm, Query q)
  {
    // Returns null when the index has no match. Otherwise it sorts the matches by descending
    // score, takes m[0] and loads the font behind its handle; a null first element also yields
    // null.
    Match[] m = fm.getIndex().query(q);
    if (m.length == 0) return null;
    Matches.sortByScoreDescending(m);
    Match fm1 = m[0];
    IFont fnt = null;
    if (fm1 != null) {
      fnt = fm.getFont(fm1.fontHandle);
    }
    return fnt;
  }
  
  private static final IFont findFont(Query q)
  {
    IFont   fnt;
    {
      fnt = null;
    }
    if (fnt == null) {
      // This always asks the default font manager instance. The cast throws ClassCastException if
      // that instance is not a FontManagerImpl.
      fnt = findFont((FontManagerImpl)FontManagerFactory.getDefaultInstance().get(), q);
    }
    return fnt;
  }
  
  /**
   * find suitable iFont.
   */
  public static final IFont findFont(String afpFontName, FontDescriptor.Style style)
  {
    // afpFontName must not be null, because trim() below would throw. "dialog" is compared
    // case-sensitively and "dialoginput" ignoring case, so "DIALOGINPUT" is remapped but "DIALOG"
    // is not.
    IFont fnt = null;
    // map logical names: 'dialog' to sans-serif, 'dialoginput' to monospaced
    if (JAVA_LOGICAL_NAME_DIALOG.equals(afpFontName)) {
      // The guard avoids building the message string when debug logging is off.
      if (LOG.isDebugEnabled()) {
        LOG.debug("Logical font name '"+afpFontName+"' mapped to '"+JAVA_LOGICAL_NAME_SANSSERIF+"'");    
      }
      afpFontName = JAVA_LOGICAL_NAME_SANSSERIF;
    }
    else if (JAVA_LOGICAL_NAME_DIALOGINPUT.equalsIgnoreCase(afpFontName)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Logical font name '"+afpFontName+"' mapped to '"+JAVA_LOGICAL_NAME_MONOSPACED+"'");    
      }
      afpFontName = JAVA_LOGICAL_NAME_MONOSPACED;      
    }
    
    // Trimming lets " serif " reach the "serif_PLAIN" entry. Case is kept, so "Serif" misses the
    // table and goes straight to the fallback.
    final String fontKey = FontMapping.buildKey(afpFontName.trim(), style);
    Query fontQuery = FontMapping.fontQueries.get(fontKey);
    // A table hit can still yield null when none of the three candidates is in the index, and that
    // case falls through to the fallback as well.
    if (fontQuery != null) {
      fnt = findFont(fontQuery); 
    }
    if (fnt == null){
      //-- use name and style only
      FontNameQuery nameQ = new FontNameQuery(afpFontName);
      //  style-default:
      FontStyleQuery styleQ = new FontStyleQuery(Style.PLAIN);
      // Any style other than BOLD, ITALIC or BOLD_ITALIC keeps the plain default.
      if (style == FontDescriptor.Style.BOLD) {
        styleQ = new FontStyleQuery(Style.BOLD);
      }
      else if (style == FontDescriptor.Style.ITALIC) {
        styleQ = new FontStyleQuery(Style.ITALIC);
      }
      else if (style == FontDescriptor.Style.BOLD_ITALIC) {
        styleQ = new FontStyleQuery(Style.BOLD,Style.ITALIC);
      }
      // Here a logical name such as "serif" is queried literally by name once its table candidates
      // have failed.
      fontQuery = new AndQuery(nameQ, styleQ);
      fnt = findFont(fontQuery);
    }
    
    // Logging only; the result is returned unchanged.
    if (LOG.isDebugEnabled()) {
      if (fnt != null) {
        LOG.debug("Font '"+afpFontName+"' (Style="+style+") found");
      }
      else {
        LOG.debug("Font '"+afpFontName+"' (Style="+style+") not found");
      }
    }
    return fnt;    
  }
  
  /**
   * load / transform to (internal) iFont
   * 
   * @return iFont
   */
  public static final IFont loadFont(SeekableInputStream is) {
    // Wraps is in a subfile view with start 0 and length Integer.MAX_VALUE and seeks that view to
    // 0 before handing it to the loader registry.
    SeekableInputStream sis = new SubfileSeekableInputStream(is, 0, Integer.MAX_VALUE);
    IFont font = null;
    try {
      sis.seek(0);
      FontLoaderRegistry fonlRegistry = new FontLoaderRegistry();
      font = fonlRegistry.load(sis);
    }
    catch (Exception e) {
      // Any exception from seeking or loading is logged and swallowed, so callers get null instead
      // of an exception. Null is also returned if the registry itself returns null.
      LOG.error("Error loading font stream", e);
    }
    return font;
  }
}
