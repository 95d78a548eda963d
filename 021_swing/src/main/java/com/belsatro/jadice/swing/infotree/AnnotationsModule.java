package com.belsatro.jadice.swing.infotree;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationPageSegment;
import com.belsatro.jadice.annotation.AnnotationRenderer;
import com.belsatro.jadice.annotation.TextAnnotation;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.internal.render.GraphicsContextRenderer;
import com.belsatro.jadice.document.internal.render.j2d.Graphics2DBridge;
import com.belsatro.jadice.document.internal.render.strategies.BasicRenderStrategy;
import com.belsatro.jadice.document.render.DefaultRenderControls;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.tool.ToolManager;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.FunctionList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;
import ca.odell.glazedlists.matchers.CompositeMatcherEditor;
import ca.odell.glazedlists.matchers.Matcher;
import ca.odell.glazedlists.matchers.MatcherEditor;
import ca.odell.glazedlists.impl.matchers.FixedMatcherEditor;
import ca.odell.glazedlists.impl.matchers.TrueMatcher;
import com.belsatro.util.swing.flextree.DynamicTreeModule;
import com.belsatro.util.swing.flextree.FlexTreeUtils;
import com.belsatro.util.swing.flextree.FlexibleTree;
import com.belsatro.util.swing.flextree.TreeContentProvider;
import com.belsatro.util.swing.flextree.TreeContextMenuContributor;
import com.belsatro.util.swing.flextree.TreeContributionContext;
import com.belsatro.util.swing.flextree.TreeIconProvider;
import com.belsatro.util.swing.flextree.TreeLabelProvider;
import com.belsatro.util.swing.flextree.TreeSelectionHandler;
import com.belsatro.util.swing.menu.MenuBuilder;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Map;
import java.util.WeakHashMap;
import ca.odell.glazedlists.util.concurrent.Lock;
import ca.odell.glazedlists.util.concurrent.ReadWriteLock;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;

/**
 * AnnotationsModule is a contributor module for document tree based viewer components that show annotations as leaves of
 * the (document) tree.
 * <strong>
 * Note that as long as the AnnotationsModule is registered at the viewer's TreeView, the state of the
 * {@link #setPageView(PageView) pageView field} does matter. Do not change the value of this field, unless you know what
 * you're doing!
 * </strong>
 */
public abstract class AnnotationsModule<P> implements TreeContentProvider, TreeLabelProvider, TreeIconProvider, DynamicTreeModule, TreeSelectionHandler, PageViewModule, TreeContextMenuContributor {

  /**
   * Width and height in pixels of every annotation icon; the drawing is scaled to fit this square.
   */
  private static final int ICON_SIZE = 16;

  /**
   * This enum lists the different presentation modes supported by {@link AnnotationsModule}s.
   */
  public static enum PresentationMode {
    /**
     * This presentation modes displays all the annotations of a document directly as the document nodes' children.
     * This mode does not work for certain modules - e.g. {@link SelectedPagesAnnotationsModule}, which will
     * suppress the grouping node completely.
     */
    Inline,
    /**
     * This presentation modes displays a group node with a label and an icon as parent of the annotations.
     * Additionally, only the group node is displayed for the parent, if no annotations are present. If no
     * annotations are present, the group node and the annotations are seen as children of the parent object. Note
     * that this mode will not show any annotations below the group node if the module is registered at
     * a non-Document parent - e.g. {@link SelectedPagesAnnotationsModule}.
     */
    NodeAlwaysPresent,
    /**
     * This presentation modes displays a group node with a label and an icon as parent of the annotations.
     * Additionally, this group node is not displayed below the parent, if no annotations are present. If no
     * annotations are present, the annotations are seen as children of the parent object. Note
     * that this mode will not show any annotations below the group node if the module is registered at
     * a non-Document parent - e.g. {@link SelectedPagesAnnotationsModule}.
     */
    NodeWhenNeeded;
  };

  /**
   * Defines how annotations should be selected and possibly scrolled to.
   */
  public static enum AnnoSelectionMode {
    /**
     * When an annotation is selected in the tree, the viewer is scrolled to that
     * annotation, but the annotation itself is not selected or in edit mode.
     */
    ScrollToAnnotation,
    /**
     * When an annotation is selected in the tree, the viewer is scrolled to that
     * annotation, and the annotation itself becomes a selection handle.
     */
    SelectAnnotation,
    /**
     * When an annotation is selected in the tree, the viewer is scrolled to that
     * annotation, and the annotation itself is in edit mode.
     */
    SelectAnnotionForEdit;
  }

