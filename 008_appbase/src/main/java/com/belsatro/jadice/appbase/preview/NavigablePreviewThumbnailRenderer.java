/*
 * Shows one document page as a large thumbnail above a navigation bar with first, previous, next
 * and last buttons, an editable page number and a total page count. The outer component owns the
 * document and the zero-based current index. setCurrentPageIndex, setDocument and the page list
 * listener can call ctx.contextChanged, which the inner NavigationPanel answers by refreshing its
 * fields on the event dispatch thread. Each public method except the constructor and main asserts
 * that it runs on that thread.
 */
package com.belsatro.jadice.appbase.preview;

import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.UIDocument;
import com.belsatro.jadice.document.read.Reader;
import com.belsatro.jadice.document.util.JadicePreferenceHolder;
import com.belsatro.jadice.swing.SwingUIDocument;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.NonUglyActionButton;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.action.ActionFactory;
import com.belsatro.util.swing.action.CommandAction;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.action.ContextListener;
import com.belsatro.util.swing.action.DefaultActionFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * A Swing component for rendering and browsing a series of pages
 */
public class NavigablePreviewThumbnailRenderer extends JComponent
{
  /**
   * A panel which gives some navigation facilities
   */
  private final class NavigationPanel extends JComponent implements ContextListener
  {
    private static final long serialVersionUID = 1L;

    /**
     * Shows the one-based current page number and accepts a typed page number.
     */
    protected final JTextField currentPageNumber;
    protected final JLabel     totalPageCount;
    /**
     * Holds the first and last buttons at indexes 0 and 1; prevNext holds previous and next the
     * same way.
     */
    private final JButton[]    firstLast = new JButton[2];
    private final JButton[]    prevNext  = new JButton[2];

