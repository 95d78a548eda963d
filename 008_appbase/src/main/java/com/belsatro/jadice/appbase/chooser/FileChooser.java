/*
 * Wraps a JFileChooser in a component that adds a collapsible preview on its east side and can
 * show itself in a modal dialog. When the selected file changes, the file is read through the
 * configured ReadStrategy and handed to the preview, but only while the preview is expanded.
 * Otherwise the file is kept pending and read once the panel expands. Approve and cancel in the
 * inner chooser record a ReturnValue, hide the dialog and then call the overridable
 * approveSelection or cancelSelection hooks, so showOpenDialog can return the outcome once the
 * modal dialog unblocks.
 */
package com.belsatro.jadice.appbase.chooser;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.read.Reader;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

/**
 * The <code>FileChooser</code> manages an embedded Jadice fileChooser,
 * which controls a preview for a selected file in the jFileChooser.
 * The preview can display a small jadice document, e.g. a thumbnail.
 */
public class FileChooser extends JComponent
{

  private static final long serialVersionUID = 1L;

  static public enum ReturnValue 
  {
    /** Selection in fileChooser was approved. */ APPROVE, 
    /** Selection was canceled. */ CANCEL;
  }
  
  /**
   * Routes the inner chooser's own approve and cancel actions into the outer component; the
   * constructors only pass their arguments on to JFileChooser.
   */
  protected class EmbeddedChooser extends JFileChooser 
  {
    private static final long serialVersionUID = 1L;

    public EmbeddedChooser(){super();}
    public EmbeddedChooser(File currentDirectory, FileSystemView fsv){super(currentDirectory, fsv);}
    public EmbeddedChooser(File currentDirectory){super(currentDirectory);}
    public EmbeddedChooser(FileSystemView fsv){super(fsv);}
    public EmbeddedChooser(String currentDirectoryPath, FileSystemView fsv){super(currentDirectoryPath, fsv);}
    public EmbeddedChooser(String currentDirectoryPath){super(currentDirectoryPath);}
    
    @Override
    public void approveSelection() {
      super.approveSelection();
      // Set before closeDialog so showOpenDialog, which resumes once the modal dialog is hidden,
      // reads the final outcome; the outer hook runs last, after the dialog is gone.
      returnValue = ReturnValue.APPROVE;
      closeDialog();
      FileChooser.this.approveSelection();
    }
    
    @Override
    public void cancelSelection() {
      super.cancelSelection();
      returnValue = ReturnValue.CANCEL;
      closeDialog();
      FileChooser.this.cancelSelection();
    }
  }
  
  private static final Logger      log        = LoggerFactory.getLogger(FileChooser.class);
  
  private final EmbeddedChooser    chooser;
  
  /**
   * Non-null only while showOpenDialog is showing, which lets it reject a second show.
   */
  private JDialog                  dialog;

  private String                   dialogTitle;

  private ReadStrategy             readStrategy;

  private final CollapsiblePreviewPanel previewPanel;

  /**
   * Written by EmbeddedChooser on approve or cancel and returned by showOpenDialog, which resets
   * it to CANCEL at the start of each show.
   */
  private ReturnValue returnValue;
  
  /**
   * Latest selection made while the preview was collapsed; cleared on every new selection, so only
   * the most recent file is read on expand.
   */
  private File pendingFileForPreview;
 
  public FileChooser()
  {
    this(null, null, null);
  }

  public FileChooser(File file)
  {
    this(null, file, null);
  }

  public FileChooser(File file, FileSystemView fsv)
  {
    this(null, file, fsv);
  }

  public FileChooser(FileSystemView fsv)
  {
    this(null, null, fsv);
  }

  public FileChooser(String currentDirectoryPath)
  {
    this(currentDirectoryPath, null, null);
  }