  /**
   * This class provides a label of an annotation e. g. to display it in the tree
   * leaf.
   * <p>
   * The label delivered for a text annotation is the annotation's text with line
   * breaks replaced by blanks, whereas for non-text annotations or empty texts the
   * label of the annotation's type is returned.
   * </p>
   * <p>
   * The length of the substring returned for a text annotation is limited to the
   * length of <code>30</code> characters. If the annotations text is longer, the
   * returned string is suffixed with <code>&quot;...&quot;</code>.
   * </p>
   * 
   */
  public static class DefaultLabelProvider implements FunctionList.Function<Annotation, String> {
    private static final Pattern LINE_BREAK_PATTERN = Pattern.compile( "\\r\\n|\\r|\\n" );

    /**
     * Text annotations with non-empty text are labelled by their text; all others, and empty
     * texts, get the type's label.
     */
    public String evaluate( Annotation anno ) {
      if( anno instanceof TextAnnotation ) {
        String text = ( (TextAnnotation) anno ).getText();
        if( text.length() > 0 ) {
          // Example: a 40-character text becomes its first 30 characters plus "...", 33 characters
          // in all.
          if( text.length() > 30 ) {
            text = text.substring( 0, 30 ) + "...";
          }
          // Line breaks are replaced after truncating, so the 30-character limit counts them; a
          // "\r\n" pair becomes a single blank.
          return replaceLineBreaks( text );
        }
      }
      return anno.getType().getLabel();
    }

    private String replaceLineBreaks(String str) {
      return LINE_BREAK_PATTERN.matcher(str).replaceAll(" ");
    }
  }

  /**
   * <code>AnnotationIcon</code> provides an icon for an <code>Annotation</code>
   * useable in a tree that draws the annotation e. g. for GUIs showing and
   * allowing navigation within deep document hierarchies.
   * 
   */
  public static class AnnotationIcon implements Icon {
    private static final DefaultRenderControls RENDER_CONTROLS = new DefaultRenderControls();
    private static final GraphicsContextRenderer RENDERER = new GraphicsContextRenderer( new BasicRenderStrategy() );
    private final Annotation annotation;

    /**
     * Constructs a new <code>AnnotationIcon</code> for the given annotation. 
     * @param annotation
     */
    public AnnotationIcon( Annotation annotation ) {
      this.annotation = annotation;
    }

    public void paintIcon( Component c, Graphics g, int x, int y ) {
      // A new renderer is made on every paint, while the render controls and the renderer are
      // static and shared by all icons.
      final AnnotationRenderer renderer = (AnnotationRenderer) annotation.getType().getRendererFactory().create();
      renderer.setAnnotation( annotation );

      final Rectangle2D originalBounds = renderer.getBoundingBox();
      // The bounding box is taken in rendered coordinates so that scaling below fits what is
      // actually drawn.
      final Rectangle2D transformedBounds = RENDER_CONTROLS.getBaseRenderSettings().getAffineTransform().createTransformedShape( originalBounds ).getBounds2D();
      // The child graphics is clipped to the icon area and has its origin at (x, y), leaving the
      // caller's graphics untouched.
      final Graphics2D g2d = (Graphics2D) g.create( x, y, getIconWidth(), getIconHeight() );

      // This keeps the aspect ratio and fits the longer side. Example: a 64x32 box gives
      // min(16/64, 16/32) = 0.25, drawn as 16x8. A zero width yields an infinite ratio, so min
      // takes the height ratio.
      final double scaleFactor = Math.min( getIconWidth() / transformedBounds.getWidth(), getIconHeight() / transformedBounds.getHeight() );
      final double scaledOriginalWidth = transformedBounds.getWidth() * scaleFactor;
      final double scaledOriginalHeight = transformedBounds.getHeight() * scaleFactor;
      // Centers the scaled drawing; for the 16x8 example this shifts by (0, 4). The order matters:
      // center, then scale, then move the box's corner to the origin.
      g2d.translate( ( getIconWidth() - scaledOriginalWidth ) / 2, ( getIconHeight() - scaledOriginalHeight ) / 2 );
      g2d.scale( scaleFactor, scaleFactor );
      // Applied in scaled space, so the box's top-left corner lands at the centered offset.
      g2d.translate( -transformedBounds.getMinX(), -transformedBounds.getMinY() );

      try {
        RENDERER.render( renderer, new Graphics2DBridge( g2d ), RENDER_CONTROLS );
      } catch( JadiceException e ) {
        // this is ok to ignore - the user will not be able to tell about this since its just the annotation icon
        // which is not painted.
      } finally {
        g2d.dispose();
      }
    }

