/*
 * Adds up to three category nodes under each Page node (NOPs, TLEs and referenced resources), each
 * one only when it is not empty. It also supplies their icon and label, and a page detail view
 * that lists resources that were not found. Fields are collected for each ModcaPageSegment: first
 * from the page's loaded structure, then from preambles, then by walking up the parent containers
 * recorded in the segment's ModcaIndex and reading each container's begin envelope from the source
 * stream. Each wrapped field carries a path of labels saying where it was found.
 */
package com.belsatro.jadice.afptrees;

import com.belsatro.jadice.afptrees.PageMetaDataCategory.PageMetaDataCategories;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.io.SubfileSeekableInputStream;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.format.modca.internal.ModcaPageSegment;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.model.ModcaTypes;
import com.belsatro.jadice.format.modca.internal.model.NoOperation;
import com.belsatro.jadice.format.modca.internal.model.TagLogicalElement;
import com.belsatro.jadice.format.modca.internal.resource.ReferencedResource;
import com.belsatro.jadice.format.modca.internal.sparse.ContainerInfo;
import com.belsatro.jadice.format.modca.internal.sparse.ElementInfo;
import com.belsatro.jadice.format.modca.internal.sparse.ModcaIndex;
import com.belsatro.jadice.format.modca.internal.sparse.PageInfo;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;
import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.flextree.DetailViewProvider;
import com.belsatro.util.swing.flextree.TreeContentProvider;
import com.belsatro.util.swing.flextree.TreeIconProvider;
import com.belsatro.util.swing.flextree.TreeLabelProvider;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;

/**
 * This module adds page meta information and meta data for the current page to
 * the info tree.
 */
public class PageMetaDataModule implements TreeContentProvider, TreeIconProvider, TreeLabelProvider, DetailViewProvider<JComponent> {
	/**
	 * One icon shared by every category node.
	 */
	private static final Icon   ICON = IconManager.getInstance(
			PageMetaDataModule.class,"/com/belsatro/jadice/swing/resources/jadice-viewer16" ).getIcon( "INFO_PAGE" );
	private static final Logger logger = LoggerFactory.getLogger( PageMetaDataModule.class );