  protected FileChooser(String currentDirectoryPath, File file,
      FileSystemView fsv)
  {
    setLayout(new BorderLayout());

    // A directory path takes precedence over a file when both are given; fsv only decides which
    // JFileChooser constructor receives them.
    if (fsv != null)
    {
      if (currentDirectoryPath != null)
      {
        chooser = new EmbeddedChooser(currentDirectoryPath, fsv);
      }
      else if (file != null)
      {
        chooser = new EmbeddedChooser(file, fsv);
      }
      else
      {
        chooser = new EmbeddedChooser(fsv);
      }
    }
    else
    {
      if (currentDirectoryPath != null)
      {
        chooser = new EmbeddedChooser(currentDirectoryPath);
      }
      else if (file != null)
      {
        chooser = new EmbeddedChooser(file);
      }
      else
      {
        chooser = new EmbeddedChooser();
      }
    }

    previewPanel = createPreviewPanel();
    previewPanel.getFlipFlopCollapsiblePanel().getCollapsible().addPropertyChangeListener("collapsed", new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent event)
      {
        Object newValue = event.getNewValue();
        // Reacts only to expanding. Example: while collapsed, the user selects a.pdf and then
        // b.pdf, leaving b.pdf pending; expanding reads b.pdf once and empties the slot, so
        // collapsing and expanding again reads nothing.
        if(Boolean.FALSE.equals(newValue) && pendingFileForPreview != null)
        {
          File selected = pendingFileForPreview;
          pendingFileForPreview = null;
          doPreviewFile(selected);
        }
      }
    });

    chooser.addPropertyChangeListener("SelectedFileChangedProperty", new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent evt)
      {
        pendingFileForPreview = null;

        File selected = (File) evt.getNewValue();
        if(!previewPanel.getFlipFlopCollapsiblePanel().isCollapsed())
        {
          doPreviewFile(selected);
        }
        else
        {
          pendingFileForPreview = selected;
          // Drops the previous document and labels now; the pending file is read on expand.
          previewPanel.getPreview().update(null, null);
        }
      }
    });

    add(chooser, BorderLayout.CENTER);
    add(previewPanel, BorderLayout.EAST);
  }


  /**
   * Reads synchronously on the calling thread. With no file or no strategy, the preview gets a
   * null document but still receives the file, so its labels update.
   */
  private void doPreviewFile(File selected)
  {
    Document document = null;
    if(selected != null && readStrategy != null)
    {
      document = readStrategy.read(selected);
    }
    previewPanel.getPreview().update(document, selected);
  }

  public FileChooser(String currentDirectoryPath, FileSystemView fsv)
  {
    this(currentDirectoryPath, null, fsv);
  }

  public void addChoosableFileFilter(FileFilter filter)
  {
    chooser.addChoosableFileFilter(filter);
  }

  public void approveSelection() { }

  public void cancelSelection() { }

  /**
   * Also clears the field, so a later showOpenDialog is allowed.
   */
  protected void closeDialog()
  {
    if (dialog != null)
    {
      dialog.setVisible(false);
    }
    dialog = null;
  }

  protected CollapsiblePreviewPanel createPreviewPanel()
  {
    return new CollapsiblePreviewPanel(this);
  }

  public FileFilter[] getChoosableFileFilters()
  {
    return chooser.getChoosableFileFilters();
  }

  public String getDialogTitle()
  {
    return dialogTitle;
  }

  public FileFilter getFileFilter()
  {
    return chooser.getFileFilter();
  }

  public FileSystemView getFileSystemView()
  {
    return chooser.getFileSystemView();
  }

  public FileView getFileView()
  {
    return chooser.getFileView();
  }

  public ReadStrategy getReadStrategy()
  {
    return readStrategy;
  }

  public File getSelectedFile()
  {
    return chooser.getSelectedFile();
  }

  public boolean isAcceptAllFileFilterUsed()
  {
    return chooser.isAcceptAllFileFilterUsed();
  }

  /**
   * Reads the file with a fresh Reader; any exception is logged and yields null instead of
   * propagating.
   */
  protected Document loadDocument(File file)
  {
    Document document = null;
    Reader reader = new Reader();
    try
    {
      reader.read(file);
      document = reader.getDocument();
    }
    catch (Exception e)
    {
      log.error("Preload document failed.", e);
    }

    return document;
  }

  public boolean removeChoosableFileFilter(FileFilter filter)
  {
    return chooser.removeChoosableFileFilter(filter);
  }

  public void resetChoosableFileFilters()
  {
    chooser.resetChoosableFileFilters();
  }

  public void setAcceptAllFileFilterUsed(boolean bool)
  {
    chooser.setAcceptAllFileFilterUsed(bool);
  }

  public void setDialogTitle(String dialogTitle)
  {
    this.dialogTitle = dialogTitle;
  }

  public void setFileFilter(FileFilter filter)
  {
    chooser.setFileFilter(filter);
  }

  public void setFileSystemView(FileSystemView fsv)
  {
    chooser.setFileSystemView(fsv);
  }

  public void setFileView(FileView fileView)
  {
    chooser.setFileView(fileView);
  }

  public void setReadStrategy(ReadStrategy readStrategy)
  {
    // Fires a readStrategy property change carrying the old and new strategy to registered
    // listeners.
    ReadStrategy oldValue = this.readStrategy;
    this.readStrategy = readStrategy;
    this.firePropertyChange("readStrategy", oldValue, this.readStrategy);
  }

  public void setSelectedFile(File file)
  {
    chooser.setSelectedFile(file);
  }

  public ReturnValue showOpenDialog(Component parent)
  {
    // Preset to CANCEL, so closing the window without pressing approve or cancel returns CANCEL.
    returnValue = ReturnValue.CANCEL;
    if (dialog != null)
    {
      throw new IllegalStateException("dialog already visible");
    }
    
    if (parent != null)
    {
      dialog = new JDialog(SwingUtilities.getWindowAncestor(parent)); // try to use Window ancestor as owner
    }
    else
    {
      dialog = new JDialog(); // default parent for JDialog is never null
    }
    
    if (dialogTitle != null)
    {
      dialog.setTitle(dialogTitle);
    }

    // Uses this whole component, chooser plus preview, as content; setVisible blocks below until
    // the modal dialog is hidden.
    dialog.setContentPane(this);
    dialog.setModal(true);
    dialog.pack();
    dialog.setVisible(true);
    // the modal dialog may also be closed via its window decoration
    dialog = null;

    return returnValue;
  }

  @Override
  public Dimension getPreferredSize()
  {
    // For example, a size of 500x300 and a preview of 160x220 give 500x300.
    Dimension chooserSize = super.getPreferredSize();
    Dimension previewSize = previewPanel.getPreview().getPreferredSize();

    // Width follows the layout, while height is raised to the preview's preferred height when that
    // is taller.
    return new Dimension(chooserSize.width,
        Math.max(chooserSize.height, previewSize.height));
  }
  
  /**
   * Demo entry point: sets the system look and feel, shows an open dialog on the event thread with
   * no parent, and exits the VM when it returns.
   */
  public static void main(String[] args) throws Throwable
  {
    
    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

    SwingUtilities.invokeLater(
    new Runnable() 
    {
      public void run() 
      {
        FileChooser jFileChooser = new FileChooser(new File("E:/testdocs/pdf"));
        jFileChooser.showOpenDialog(null);
        System.exit(0);
      }
    });
    
  }
  
}