    public int getIconWidth() {
      return ICON_SIZE;
    }

    public int getIconHeight() {
      return ICON_SIZE;
    }
  }

  /**
   * Token object used to mark the tree model subtree for annotations.
   */
  protected final Object groupNodeToken = this;
  /**
   * Grouping node lists per parent node, so we have a consistent dynamic tree for any parent instance.
   */
  private final Map<Object, EventList<Object>> groupNodeListByParent = new WeakHashMap<Object, EventList<Object>>();
  /**
   * Used by updateLabel for annotation leaves; replaceable via setAnnotationLabelFilterator.
   */
  private FunctionList.Function<Annotation, String> annotationLabelProvider = new DefaultLabelProvider();
  private DocumentLayer annotationLayer = DocumentLayer.ANNOTATIONS;
  private PresentationMode presentationMode = PresentationMode.NodeAlwaysPresent;
  private PageView pageView;
  /**
   * Kept alongside annotationMatcherEditor; setAnnotationMatcher updates both together.
   */
  protected Matcher<Annotation> annotationMatcher = TrueMatcher.getInstance();
  /**
   * Holds exactly one FixedMatcherEditor wrapping annotationMatcher. Every list from
   * createMatcherFilteredList shares it, so replacing the matcher refilters those lists too.
   */
  protected final CompositeMatcherEditor<Annotation> annotationMatcherEditor = new CompositeMatcherEditor<Annotation>();
  protected final Icon groupIcon;
  private final String groupNodeTitle;
  private final Class<P> parentType;
  private AnnoSelectionMode annoSelectionMode;

  /**
   * Constructs a new AnnotationsModule that selects annotations for editing.
   * @param parentType The type of the node below the tree root this module is registered at - e.g. Document.class for DocumentTreeModel viewers.
   * @param groupNodeTitle The label of the tree node's that groups all the annotations - e.g. <tt>Annotations</tt>
   * @param groupIcon The icon of said group node.
   */
  public AnnotationsModule(Class<P> parentType, String groupNodeTitle, Icon groupIcon) {
    this( parentType, groupNodeTitle, groupIcon, AnnoSelectionMode.SelectAnnotionForEdit );
  }

  /**
   * Constructs a new AnnotationsModule (the pivotal version)
   * @param parentType The type of the node below the tree root this module is registered at - e.g. Document.class for DocumentTreeModel viewers.
   * @param groupNodeTitle The label of the tree node's that groups all the annotations - e.g. <tt>Annotations</tt>
   * @param groupIcon The icon of said group node.
   * @param annoSelectionMode defines how to act on annotation selection.
   */
  public AnnotationsModule(Class<P> parentType, String groupNodeTitle, Icon groupIcon, AnnoSelectionMode annoSelectionMode) {
    this.parentType = parentType;
    this.groupNodeTitle = groupNodeTitle;
    this.groupIcon = groupIcon;
    // Installs the initial match-all matcher so the composite editor is never left without its
    // single entry.
    annotationMatcherEditor.getMatcherEditors().add( new FixedMatcherEditor<Annotation>( annotationMatcher ) );
    this.annoSelectionMode = annoSelectionMode;
  }

  public void updateLabel( TreePath path, StyledDocument doc ) throws BadLocationException {
    // The group node is matched by identity with this module, so each module instance has its own
    // group node. The two checks below are independent, and text is appended after anything other
    // providers wrote.
    if( path.getLastPathComponent() == groupNodeToken ) { // group node
      doc.insertString( doc.getLength(), groupNodeTitle, null );
    }
    if( isPathOwnedByThisModule( path ) ) { // annotation leaves
      doc.insertString( doc.getLength(), annotationLabelProvider.evaluate( (Annotation) path.getLastPathComponent() ), null );
    }
  }

  public Icon getIcon( TreePath path ) {
    if( path.getLastPathComponent() == groupNodeToken ) { // group node
      return groupIcon;
    } else if( isPathOwnedByThisModule( path ) ) { // annotation leaves
      return new AnnotationIcon( (Annotation) path.getLastPathComponent() );
    } else {
      return null;
    }
  }

  public boolean hasChildren( TreePath path ) {
    final Object last = path.getLastPathComponent();
    // True for any parentType instance even when it has no annotations; the actual children come
    // from getChildren.
    return last == groupNodeToken || parentType.isAssignableFrom( last.getClass() );
  }