	/**
	 * A category node returns its stored list. A Page builds fresh categories on every call. Any
	 * other node gets null.
	 */
	@Override
	public EventList<? extends Object> getChildren( TreePath treePath ) {
		if ( treePath.getLastPathComponent() instanceof PageMetaDataCategory<?>) {
			return ( (PageMetaDataCategory<?>) treePath.getLastPathComponent() ).getChildren();
		}
		else if ( treePath.getLastPathComponent() instanceof Page ) {
			final Page page = (Page) treePath.getLastPathComponent();
			EventList<PageMetaDataCategory<?>> children =
					new BasicEventList<PageMetaDataCategory<?>>( 3 );
			PageMetaDataCategory<StructuredFieldWrapper<NoOperation>> nopCategory = new PageMetaDataCategory<StructuredFieldWrapper<NoOperation>>(
					PageMetaDataCategories.NOP, getLabel( "afpTrees.NOPs" ) );
			// Items are collected straight into the category's own list, and the category is added
			// only when that list is not empty; the order is NOP, TLE, resources.
			collectNOPs( page, nopCategory.getChildren() );
			if(!nopCategory.getChildren().isEmpty())
				children.add( nopCategory );
			PageMetaDataCategory<StructuredFieldWrapper<TagLogicalElement>> tleCategory = new PageMetaDataCategory<>(
					PageMetaDataCategories.TLE, getLabel( "afpTrees.TLEs" ) );
			collectTLEs( page, tleCategory.getChildren() );
			if(!tleCategory.getChildren().isEmpty())
				children.add( tleCategory );
			PageMetaDataCategory<TreeResourceElement> resourcesCategory = new PageMetaDataCategory<>(
					PageMetaDataCategories.RESOURCES, getLabel( "afpTrees.resources" ) );
			collectResources( page, resourcesCategory.getChildren() );
			if(!resourcesCategory.getChildren().isEmpty())
				children.add( resourcesCategory );
			return children;
		}
		else return null;
	}
	/**
	 * Each resource is paired with the segment's combined ResourceLoader.
	 */
	private void collectResources( Page page, List<TreeResourceElement> resourceList ) {
		for ( PageSegment pageSegement : page.getPageSegments() ) {
			if ( pageSegement instanceof ModcaPageSegment ) {
				ModcaPageSegment mcdfPageSegment = (ModcaPageSegment) pageSegement;
				// Called before the referenced resources are read so that they are filled in.
				mcdfPageSegment.createRendering(); /* initialize resources */
				ResourceLoader RL = mcdfPageSegment.getAllResourceLoaders();
				for ( ReferencedResource R : mcdfPageSegment.getReferencedResources().getResources() ) {
					resourceList.add( new TreeResourceElement( R, RL ) );
				}
			}
		}
	}
	/**
	 * Gathers NOPs from four places: the page subtree (path Page), the page preamble, and for each
	 * ancestor container its preamble and its begin envelope. The container path grows at each
	 * step; for a page two levels deep, the first container yields [Page, A] and the next [Page,
	 * A, B], where A and B are the ModcaTypes names of the container codes.
	 */
	private void collectNOPs( final Page page, List<? super StructuredFieldWrapper<NoOperation>> nopList ) {
		for ( PageSegment pageSegment : page.getPageSegments() ) {
			if ( pageSegment instanceof ModcaPageSegment ) {
				final ModcaPageSegment modcaPageSegment = (ModcaPageSegment) pageSegment;
				final ModcaStruct bpgStruct = modcaPageSegment.getNodeSpecifierBPG().loadStructure();
				final List<NoOperation> mainNops = findByTypeInSubtree( bpgStruct, NoOperation.class );
				nopList.addAll( StructuredFieldWrapper.wrapAll( mainNops, getLabel( "afpTrees.path.Page" ) ) );
				final PageInfo pageInfo = (PageInfo) modcaPageSegment
						.getProperties().get( PageInfo.class.getName() );
				if ( null != pageInfo ) {
					// The page preamble is searched only when its size is positive.
					if ( pageInfo.getPreambleZone() > 0 ) {
						final List<NoOperation> preambleNops = findNOPsInPreamble( modcaPageSegment, pageInfo );
						nopList.addAll( StructuredFieldWrapper.wrapAll( preambleNops, getLabel( "afpTrees.path.PagePreamble" ) ) );
					}
					ElementInfo ei = pageInfo;
					ContainerInfo ci;
					List<String> path = new ArrayList<>();
					path.add( getLabel( "afpTrees.path.Page" ) );
					// The page info and the index both come from the segment's properties, keyed
					// by class name. Without an index, only the page and its preamble are
					// searched.
					ModcaIndex idx = ( (ModcaIndex) modcaPageSegment
							.getProperties().get( ModcaIndex.class.getName() ) );
					if(null!=idx)
						while ( null != ei && 0 < ei.getParentContainerID() ) {
							ci = idx.getContainerInfo( ei.getParentContainerID() );
							if ( null != ci ) {
								path.add( ModcaTypes.byCode( ci.getCode() ).name() );
								// findNOPsInPreamble handles its own IOException, so only the
								// envelope read below needs the try block.
								List<NoOperation> endDocNops = findNOPsInPreamble( modcaPageSegment, ci );
								nopList.addAll( StructuredFieldWrapper.wrapAll( endDocNops, path.toArray( new String[path.size()] ) ) );
								try {
									endDocNops = findByTypeInEnvelope( modcaPageSegment, NoOperation.class, ci );
									nopList.addAll( StructuredFieldWrapper.wrapAll( endDocNops, path.toArray( new String[path.size()] ) ) );
								} catch ( IOException e ) {
									logger.error( "Error creating tle for "+page, e );
								}
								ei = ci;
							} else
								ei = null;
						}
				}
			}
		}
	}
	/**
	 * Same upward container walk as collectNOPs, but TLEs are taken only from the page subtree and
	 * from container begin envelopes, never from preambles.
	 */
	private void collectTLEs( Page page, List<? super StructuredFieldWrapper<TagLogicalElement>> tleList ) {
		for ( PageSegment pageSegment : page.getPageSegments() ) {
			if ( pageSegment instanceof ModcaPageSegment ) {
				ModcaPageSegment modcaPageSegment = (ModcaPageSegment) pageSegment;
				ModcaStruct bpgStruct = modcaPageSegment.getNodeSpecifierBPG().loadStructure();
				List<TagLogicalElement> mainTLEs = findByTypeInSubtree( bpgStruct, TagLogicalElement.class );
				tleList.addAll( StructuredFieldWrapper.wrapAll( mainTLEs, getLabel( "afpTrees.path.Page" ) ));
				final PageInfo pageInfo = (PageInfo) modcaPageSegment
						.getProperties().get( PageInfo.class.getName() );
				if ( null != pageInfo ) {
					ElementInfo ei = pageInfo;
					ContainerInfo ci;
					List<String> path = new ArrayList<>();
					path.add( getLabel( "afpTrees.path.Page" ) );
					ModcaIndex idx = ( (ModcaIndex) modcaPageSegment
							.getProperties().get( ModcaIndex.class.getName() ) );
					if(null!=idx)
						while ( null != ei && 0 < ei.getParentContainerID() ) {
							ci = idx.getContainerInfo( ei.getParentContainerID() );
							if ( null != ci ) {
								path.add( ModcaTypes.byCode( ci.getCode() ).name() );
								try {
									List<TagLogicalElement> tles = findByTypeInEnvelope( modcaPageSegment, TagLogicalElement.class, ci );
									tleList.addAll( StructuredFieldWrapper.wrapAll( tles, path.toArray( new String[path.size()] )) );
								} catch ( IOException e ) {
									logger.error( "Error creating tle for "+page, e );
								}
								ei = ci;
							} else
								ei = null;
						}
				}
			}
		}
	}
	/**
	 * Reads from the element's start offset with an unbounded length. If the first structure is
	 * not a begin code the result is empty. Otherwise structures are read until the next begin
	 * code, and every one that matches the class is collected, including the begin-code structure
	 * that ends the loop.
	 */
	private <T extends ModcaStruct> List<T> findByTypeInEnvelope( ModcaPageSegment ps
			,Class<T> structClass, ElementInfo ei ) throws IOException {
		ArrayList<T> results = new ArrayList<T>();
		SubfileSeekableInputStream is = new SubfileSeekableInputStream( ps.getSource().getStream(), ei.getStartOffset(), Long.MAX_VALUE );
		ModcaStruct s = ModcaStruct.loadStruct( null, is );
		if ( !s.isBeginCode() )
			return results;
		// collect matching fields until the next begin field
		do
		{
			s = ModcaStruct.loadStruct( null, is );
			if( structClass.isAssignableFrom( s.getClass() ) )
				results.add( structClass.cast( s ) );
		}while ( !s.isBeginCode() );
		return results;				
	}
	/**
	 * The preamble is the preambleZone bytes that end at the start offset. For example, a start
	 * offset of 1000 with a zone of 200 is read from 800 up to 1000. A zone of 0 gives an empty
	 * range, so the loop does not run.
	 */
	private List<NoOperation> findNOPsInPreamble( ModcaPageSegment ps, ElementInfo ei ) {
		ArrayList<NoOperation> results = new ArrayList<NoOperation>();
		if ( ei.getPreambleZone() < 0 )
			return results;
		long preambleEnd = ei.getStartOffset();
		long preambleStart = preambleEnd - ei.getPreambleZone();
		try {
			SeekableInputStream is = ps.getSource().getStream();
			is.seek( preambleStart );
			while ( is.getStreamPosition() < preambleEnd ) {
				ModcaStruct struct = ModcaStruct.loadStruct( null, is );
				if ( struct instanceof NoOperation )
					results.add( (NoOperation) struct );
				else
					struct.skipSubtree( is );
			}
		} catch ( IOException e ) {
			logger.warn( "Can't load preamble NOPs", e );
		}
		return results;
	}
	/**
	 * Depth-first search in child order. A matching child is not searched further; a non-matching
	 * begin-code child is searched recursively.
	 */
	private <T extends ModcaStruct> List<T> findByTypeInSubtree( final ModcaStruct rootStruct, Class<T> structClass ) {
		final ArrayList<T> results = new ArrayList<T>();
		for ( ModcaStruct child : rootStruct.getChildren() ) {
			if ( structClass.isAssignableFrom( child.getClass() ) )
				results.add( structClass.cast( child ) );
			else if ( child.isBeginCode() )
				results.addAll( findByTypeInSubtree( child, structClass ) );
		}
		return results;
	}

