/*
 * Accepts files dropped onto a document, either as a Java file list or, on Linux only, as a text
 * URI list. It reads every file with one Reader and inserts the resulting pages at the target
 * index. getImportActionForFlavor decides whether a flavor is usable by checking its type and two
 * permissions on the target document; importData and isDataFlavorSupported both depend on that
 * check. textURIListToFileList turns URI-list text into readable, non-directory files.
 */
package com.belsatro.jadice.swing.thumbnailview.dnd;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.auth.AddPagesIntent;
import com.belsatro.jadice.document.auth.ImportIntent;
import com.belsatro.jadice.document.read.Reader;
import com.belsatro.jadice.swing.dnd.ImportHandler;
import com.belsatro.jadice.swing.dnd.ImportParameters;
import com.belsatro.util.base.OS;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Implements an {@link ImportHandler} that reads from the dragged data as a list of files.
 */
public class FileImportHandler implements ImportHandler {
  private static final Logger logger = LoggerFactory.getLogger(FileImportHandler.class);
  /**
   * Built once when the class loads and shared by all instances; it matches String-based
   * text/uri-list transfers.
   */
  private static DataFlavor uriListFlavor;
  static{
    try {
      uriListFlavor = new DataFlavor("text/uri-list;class=java.lang.String");
    } catch (ClassNotFoundException e) {
      // A failure here surfaces as an error during class initialization, so the handler cannot be
      // used at all.
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean importData(final Transferable data, int allowedActions, final ImportParameters params) throws UnsupportedFlavorException,
      IOException, JadiceException {
    List fileList = null;

    final DataFlavor javaFileListFlavor = DataFlavor.javaFileListFlavor;
    // The Java file list is tried first; the URI list is used only if that flavor is absent or its
    // action does not overlap allowedActions. Both branches require the offered action to
    // intersect allowedActions.
    if(data.isDataFlavorSupported(javaFileListFlavor) && (getImportActionForFlavor(javaFileListFlavor, params)&allowedActions)!=0){
      fileList = (List) data.getTransferData(javaFileListFlavor);
    } else if (OS.isLinux() && data.isDataFlavorSupported(uriListFlavor) && (getImportActionForFlavor(uriListFlavor, params)&allowedActions)!=0 ) {
      fileList = textURIListToFileList((String) data.getTransferData(uriListFlavor));
    } else {
      logger.debug("Unsupported flavor provided");
      return false;
    }

    // Returning false here leaves the target document unchanged.
    if(fileList==null || fileList.isEmpty()){
      logger.debug("No files were provided");
      return false;
    }

    // One Reader serves all files, and its document's pages are taken only after every file has
    // been read.
    final Reader reader = new Reader();
    for (Object next : fileList) {
      final File file = (File) next;
      try {
        reader.read(file);
      } catch (Throwable t){
        logger.error("Cannot import file: " + file.toString(), t);
        return false;
      }
    }
    // All pages are inserted in a single addAll at the target index, keeping their order.
    params.getTargetDocument().getPages().addAll(params.getTargetIndex(), reader.getDocument().getPages());
    return true;
  }

  @Override
  public boolean isDataFlavorSupported(final DataFlavor dataFlavor, final ImportParameters params) {
    return DnDConstants.ACTION_NONE!=getImportActionForFlavor(dataFlavor, params);
  }

  @Override
  public int getImportActionForFlavor(DataFlavor flavor, final ImportParameters params) {
    if (null == flavor || null == params.getTargetDocument()) {
      logger.debug("No flavor, view or document provided");
      return DnDConstants.ACTION_NONE;
    }

    // Outside Linux, a URI-list flavor is rejected even when it is offered.
    if (!(flavor.isFlavorJavaFileListType() || (flavor.equals(uriListFlavor) && OS.isLinux() ))) {
      return DnDConstants.ACTION_NONE;
    }

    // check to see if the permission to import is granted
    final Document doc = params.getTargetDocument();
    // Both the import permission and the add-pages permission must be granted; denying either
    // yields ACTION_NONE.
    if (!doc.getPermissions().isPermissionGranted(doc, new ImportIntent(params.getTargetIndex(), flavor))) {
      logger.debug("Permisson to import is not granted");
      return DnDConstants.ACTION_NONE;
    }

    // check to see if the permission to add pages is granted
    if (!doc.getPermissions().isPermissionGranted(doc, new AddPagesIntent(params.getTargetIndex()))) {
      logger.debug("Permisson to add pages is not granted");
      return DnDConstants.ACTION_NONE;
    }

    return DnDConstants.ACTION_COPY_OR_MOVE;
  }

  /**
   * Convenience method for converting a URI list in String format to readable,
   * non-directory File objects. Comment lines and non-file URIs are skipped.
   */
  protected static List<File> textURIListToFileList(String uriList) {
    List<File> list = new ArrayList<File>();
    // Splitting on CR and LF treats each run of line breaks as one separator, so blank lines give
    // no tokens. For example, "#c\r\nfile:/a\r\n" yields "#c", which is skipped, and "file:/a".
    StringTokenizer st = new StringTokenizer(uriList, "\r\n");
    for (; st.hasMoreTokens();) {
      String s = st.nextToken();
      if (s.startsWith("#")) {
        continue;
      }
      try {
        URI uri = new URI(s);
        if (!"file".equals(uri.getScheme())) {
          logger.warn("Attempt to import unsupported URI " + s);
        } else {
          File file = new File(uri);
          if (file.exists() && file.canRead() && ! file.isDirectory()) {
            list.add(file);
          } else {
            logger.warn("File cannot be accessed: " + uri);
          }
        }
      } catch (URISyntaxException ex) {
        logger.warn("Illegal file name provided",ex);
      } catch (IllegalArgumentException ex) {
        logger.warn("Illegal file name provided",ex);
      }
    }
    return list;
  }
}
