package com.belsatro.jadice.swing.infotree;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationPageSegment;
import com.belsatro.jadice.annotation.AnnotationPageSegmentEvent;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.DocumentListener;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegmentEvent;
import com.belsatro.util.base.Disposable;
import ca.odell.glazedlists.CompositeList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.event.ListEvent;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.flextree.FlexTreeUtils;

import java.beans.PropertyChangeEvent;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import ca.odell.glazedlists.util.concurrent.Lock;
import ca.odell.glazedlists.util.concurrent.ReadWriteLock;

import javax.swing.tree.TreePath;

/**
 * Shows all annotations of the whole document.
 */
public class DocumentAnnotationsModule extends AnnotationsModule<Document> {
  /**
   * Cache of this module instance. Each list is built with this module's annotation layer, and
   * documents are held weakly. A list does not hold its document and holds its pages weakly, so
   * the entry goes with the document.
   */
  private Map<Document, DocumentAnnotationList> annotationsByDocument = new WeakHashMap<Document, DocumentAnnotationList>();

  /**
   * Compound GlazingList that contains all annotations of the document managed
   * in separated lists for each page.
   */
  private class DocumentAnnotationList extends CompositeList<Annotation> {
    private final Map<Page, EventList<Annotation>> componentListsByPage = new WeakHashMap<Page, EventList<Annotation>>();
    private final List<DocumentAnnotationListSynchronizer> synchronizers = new CopyOnWriteArrayList<DocumentAnnotationListSynchronizer>();

    public DocumentAnnotationList(Document doc) {
      super();

      final EventList<Page> docPages = doc.getPages();
      final ReadWriteLock rwLock = docPages.getReadWriteLock();
      rwLock.readLock().lock();
      try {
        // One member list is added per page, in page order, so a member list's index in the
        // composite equals its page's index; listChanged relies on this.
        for( Page p: docPages ) {
          final EventList<Annotation> memberList = createMemberList();
          addMemberList( memberList );
          componentListsByPage.put( p, memberList );

          final AnnotationPageSegment segment = (AnnotationPageSegment) p.getPageSegment( getAnnotationLayer() );
          if( null != segment ) // the page may have no annotation segment
          {
            memberList.addAll( segment.getAnnotations() );
          }
        }
      } finally {
        rwLock.readLock().unlock();
      }
    }

    /**
     * Each tree callback gets its own synchronizer, which registers itself as a listener on the
     * document and holds it until disposed.
     */
    DocumentAnnotationListSynchronizer createSynchronizer( Document doc, TreeCallback treeCallback ) {
      return new DocumentAnnotationListSynchronizer( doc, treeCallback );
    }

    private final class DocumentAnnotationListSynchronizer implements Disposable, DocumentListener {
      private final Document doc;
      private final TreeCallback listener;

      private DocumentAnnotationListSynchronizer(Document doc, TreeCallback listener) {
        this.doc = doc;
        this.listener = listener;
        synchronizers.add( this );
        doc.addDocumentListener( this );
      }

      public void dispose() {
        doc.removeDocumentListener( this );
        synchronizers.remove( this );
        // Drops the cached list once no synchronizer uses it, so the next request for this document builds a fresh one.
        if( synchronizers.isEmpty() ) {
          annotationsByDocument.remove( doc );
        }
      }

      public void propertyChange( PropertyChangeEvent evt ) {
        // property changes are ignored
      }

      public void pageSegmentModified( PageSegmentEvent evt ) {
        // Only this module's annotation layer is handled here; added and removed segments below
        // are checked against the same layer.
        if( evt.getLayer() == getAnnotationLayer() && evt instanceof AnnotationPageSegmentEvent ) {
          final AnnotationPageSegmentEvent modEvt = (AnnotationPageSegmentEvent) evt;
          final AnnotationPageSegment segment = (AnnotationPageSegment) modEvt.getPageSegment();

          final Page page = evt.getPage();
          final EventList<Annotation> componentList = componentListsByPage.get( page );
          // Events for pages without a member list are logged and ignored.
          if (null == componentList) {
            LOG.info( "Missing component list for " + page );
            return;
          }
          switch( modEvt.getEventType() ) {
          // Added and deleted annotations are synchronized fine-grained; the insertion index is taken from the
          // page segment's list.
            case STATE_ADDED:
            {
              final Lock wLock = componentList.getReadWriteLock().writeLock();
              wLock.lock();
              try {
                // The index assumes the member list mirrors the segment's order. The contains
                // check avoids a duplicate when a full resync already picked up the annotation.
                final int idx = segment.getAnnotations().indexOf( modEvt.getAnnotation() );
                if( ! componentList.contains( modEvt.getAnnotation() ) ) {
                  componentList.add( idx, modEvt.getAnnotation() );
                }
              } finally {
                wLock.unlock();
              }
              break;
            }
            case STATE_DELETED:
            {
              final Lock wLock = componentList.getReadWriteLock().writeLock();
              wLock.lock();
              try {
                // Removes the first occurrence; does nothing if the annotation is absent.
                componentList.remove( modEvt.getAnnotation() );
              } finally {
                wLock.unlock();
              }
              break;
            }
        // Fallback for any other event type: request a refresh of the annotation's subtree.
            default:
              // Other changes, such as modifications, leave the lists alone and only ask the tree
              // to redraw that annotation.
              listener.subtreeRefreshRequired( Collections.singletonList( modEvt.getAnnotation() ) );
          }
        }
      }