    public NavigationPanel()
    {
      super();

      setLayout(new FlowLayout(FlowLayout.CENTER));

      // ctx is the outer field, assigned in the outer constructor before this panel is built;
      // registering here makes each contextChanged call refresh the fields through updateInfo.
      ctx.addContextChangeListener(this);

      JLabel label = new JLabel(
          JadicePreferenceHolder.getInstance().getPreferenceAsString("StatusBar.page", "Page:") + " ");
      label.setFont(getFont());
      add(label);

      IconManager icons = IconManager.getInstance(NavigationPanel.this.getClass(),
                                                  "/com/belsatro/jadice/swing/resources/jadice-viewer16");

      // The four buttons' actions are looked up in this factory by the command keys and bound to
      // ctx.
      DefaultActionFactory actionFactory = DefaultActionFactory.getInstance("/com/belsatro/jadice/appbase/resources/actions.properties");

      add(firstLast[0] = makeButton(FIRST_COMMAND_KEY, icons, actionFactory));
      add(prevNext[0] = makeButton(PREVIOUS_COMMAND_KEY, icons, actionFactory));

      // Built with the text " 9999 " so its preferred size fits four digits; that size is fixed
      // before the real text is set, so the width does not change with the page number.
      add(currentPageNumber = new JTextField(" 9999 "));
      currentPageNumber.setBorder(null);
      currentPageNumber.setPreferredSize(currentPageNumber.getPreferredSize());
      currentPageNumber.setText("0");
      currentPageNumber.setFont(getFont());
      currentPageNumber.setHorizontalAlignment(SwingConstants.CENTER);
      currentPageNumber.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          try
          {
            // The user types a one-based number, so it is reduced by one; setCurrentPageIndex
            // clamps the result, so 15 in a 10-page document goes to index 9 and 0 goes to index
            // 0. Text that is not a number leaves the page unchanged.
            final int page = Integer.parseInt(currentPageNumber.getText());
            setCurrentPageIndex(page - 1);
          }
          catch (NumberFormatException ignore)
          {
            // ignore invalid input
          }
        }
      });

      add(prevNext[1] = makeButton(NEXT_COMMAND_KEY, icons, actionFactory));
      add(firstLast[1] = makeButton(LAST_COMMAND_KEY, icons, actionFactory));

      JLabel pageOfLabel = new JLabel(" "
          + JadicePreferenceHolder.getInstance().getPreferenceAsString("StatusBar.pageOf", "of") + " ");
      pageOfLabel.setFont(UIManager.getFont("Panel.font"));
      add(pageOfLabel);
      // Same fixed-width sizing as the page number field.
      add(totalPageCount = new JLabel(" 9999 "));
      totalPageCount.setPreferredSize(totalPageCount.getPreferredSize());
      totalPageCount.setText("0");
      totalPageCount.setFont(getFont());
      totalPageCount.setHorizontalAlignment(SwingConstants.CENTER);

    }

    /**
     * Creates a button for the action under the given key with its text cleared; it is not
     * focusable, so a click does not take keyboard focus.
     */
    private JButton makeButton(final String actionCommandKey,
                               final IconManager icons,
                               final ActionFactory actionFactory)
    {
      CommandAction action = actionFactory.getAction(NavigablePreviewThumbnailRenderer.this.ctx,
                                           actionCommandKey);
      JButton button = new NonUglyActionButton(action);
      button.setFocusable(false);
      button.setText(null);
      button.setRolloverEnabled(true);
      button.setBorderPainted(false);
      button.setBorder(new EmptyBorder(0, 3, 0, 3));
      return button;
    }

    /**
     * Re-posts itself to the event dispatch thread when called from another thread, because the
     * outer getters below assert that thread. A 10-page document at index 2 shows 3 and 10.
     */
    protected void updateInfo()
    {
      if (!TGASwingUtil.isEventDispatchThread())
      {
        TGASwingUtil.invokeLater(new Runnable()
        {
          public void run()
          {
            updateInfo();
          }
        });
        return;
      }

      final NavigablePreviewThumbnailRenderer parent = NavigablePreviewThumbnailRenderer.this;
      if (parent.getDocument() != null)
      {
        // Undoes the no-document branch, which leaves the field disabled and not editable.
        if (!currentPageNumber.isEnabled())
        {
          currentPageNumber.setEnabled(true);
          currentPageNumber.setEditable(true);
        }
        totalPageCount.setText(Integer.toString(parent.getPageCount()));
        currentPageNumber.setText(Integer.toString(parent.getCurrentPageIndex() + 1));
        // An empty document shows a total of 0 and page 1, with the field disabled.
        currentPageNumber.setEnabled(parent.getPageCount() > 0);
      }
      else
      {
        totalPageCount.setText("-");
        currentPageNumber.setText("-");
        currentPageNumber.setEnabled(false);
        currentPageNumber.setEditable(false);
      }
    }

    public void contextChanged(Context ctx)
    {
      updateInfo();
    }
  }

  /**
   * Keys under which the action factory holds the four navigation actions.
   */
  static final String FIRST_COMMAND_KEY    = "NavigablePreviewThumbnailRenderer_First";
  static final String PREVIOUS_COMMAND_KEY = "NavigablePreviewThumbnailRenderer_Previous";
  static final String NEXT_COMMAND_KEY     = "NavigablePreviewThumbnailRenderer_Next";
  static final String LAST_COMMAND_KEY     = "NavigablePreviewThumbnailRenderer_Last";

  private static final long           serialVersionUID = 1L;

  private final Context               ctx;

  /**
   * Zero-based; setCurrentPageIndex never stores a negative value.
   */
  private int                         currentPageIndex;
  /**
   * The document wrapped by SwingUIDocument.get, whose page list documentUpdateListener watches.
   */
  private UIDocument<Component>       document;

  public NavigablePreviewThumbnailRenderer()
  {
    // Must be assigned before the NavigationPanel is built, since its constructor registers on ctx
    // and creates its actions from it.
    ctx = Context.install(this, Context.Children.ALL, Context.Ancestors.ALL);

    setLayout(new GridBagLayout());

    previewThumbnailRenderer = new PreviewThumbnailRenderer();
    previewThumbnailRenderer.setThumbnailSize(new Dimension(200, 200));

    // Adds this component to the context the navigation actions are created from.
    ctx.add(this);

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;

    add(previewThumbnailRenderer, gbc);

    gbc.gridx = 0;
    gbc.gridy = 1;
    add(new NavigationPanel(), gbc);
  }

  /**
   * Must run on the EDT. An index at or past the page count is clamped to the last page, or to 0
   * for an empty document, while negative values are raised to 0. Without a document the index
   * is only stored and nothing is shown.
   */
  public void setCurrentPageIndex(int currentPageIndex)
  {
    TGASwingUtil.ensureEventDispatchThread();
    this.currentPageIndex = Math.max(0, currentPageIndex);

    if (document != null)
    {
      // Compares the page count with the argument, not the stored value: an empty document with
      // argument 3 gives max(0, -1) = 0, and 12 in a 10-page document gives 9.
      if (document.getPageCount() <= currentPageIndex)
        this.currentPageIndex = Math.max(0, document.getPageCount() - 1);

      // With no pages nothing is shown and no contextChanged fires here; setDocument fires one
      // itself.
      if (document.getPageCount() > 0)
      {
        previewThumbnailRenderer.setPage(document.getPage(this.currentPageIndex));
        repaint();
        ctx.contextChanged();
      }
    }
  }

  public int getCurrentPageIndex()
  {
    TGASwingUtil.ensureEventDispatchThread();
    return currentPageIndex;
  }

  /**
   * Runs on each change to the document's page list. If no page is shown yet and the current index
   * now exists, that page is shown, so a document set while empty shows page 0 once its first page
   * arrives; contextChanged always fires so the panel's count is refreshed.
   */
  private final ListEventListener<Page> documentUpdateListener = new ListEventListener<Page>() {
                                                                 public void listChanged(ListEvent<Page> listChanges)
                                                                 {
                                                                   if (previewThumbnailRenderer.getPage() == null
                                                                       && document != null
                                                                       && document.getPageCount() > currentPageIndex)
                                                                   {
                                                                     previewThumbnailRenderer.setPage(document.getPage(currentPageIndex));
                                                                     repaint();
                                                                   }

                                                                   ctx.contextChanged();
                                                                 }
                                                               };

  private final PreviewThumbnailRenderer previewThumbnailRenderer;

  /**
   * Clears the shown page and detaches the listener from the old document before replacing it, so
   * the old document's changes stop reaching this component. Resetting to index 0 shows the first
   * page if any, and the final contextChanged updates the panel even when the new document is
   * empty or null.
   */
  public void setDocument(final Document document)
  {
    TGASwingUtil.ensureEventDispatchThread();

    previewThumbnailRenderer.setPage(null);
    if (this.document != null)
    {
      this.document.getPages().removeListEventListener(documentUpdateListener);
    }

    this.document = SwingUIDocument.get(document);

    setCurrentPageIndex(0);

    if (this.document != null)
    {
      this.document.getPages().addListEventListener(documentUpdateListener);
    }

    ctx.contextChanged();
  }

  public Document getDocument()
  {
    TGASwingUtil.ensureEventDispatchThread();
    return document;
  }

  public int getPageCount()
  {
    TGASwingUtil.ensureEventDispatchThread();
    return document != null ? document.getPageCount() : 0;
  }

  /**
   * Demo: the document is set before the file is read, so pages the reader adds reach the view
   * through documentUpdateListener; the frame is packed and shown on the event dispatch thread.
   */
  public static void main(String[] args) throws Throwable
  {
    JadicePreferenceHolder.getInstance();
    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    final JFrame frame = new JFrame();

    final NavigablePreviewThumbnailRenderer npr = new NavigablePreviewThumbnailRenderer();
    Reader reader = new Reader();
    npr.setDocument(reader.getDocument());

    frame.getContentPane().add(npr);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        frame.pack();
        frame.setVisible(true);
      }
    });

    reader.read(new File("../docs/ten_pages.pdf"));
  }

  public Dimension getThumbnailSize()
  {
    TGASwingUtil.ensureEventDispatchThread();

    return previewThumbnailRenderer.getThumbnailSize();
  }

  /**
   * Passes the size on to the inner renderer; the constructor sets 200 by 200.
   */
  public void setThumbnailSize(Dimension thumbSize)
  {
    TGASwingUtil.ensureEventDispatchThread();
    previewThumbnailRenderer.setThumbnailSize(thumbSize);
  }
}
