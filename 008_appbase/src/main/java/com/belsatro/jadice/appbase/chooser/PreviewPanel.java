/*
 * Shows a selected file as a thumbnail of its document above its display name and type
 * description, stacked in one GridBagLayout column. FileChooser pushes each selection through
 * update, which cancels page tasks still on this panel's executor, swaps the document into the
 * thumbnail renderer and refreshes the labels. Page tasks run on the default ThreadPoolTaskService
 * and repaint the panel as each one completes. Name, type and icon come from the chooser's
 * FileView first and fall back to its FileSystemView.
 */
package com.belsatro.jadice.appbase.chooser;

import com.belsatro.jadice.appbase.preview.NavigablePreviewThumbnailRenderer;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.document.render.DefaultRenderControls;
import com.belsatro.jadice.document.render.DefaultThumbnailProvider;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.render.ThumbnailProvider;
import com.belsatro.jadice.document.util.GraphicsEnvironment;
import com.belsatro.util.concurrent.tasks.Task;
import com.belsatro.util.concurrent.tasks.TaskExecutor;
import com.belsatro.util.concurrent.tasks.TaskScope;
import com.belsatro.util.concurrent.tasks.ThreadPoolTaskService;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

public class PreviewPanel extends JComponent
{

  private static final long serialVersionUID = 1L;

  /**
   * Repaints the panel whenever a page task has completed.
   */
  private final class PreviewPanelTaskScope implements TaskScope<Page>
  {
    public void taskCompleted(Page task)
    {
      repaint();
    }

    /**
     * Errors are dropped without a repaint.
     */
    public void taskFailed(Task<Page> task, Throwable error)
    {}
  }

  private File                                        file;

  private final FileChooser                           fileChooser;

  private final JLabel                                nameLabel;

  private final NavigablePreviewThumbnailRenderer                            previewComponent;

  /*
   * The taskExecutor used for repainting pages.
   */
  private final TaskExecutor<Page>                    taskExecutor =
                                                                       ThreadPoolTaskService
                                                                           .getDefault()
                                                                           .getExecutor(
                                                                                       new PreviewPanelTaskScope());

  private final JLabel                                typeLabel;

  public PreviewPanel(FileChooser fileChooser)
  {
    setLayout(new GridBagLayout());

    // The chooser is required: the icon and label lookups read its FileView and FileSystemView.
    if (fileChooser == null)
    {
      throw new IllegalArgumentException("fileChooser must not be null");
    }
    this.fileChooser = fileChooser;

    GridBagConstraints gbc = new GridBagConstraints();

    gbc.gridx = 0;
    gbc.gridy = 0;

    // create the thumbnail preview component
    previewComponent = new NavigablePreviewThumbnailRenderer();

    // layout
    add(previewComponent, gbc);
    // Each component goes one row lower in column 0: thumbnail, then name, then type.
    gbc.gridy++;

    nameLabel = new JLabel();
    add(nameLabel, gbc);
    gbc.gridy++;

    typeLabel = new JLabel();
    add(typeLabel, gbc);
  }

  @Override
  public Dimension getPreferredSize()
  {
    Dimension size = previewComponent.getPreferredSize();
    // Adds a 20-pixel margin in each direction; for example, a 120x160 renderer gives 140x180.
    return new Dimension(size.width + 20, size.height + 20);
  }

  protected Icon getSelectedFileIcon()
  {
    // Null without a file; otherwise the FileView icon, else the system icon, else null.
    Icon icon = null;

    if (this.file == null)
      return null;

    FileView view = fileChooser.getFileView();
    FileSystemView fileSystemView = fileChooser.getFileSystemView();

    if (view != null)
    {
      icon = view.getIcon(file);
    }

    if (icon == null && fileSystemView != null)
    {
      icon = fileSystemView.getSystemIcon(file);
    }

    return icon;
  }

  protected TaskExecutor<Page> getTaskExecutor()
  {
    return taskExecutor;
  }

  /**
   * Returns the ThumbnailProvider to use when rendering a thumbnail.
   * 
   * @return the default {@link ThumbnailProvider} instance.
   */
  protected ThumbnailProvider getThumbnailProvider()
  {
    return DefaultThumbnailProvider.getInstance();
  }

  protected RenderControls getThumbnailRenderControls(final Page page)
  {
    RenderControls controls = new DefaultRenderControls();

    BaseRenderSettings settings = controls.getBaseRenderSettings();
    settings.setDeviceResolution(GraphicsEnvironment.getScreenResolution());
    settings.setZoom(1.0f);

    if (null != page)
    {
      // Zoom 1 at screen resolution converts the page size into device pixels, so the ratios below
      // give the zoom that fits the page into the thumbnail box while keeping its aspect. A null
      // page keeps zoom 1.
      double fx =
          settings.baseToDevice(page.getSize().getWidth());
      double fy =
          settings.baseToDevice(page.getSize().getHeight());

      Dimension rs = previewComponent.getThumbnailSize();
      // Example: an 800x600 page in a 120x160 box gives min(0.15, 0.27) = 0.15, a 120x90
      // thumbnail.
      float fz = (float) Math.min(rs.width / fx, rs.height / fy);

      settings.setZoom(fz);
    }

    return controls;
  }

  public Dimension getThumbnailSize()
  {
    return previewComponent.getThumbnailSize();
  }

  public void setThumbnailSize(Dimension thumbnailSize)
  {
    if (thumbnailSize == null)
    {
      throw new IllegalArgumentException("thumbnailSize must not be null");
    }

    // The renderer holds the size, and getThumbnailRenderControls reads it back to compute the
    // zoom.
    previewComponent.setThumbnailSize(thumbnailSize);
  }

  public void update(Document document, File file)
  {
	  
    this.file = file;
    // Queued page work for the previous document is cancelled before the new document goes in.
    taskExecutor.cancelAll();
    previewComponent.setDocument(document);
    updateDetails(file);
    repaint();
  }

  private void updateDetails(File f)
  {

    String text = null;
    String filename = null;

    FileView view = fileChooser.getFileView();
    FileSystemView fileSystemView = fileChooser.getFileSystemView();

    // FileView values win, and the FileSystemView only fills what is still null. A null ends up as
    // an empty label, so text from the previous file is not kept.
    if (view != null)
    {
      text = view.getTypeDescription(f);
      filename = view.getName(f);
    }

    if (fileSystemView != null)
    {
      if (text == null)
      {
        text = fileSystemView.getSystemTypeDescription(f);
      }
      if (filename == null)
      {
        filename = fileSystemView.getSystemDisplayName(f);
      }
    }

    typeLabel.setText(text != null ? text : "");
    nameLabel.setText(filename != null ? filename : "");
  }
}