  public void contribute( TreeContributionContext ctx, MenuBuilder builder ) {
    if( isPathOwnedByThisModule( ctx.getTargetPath() ) && null != getPageView() ) {
      // Menu entries come from the AnnotationTool; nothing is contributed when no such tool is
      // registered.
      AnnotationTool ct = getPageView().getToolManager().getTool( AnnotationTool.class );
      if (null != ct) {
        ct.contribute( ctx, builder );
      }
    }
  }

  private boolean isPathOwnedByThisModule( TreePath path ) {
    // An annotation leaf belongs to this module when its parent is this module's group node, or a
    // parentType node directly, as in Inline mode.
    return path.getLastPathComponent() instanceof Annotation && ( path.getParentPath().getLastPathComponent() == groupNodeToken || parentType.isAssignableFrom( path.getParentPath().getLastPathComponent().getClass() ) );
  }

  public void setAnnotationLayer( DocumentLayer annotationLayer ) {
    this.annotationLayer = annotationLayer;
  }

  public DocumentLayer getAnnotationLayer() {
    return annotationLayer;
  }

  public void setAnnotationLabelFilterator( FunctionList.Function<Annotation, String> annotationLabelFilterator ) {
    this.annotationLabelProvider = annotationLabelFilterator;
  }

  public FunctionList.Function<Annotation, String> getAnnotationLabelProvider() {
    return annotationLabelProvider;
  }

  public void pathSelected( TreePath path, FlexibleTree tree, boolean navigate ) {
    // Does nothing without a page view, since the document fallback and scrolling both need it.
    if( isPathOwnedByThisModule( path ) && null != getPageView() ) {
      final Annotation selectedAnnotation = (Annotation) path.getLastPathComponent();
      final Document document = findDocumentForAnnotation( path, selectedAnnotation );
      final Page page = findPageForAnnotation( path, document, selectedAnnotation );

      // If the annotation's page can't be found, neither scrolling nor selection happens.
      if( null != page ) {
        // Scrolling only happens when navigation is requested; selection below still happens
        // without it.
        if( navigate && null != document ) {
          getPageView().setDocument( document );
          getPageView().scrollRectToVisible( page, selectedAnnotation.getBounds() );
        }

        // ScrollToAnnotation stops after scrolling; both other modes select the annotation in the
        // AnnotationTool.
        if( AnnoSelectionMode.SelectAnnotation.equals(annoSelectionMode) || AnnoSelectionMode.SelectAnnotionForEdit.equals(annoSelectionMode) ) {
          final ToolManager toolManager = getPageView().getToolManager();
          final AnnotationTool annotationTool = toolManager.getTool( AnnotationTool.class );
          if (null != annotationTool) {
            annotationTool.select( selectedAnnotation, page );
            // The tool is only activated when it isn't already active.
            if( AnnoSelectionMode.SelectAnnotionForEdit.equals(annoSelectionMode) && !toolManager.isActive( AnnotationTool.class )) {
              toolManager.activate( AnnotationTool.class );
            }
          }
        }
      }

    }
  }

  public void pathDeselected( TreePath path, FlexibleTree tree, boolean navigate ) {
    // Unlike pathSelected, this checks only for an Annotation leaf, so it also deselects
    // annotations shown by other modules.
    if( path.getLastPathComponent() instanceof Annotation && null != getPageView() ) {
      final Annotation selectedAnnotation = (Annotation) path.getLastPathComponent();
      final Document document = findDocumentForAnnotation( path, selectedAnnotation );
      final Page page = findPageForAnnotation( path, document, selectedAnnotation );

      if( null != page ) {
        final ToolManager toolManager = getPageView().getToolManager();
        final AnnotationTool annotationTool = toolManager.getTool( AnnotationTool.class );
        if (null != annotationTool) {
          annotationTool.deselect( selectedAnnotation );
        }
      }
    }
  }

  /** This method returns the document that is to be selected, when an annotation is chosen in the tree. Subclasses may
   *  choose to override this method - the default behaviour is to try and find the <tt>Document</tt> within
   *  the tree path. If no <tt>Document</tt> is there (this will be the case for modules registered at
   *  non-<tt>Document</tt>-elements, for example), we use the pageView's current document.
   */
  protected Document findDocumentForAnnotation( TreePath path, Annotation selectedAnnotation ) {
    // Takes the Document nearest to the leaf when the path holds more than one.
    Document doc = FlexTreeUtils.locateLast( path, Document.class );

    if( null == doc ) { // no document within the path
      // Relies on a non-null page view; both callers check for it first.
      doc = getPageView().getDocument();
    }

    return doc;
  }