	@Override
	public boolean hasChildren( TreePath treePath ) {
		// True for every Page and every category, even when getChildren later yields an empty
		// list.
		return treePath.getLastPathComponent() instanceof Page
				|| treePath.getLastPathComponent() instanceof PageMetaDataCategory<?>;
	}

	@Override
	public Icon getIcon( TreePath treePath ) {
		if ( treePath.getLastPathComponent() instanceof PageMetaDataCategory<?> )
			return ICON;

		else
			return null;
	}

	@Override
	public void updateLabel( TreePath treePath, StyledDocument doc )
			throws BadLocationException {
		if ( treePath.getLastPathComponent() instanceof PageMetaDataCategory<?> )
			doc.insertString( doc.getLength(), ( (PageMetaDataCategory<?>) treePath
					.getLastPathComponent() ).getLabel(), null );
	}
	/**
	 * Detail view for a Page that lists the names of referenced resources whose lookup did not
	 * find them.
	 */
	private static class PageInformation extends JPanel {
		private static final long serialVersionUID = 1L;
		private final JPanel pageInformation;
		private static final Logger log = LoggerFactory.getLogger( PageInformation.class );
		public PageInformation() {
			super();
			setLayout(new BorderLayout());
			pageInformation = new JPanel();
			pageInformation.setLayout( new BoxLayout( pageInformation, BoxLayout.Y_AXIS ) );
			add(pageInformation);
		}
		/**
		 * Clears and rebuilds the labels on every call so a reused view does not pile them up. If
		 * every resource was found the panel stays empty; duplicate names are all listed.
		 */
		void setValue(Page page) {
			final List<String> missedResources = new ArrayList<>();
			for ( PageSegment segment : page.getPageSegments() ) {
				if ( segment instanceof ModcaPageSegment )
					for (ReferencedResource R : ( (ModcaPageSegment) segment ).getReferencedResources().getResources() )
						if(!R.isFound()) missedResources.add( R.getRequest().getResourceName() );
			}
			pageInformation.removeAll();
			if (!missedResources.isEmpty()) {
				pageInformation.add( new JLabel(getLabel( "afpTrees.messages.resourcesNotFound" )) );
				for (String r : missedResources) {
					pageInformation.add( new JLabel(r) );
				}
			}
		}
	}

	@Override
	public JComponent createDetailView( TreePath treePath ) {
		// Builds a new PageInformation for a Page node, and returns null for any other node.
		if ( treePath.getLastPathComponent() instanceof Page ) {
			PageInformation view = new PageInformation();
			view.setValue( (Page) treePath.getLastPathComponent() );
			return view;
		} else {
			return null;
		}
	}

	@Override
	public boolean tryUpdateDetailView( JComponent preexistingDetailView, TreePath treePath ) {
		// Reuses the view only when it is a PageInformation and the node is a Page.
		if ( treePath.getLastPathComponent() instanceof Page && 
				preexistingDetailView instanceof PageInformation ) {
			( (PageInformation) preexistingDetailView ).setValue( (Page) treePath.getLastPathComponent() );
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Looks up the key in this class's I18N bundle and passes params on to the bundle's getString.
	 */
	private static String getLabel( String key, Object... params ) {
		return I18N.getBundle( PageMetaDataModule.class ).getString( key, params );
	}

}
