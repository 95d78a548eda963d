package com.belsatro.jadice.document.fontmgr;

import com.belsatro.jadice.document.internal.fontmgr.CachingIndexerTask;
import com.belsatro.jadice.document.internal.fontmgr.DirectFontManagerHandle;
import com.belsatro.jadice.document.internal.fontmgr.FontManagerImpl;
import com.belsatro.jadice.document.internal.fontmgr.FutureFontManagerHandle;
import com.belsatro.jadice.document.internal.fontmgr.fc.FontconfigParser;
import com.belsatro.jadice.document.internal.fontmgr.msg.FontManagerMessages;
import com.belsatro.util.concurrent.tasks.AbstractTask;
import com.belsatro.util.concurrent.tasks.ThreadPoolTaskService;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * The FontManagerFactory creates suitable instance of
 * {@link FontManagerHandle} which can be used to obtain fontManagers. Each of
 * the create methods takes a list of Directories and will either scan the
 * directories itself when {@link #create(File[])} is called or parse a font
 * caches when {@link #create(File[], boolean)} is called.
 * 
 */
public class FontManagerFactory {

  private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(FontManagerFactory.class);
  /**
   * volatile makes a handle set in one thread visible to others without locking. It stays null
   * until setDefaultInstance is called.
   */
  private static volatile FontManagerHandle defaultInstance;

  /**
   * @return the default FontManagerHandle
   */
  public static FontManagerHandle getDefaultInstance() {
    return defaultInstance;
  }

  public static void setDefaultInstance( final FontManagerHandle defaultInstance ) {
    FontManagerFactory.defaultInstance = defaultInstance;
  }

  /**
   * Creates a suitable instance of FontManagerHandle by parsing a list of
   * Directories which should be scanned for fonts.
   * <p>
   * This create method is the same as {@link #create(File[], boolean)} using
   * <code>useFontCache=false</code>.
   * </p>
   * 
   * @param fontDirs
   *          The directories which will be scanned for fonts
   * @return the FontManagerHandle corresponding to the parsed directories
   */
  public static FontManagerHandle create( final File ... fontDirs ) {
    // Called with no arguments, this passes an empty array, which the full create rejects with
    // IllegalArgumentException.
    return create (fontDirs, false);
  }
  
  /**
   * Creates a suitable instance of FontManagerHandle by parsing a list of
   * Directories which should be scanned for fonts. If <code>useFontCache</code>
   * is false, the directories will actually be scanned for fonts. If it is true
   * a cache will be utilized to read the font index.
   * <p>
   * The indexing runs as a background task.
   * </p>
   * 
   * @param fontDirs
   *          the array of directories to scan for fonts
   * @param useFontCache
   *          <code>true</code> cache will be used to parse the font index.
   *          Otherwise the directories will be scanned for fonts.
   * @return FontManagerHandle the FontManagerHandle corresponding to the parsed
   *         directories
   */
  public static FontManagerHandle create( final File[] fontDirs, final boolean useFontCache ) {
    return create( fontDirs, useFontCache, true );
  }

  /**
   * Creates a suitable instance of FontManagerHandle for the given font
   * directories.
   * 
   * @param fontDirs
   *          the array of directories to scan for fonts
   * @param useFontCache
   *          <code>true</code> if a cache should be used to read the font index
   * @param backgroundTask
   *          <code>true</code> to run the indexing on the default task executor,
   *          <code>false</code> to run it immediately in the calling thread
   * @return the FontManagerHandle corresponding to the parsed directories
   * @see #create(File[], boolean)
   */
  public static FontManagerHandle create( final File[] fontDirs, final boolean useFontCache, final boolean backgroundTask ) {
    // Null and empty directory arrays fail fast, before any task is built.
    if (fontDirs == null)
      throw new IllegalArgumentException( "directories must not be null" );
    if (fontDirs.length == 0)
      throw new IllegalArgumentException( "at least one directory must be specified" );

    // The same task serves both paths. The backgroundTask flag is also handed to it.
    AbstractTask fontIndexerTask = new CachingIndexerTask( fontDirs, useFontCache, backgroundTask );
    
    
    if (backgroundTask) {

      // This returns before indexing finishes. The handle only wraps the pending future.
      Future<FontManagerImpl> future = ThreadPoolTaskService.getDefault().getExecutor().execute( fontIndexerTask );
      return new FutureFontManagerHandle( future );
      
    } else {

      FontManagerImpl fontManager = null;
      try {
        
        // Runs in the calling thread and blocks until indexing is done. The result is cast to
        // FontManagerImpl.
        fontManager = (FontManagerImpl) fontIndexerTask.call();
        return new DirectFontManagerHandle( fontManager );
        
      } catch (Exception e) {
        // Any synchronous failure, including a failed cast, is logged and never propagated.
        // Callers then get an empty manager they cannot tell apart from a directory without fonts.
        if (LOG.isErrorEnabled()) {
          LOG.error( FontManagerMessages.INDEXING_TASK_FAILED, e );
        }
        // fall back to an empty font manager
        return new DirectFontManagerHandle( new FontManagerImpl() );
      }

    }

  }

  /**
   * Returns the font directories on the windows operating system.
   * <p>
   * The implementation does only look for the value of the windir environment
   * variable. If this fails, it tries C:\WINDOWS\FONTS and C:\WINNT\FONTS.
   * </p>
   * 
   * @return all font directories on the windows operating system
   */
  public static File[] getWindowsFontDirectories() {
    final String wd = System.getenv( "windir" );
    final List<File> roots = new ArrayList<File>();
    boolean found = false;
    // A blank windir is treated as unset.
    if (wd != null && wd.trim().length() > 0)
      found = addIfExists( roots, wd + "/FONTS" );
    // The fixed paths are tried only when windir is missing or its FONTS directory does not exist.
    // Both may be added.
    if (!found) {
      addIfExists( roots, "C:/WINDOWS/FONTS" );
      addIfExists( roots, "C:/WINNT/FONTS" );
    }
    // This may be empty, and passing an empty result to create throws IllegalArgumentException.
    return roots.toArray( new File[roots.size()] );
  }

  /**
   * Returns all known font directories on the Mac OS X operating system.
   * <p>
   * No real search implemented. We just search all known filesystem folders
   * where font might be stored.
   * </p>
   * 
   * @return all known font directories. Never null
   */
  public static File[] getMacOSXFontDirectories() {
    final List<File> roots = new ArrayList<File>();
    // Default location of fonts for classical Mac System
    addIfExists( roots, "/Library/Fonts/" );
    // Fonts in this folder are available on all shared drives which are mounted
    // on the computer currently running OS X
    addIfExists( roots, "/Network/Library/Fonts/" );
    // System fonts for Mac OS X
    addIfExists( roots, "/System/Library/Fonts/" );
    // Folder contains fonts, sometimes only usable for classic applications
    addIfExists( roots, "/System Folder/Fonts/" );
    // Folder in the users home contains fonts only the current
    // user has access to
    final String home = System.getProperty( "user.home" );
    // A missing or blank user.home skips the per-user folder.
    if (home != null && home.trim().length() > 0)
      addIfExists( roots, home + "/Library/Fonts/" );
    // Holds only directories that exist, so it may be empty but is never null.
    return roots.toArray( new File[roots.size()] );
  }
  
  /**
   * Parse a fontconfig.xml File and return a list of Directories
   * 
   * @param xmlFile the File pointer to the fontconfig.xml file
   * @return the list of directories
   * 
   * @throws IOException
   * @throws IllegalArgumentException
   */
  public static File[] parseFontconfig(final File xmlFile) throws IOException, IllegalArgumentException {
    return new FontconfigParser().parseFontconfig(xmlFile);
  }
  
  /**
   * Parse a fontconfig.xml File and return a list of Directories
   * 
   * @param xmlFileURL the URL to the fontconfig.xml file
   * @return the list of directories
   * 
   * @throws IOException
   * @throws IllegalArgumentException
   */
  public static File[] parseFontconfig(final URL xmlFileURL) throws IOException, IllegalArgumentException {
    return new FontconfigParser().parseFontconfig(xmlFileURL);
  }  
  
  /**
   * Only existing directories are added. Missing paths and plain files return false, which lets
   * callers decide on fallbacks.
   */
  protected static boolean addIfExists( final List<File> roots, final String root ) {
    final File rootFile = new File( root );
    if (rootFile.isDirectory()) {
      roots.add( rootFile );
      return true;
    }
    return false;
  }
  
  /**
   * Private so the class is used only through its static methods.
   */
  private FontManagerFactory() {
  }
  
}