  /** This method returns the page that is to be selected, when an annotation is chosen in the tree. Subclasses may
   *  choose to override this method - the default behaviour is to try and find the <tt>Page</tt> within
   *  the tree path. If no <tt>Page</tt> is there (this will be the case for modules registered at
   *  non-<tt>Page</tt>-elements, for example), we analyze the given document for a page with an appropriate annotation
   *  segment.
   */
  protected Page findPageForAnnotation( TreePath path, Document document, Annotation selectedAnnotation ) {
    Page page = FlexTreeUtils.locateLast( path, Page.class );

    if( null == page && null != document ) {
      final EventList<Page> pages = document.getPages();
      final ReadWriteLock rwLock = pages.getReadWriteLock();
      // The read lock keeps the page list from changing while it is iterated; it is released in
      // finally even if a page lookup throws.
      rwLock.readLock().lock();
      try {
        // The first page whose segment in annotationLayer holds the annotation wins; page stays
        // null if none does.
        for( Page candidate: pages ) {
          final PageSegment segment = candidate.getPageSegment( annotationLayer );
          if( null != segment && segment instanceof AnnotationPageSegment ) {
            final AnnotationPageSegment annoSegment = (AnnotationPageSegment) segment;
            if( annoSegment.getAnnotations().contains( selectedAnnotation ) ) {
              page = candidate;
              break;
            }
          }
        }
      } finally {
        rwLock.readLock().unlock();
      }
    }

    return page;
  }

  public void setPageView( PageView pageView ) {
    this.pageView = pageView;
  }

  public PageView getPageView() {
    return pageView;
  }

  public void setPresentationMode( PresentationMode presentationMode ) {
    this.presentationMode = presentationMode;
  }

  public PresentationMode getPresentationMode() {
    return presentationMode;
  }

  public Matcher<Annotation> getAnnotationMatcher() {
    return annotationMatcher;
  }

  public void setAnnotationMatcher( Matcher<Annotation> m ) {
    this.annotationMatcher = m;
    final EventList<MatcherEditor<Annotation>> matcherEditors = annotationMatcherEditor.getMatcherEditors();
    // Replaces rather than adds, so only the newest matcher applies.
    matcherEditors.clear();
    matcherEditors.add( new FixedMatcherEditor<Annotation>( m ) );
  }

  protected FilterList<Annotation> createMatcherFilteredList( EventList<Annotation> fullList ) {
    // The filtered list follows annotationMatcherEditor, so later calls to setAnnotationMatcher
    // refilter it.
    return new FilterList<Annotation>( fullList, annotationMatcherEditor );
  }

  /** This method returns a grouping node list for the given parent node and source list. Whenever the
   *  source list is empty, the grouping node list will automatically be empty, too, in order to remove that node
   *  from the tree model as quickly as possible.
   */
  protected EventList<Object> getGroupingNodeList( Object parentNode, final Object groupNode, EventList<Annotation> source ) {
    // Only the first call per parent builds the list; later calls return the cached one and ignore
    // source and groupNode. Parents are held weakly, so an entry disappears once its parent node
    // is no longer referenced.
    EventList<Object> groupList = groupNodeListByParent.get( parentNode );

    if( null == groupList ) {
      groupList = GlazedLists.eventListOf();

      // The list holds either nothing or just groupNode, depending on whether source is empty.
      if( ! source.isEmpty() ) {
        groupList.add( groupNode );
      }
      groupNodeListByParent.put( parentNode, groupList );

      final EventList<Object> finalGroupList = groupList;
      // The listener is attached once per parent, when the list is first built, and toggles the
      // single group entry as source becomes empty or non-empty.
      source.addListEventListener( new ListEventListener<Annotation>() {
        public void listChanged( ListEvent<Annotation> listChanges ) {
          // Changes to the group list are made under its write lock, since they are triggered from
          // source's change events.
          final Lock wLock = finalGroupList.getReadWriteLock().writeLock();
          wLock.lock();
          try {
            // Only acts on a transition, so repeated events with an unchanged emptiness state
            // leave the list untouched.
            if( listChanges.getSourceList().isEmpty() && ! finalGroupList.isEmpty() ) {
              finalGroupList.clear();
            } else if( ! listChanges.getSourceList().isEmpty() && finalGroupList.isEmpty() ) {
              finalGroupList.add( groupNode );
            }
          } finally {
            wLock.unlock();
          }
        }
      } );
    }

    return groupList;
  }
}