      public void pageSegmentRemoved( PageSegmentEvent evt ) {
        if( evt.getLayer() == getAnnotationLayer() ) {
          fullySynchronizeAnnotations( evt );
        }
      }

      public void pageSegmentAdded( PageSegmentEvent evt ) {
        if( evt.getLayer() == getAnnotationLayer() ) {
          fullySynchronizeAnnotations( evt );
        }
      }

      private void fullySynchronizeAnnotations( PageSegmentEvent evt ) {
        final Page page = evt.getPage();
        final EventList<Annotation> list = componentListsByPage.get( page );
        if( null == list ) // no component list for this page
        {
          LOG.info( "Missing component list for " + page );
          return;
        }
        final Lock wLock = list.getReadWriteLock().writeLock();
        wLock.lock();
        try {
          // Clears and refills under one write lock, so readers never see a half-built list.
          list.clear();
          final AnnotationPageSegment segment = (AnnotationPageSegment) page.getPageSegment( getAnnotationLayer() );
          if( null != segment ) // the page may have no annotation segment
          {
            list.addAll( segment.getAnnotations() );
          }
        } finally {
          wLock.unlock();
        }
      }

      // Keeps the member lists in line with the document's pages.
      public void listChanged( ListEvent<Page> listChanges ) {
        // Only the first registered synchronizer applies page changes to the shared list.
        if( synchronizers.indexOf( this ) != 0 ) {
          return;
        }
        while( listChanges.hasNext() ) {
          listChanges.next();

          final int changeIdx = listChanges.getIndex();
          switch( listChanges.getType() ) {
            case ListEvent.DELETE: {
              // source is the composite's list of member lists; by the index correspondence above,
              // it removes the deleted page's list.
              source.remove( changeIdx );
              break;
            }

            case ListEvent.UPDATE: {
              // Falls through into INSERT on purpose: the old member list is replaced by a fresh
              // one built from the page's current segment.
              source.remove( changeIdx );
            }
            case ListEvent.INSERT: {
              final EventList<Annotation> memberList = createMemberList();

              final EventList<Page> pageList = listChanges.getSourceList();
              // The page is read from the list after the change, at the same index.
              final Page associatedPage = pageList.get( changeIdx );
              final AnnotationPageSegment segment = (AnnotationPageSegment) associatedPage.getPageSegment( getAnnotationLayer() );
              if( null != segment ) {
                memberList.addAll( segment.getAnnotations() );
              } // the page may have no annotation segment
              source.add( changeIdx, memberList );
              // Points the page at its new member list so later segment events update the list the
              // tree shows.
              componentListsByPage.put( associatedPage, memberList );
            }
          }
        }
      }
    }
  };

  /**
   * Logger shared by all instances.
   */
  private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger( DocumentAnnotationsModule.class );

  /**
   * Creates a new <code>DocumentAnnotationsModule</code> that displays the default title <code>&quot;Alle Annotationen&quot;</code>
   * for the annotation group node.
   */
  public DocumentAnnotationsModule() {
    this( "Alle Annotationen" );
  }

  /**
   * Creates a new <code>DocumentAnnotationsModule</code> that displays the parameter <code>groupNodeTitle</code> for
   * the annotation group node.
   * 
   * @param groupNodeTitle
   *          the title of the annotation group node.
   */
  public DocumentAnnotationsModule( String groupNodeTitle ) {
    super( Document.class, groupNodeTitle, IconManager.getInstance( PageSegmentModule.class, "/com/belsatro/jadice/swing/resources/jadice-viewer16" ).getIcon( "INFO_ANNO_PAGESEGMENT" ) );
  }

  public EventList<? extends Object> getChildren( final TreePath parentPath ) {
    EventList<? extends Object> content = null;

    Object parent = parentPath.getLastPathComponent();
    // For the group node, the annotations come from the nearest Document in the path.
    if( parent == groupNodeToken ) // return children of group node
    {
      content = createMatcherFilteredList( getAnnotationListForDocument( FlexTreeUtils.locateLast( parentPath, Document.class ) ) );
    } else if( parent instanceof Document ) { // return children of module parent
      switch( getPresentationMode() ) {
        case Inline:
          content = createMatcherFilteredList( getAnnotationListForDocument( (Document) parent ) );
          break;
        case NodeAlwaysPresent:
          // A new single-element list on every call; the group node shows even when there are no
          // annotations.
          content = GlazedLists.eventListOf( groupNodeToken );
          break;
        case NodeWhenNeeded:
          content = getGroupingNodeList( parent, groupNodeToken, getAnnotationListForDocument( (Document) parent ) );
          break;
      }
    }

    // Null for any parent that is neither this module's group node nor a Document.
    return content;
  }

  private DocumentAnnotationList getAnnotationListForDocument( Document doc ) {
    DocumentAnnotationList annotationList = annotationsByDocument.get( doc );
    if( null == annotationList ) {
      annotationList = new DocumentAnnotationList( doc );
      annotationsByDocument.put( doc, annotationList );
    }
    return annotationList;
  }

  public Disposable registerTreeCallback( TreePath parentPath, TreeCallback treeCallback ) {
    // Only Document nodes get a synchronizer; null is returned for all other parents.
    if( parentPath.getLastPathComponent() instanceof Document ) {
      final Document doc = FlexTreeUtils.locateLast( parentPath, Document.class );
      return getAnnotationListForDocument( doc ).createSynchronizer( doc, treeCallback );
    } else {
      return null;
    }
  }
}
