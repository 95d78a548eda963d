/*
 * Supplies the tree icon, label and detail view for nodes that are a StructuredFieldWrapper around
 * a NoOperation field. Each provider method repeats the same test on the last path component and
 * returns null or false for any other node. The nested NopDetailView shows the field's undefined
 * data twice: decoded as text, and as a hex dump. setValue selects the code page that matches the
 * field, and the combo box listener decodes the stored field again whenever the user picks another
 * code page.
 */
package com.belsatro.jadice.afptrees;

import at.HexLib.library.HexLib;

import com.belsatro.jadice.document.internal.codec.modca.CpConvert;
import com.belsatro.jadice.document.internal.codec.modca.CpConvert.CpNode;
import com.belsatro.jadice.format.modca.internal.model.NoOperation;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.flextree.DetailViewProvider;
import com.belsatro.util.swing.flextree.TreeIconProvider;
import com.belsatro.util.swing.flextree.TreeLabelProvider;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;

public class NopFieldModule implements TreeIconProvider, TreeLabelProvider, DetailViewProvider<JComponent> {
	/**
	 * Panel with a details header that holds the code page selector, above two tabs: "Text" and
	 * "Hex-Dump".
	 */
	private static class NopDetailView extends JPanel {
		/**
		 * Last field passed to setValue; it stays null until then, so the selector's listener does
		 * nothing before the first setValue.
		 */
		private StructuredFieldWrapper<NoOperation> currentNop;
		private HexLib                              hexView;
		private JTextArea                           textView;
		private JComboBox<CpNode>                   codePageSelector;
		private StructuredFieldDetailsPanel         detailsPanel;
		private static final Logger                 log = LoggerFactory.getLogger( NopDetailView.class );
		private static final long                   serialVersionUID = 1L;

		public NopDetailView() {
			setLayout( new BorderLayout() );
			// getCodePageSelector creates the combo box on first use, so the selector exists from
			// construction on.
			detailsPanel = new StructuredFieldDetailsPanel( new LabelValuePair( "Decode text by Codepage:", getCodePageSelector() ) );
			add( detailsPanel, BorderLayout.PAGE_START );
			JTabbedPane tabs = new JTabbedPane();
			add( tabs );
			tabs.addTab( "Text", new JScrollPane(createTextViewer()) );
			tabs.addTab( "Hex-Dump", new JScrollPane(createHexViewer()) );
		}

		private JPanel createHexViewer() {
			// Starts with a zero-length byte array; the real bytes are set in setValue.
			hexView = new HexLib(new byte[0]);
			return hexView;
		}

		private JComponent createTextViewer() {
			textView = new JTextArea( "" );
			textView.setEditable( false );
			textView.setLineWrap( true );
			// Zero columns leaves the preferred width to the layout rather than a fixed column
			// count, while ten rows sets the preferred height.
			textView.setColumns( 0 );
			textView.setRows( 10 );
			return textView;
		}

		/**
		 * Lazily creates the selector once and then returns the same instance. Code pages are
		 * listed in the natural order of CpNode, which Arrays.sort requires to be Comparable.
		 */
		private JComboBox<CpNode> getCodePageSelector() {
			if (codePageSelector == null) {
				codePageSelector = new JComboBox<CpNode>();
				CpNode[] codePages = CpConvert.getSupportedCodePages();
				Arrays.sort( codePages );
				for ( CpNode node: codePages ) codePageSelector.addItem( node );
				codePageSelector.addActionListener( new ActionListener() {
					@Override
					public void actionPerformed( ActionEvent e ) {
						if ( null != currentNop ) {
							// The selected node's cpClass is the converter, and the text view and
							// the hex view both use it.
							CpConvert converter = ( (CpNode) codePageSelector.getSelectedItem() ).cpClass;
							try {
								String textData = converter.toString(currentNop.getField().getUndfData());
								textView.setText( textData );
							} catch ( UnsupportedEncodingException e1 ) {
								textView.setText( "Unknown Codepage selected" );
								log.error( "Unknown Codepage selected", e1 );
							}
							hexView.setCodePageConverter( converter );
							hexView.repaint();
							textView.repaint();
						}
					}
				} );
			}
			return codePageSelector;
		}
		/**
		 * Fills every part of the view for one field; it is used both for a new view and for
		 * reusing an existing one.
		 */
		void setValue( StructuredFieldWrapper<NoOperation> nop ) {
			// The header title is the field's simple class name followed by its type id in
			// parentheses.
			detailsPanel.setValues( nop, nop.getField().getClass().getSimpleName() + " (" + nop.getField().getType().getId() + ")" );
			ComboBoxModel<CpNode> m = getCodePageSelector().getModel();
			// The loop does not stop at a match, so if several nodes share the code page value the
			// last one is selected. If none matches, the previous selection stays.
			for ( int i = 0; i < m.getSize(); ++i ) {
				if ( m.getElementAt( i ).cpValue == nop.getField().getCodePage() ) {
					m.setSelectedItem( m.getElementAt( i ) );
				}
			}
			try {
				// The text is decoded with the converter for the field's own code page, not the
				// one taken from the combo box.
				textView.setText( CpConvert.getConv( nop.getField().getCodePage() ).toString( nop.getField().getUndfData() ) );
			} catch ( UnsupportedEncodingException e ) {
				textView.setText( e.getMessage() );
			}
			hexView.setByteContent( nop.getField().getUndfData() );
			hexView.setCodePageConverter( CpConvert.getConv( nop.getField().getCodePage() ) );
			// Assigned last, so a listener run during the selection above still refers to the
			// previously shown field; the text set here then replaces its output.
			currentNop = nop;
		}
	}
	/**
	 * Loads the same INFO_PAGE icon that PageMetaDataModule uses.
	 */
	private static final Icon ICON = IconManager.getInstance(
			PageMetaDataModule.class,"/com/belsatro/jadice/swing/resources/jadice-viewer16" ).getIcon( "INFO_PAGE" );

	/**
	 * Appends the field's name at the end of the document, or "NOP" when the name is null.
	 */
	@Override
	public void updateLabel( TreePath treePath, StyledDocument doc ) throws BadLocationException {
		if ( treePath.getLastPathComponent() instanceof StructuredFieldWrapper<?> && 
				( (StructuredFieldWrapper<?>) treePath.getLastPathComponent() ).getField() instanceof NoOperation ) {
			@SuppressWarnings( "unchecked" )
			StructuredFieldWrapper<NoOperation> nop = (StructuredFieldWrapper<NoOperation>) treePath.getLastPathComponent();
			doc.insertString( doc.getLength(), nop.getField().getName() != null ? nop.getField().getName() : "NOP", null );
		}
	}
	/**
	 * Returns null for every node that is not a wrapped NoOperation.
	 */
	@Override
	public Icon getIcon( TreePath treePath ) {
		if ( treePath.getLastPathComponent() instanceof StructuredFieldWrapper<?> && 
				( (StructuredFieldWrapper<?>) treePath.getLastPathComponent() ).getField() instanceof NoOperation ) {
			return ICON;
		} else {
			return null;
		}
	}

	/**
	 * Builds a new view on every call; tryUpdateDetailView is the path that reuses an existing
	 * view.
	 */
	@Override
	public JComponent createDetailView( TreePath treePath ) {
		if ( treePath.getLastPathComponent() instanceof StructuredFieldWrapper<?> && 
				( (StructuredFieldWrapper<?>) treePath.getLastPathComponent() ).getField() instanceof NoOperation ) {
			NopDetailView view = new NopDetailView();
			view.setValue( (StructuredFieldWrapper<NoOperation>) treePath.getLastPathComponent() );
			return view;
		} else {
			return null;
		}
	}

	/**
	 * Reuses the given view only when it is a NopDetailView and the node is a wrapped NoOperation;
	 * otherwise it returns false without changing the view.
	 */
	@Override
	public boolean tryUpdateDetailView( JComponent preexistingDetailView, TreePath treePath ) {
		if ( treePath.getLastPathComponent() instanceof StructuredFieldWrapper<?> && 
				( (StructuredFieldWrapper<?>) treePath.getLastPathComponent() ).getField() instanceof NoOperation && 
				preexistingDetailView instanceof NopDetailView ) {
			@SuppressWarnings( "unchecked" )
			StructuredFieldWrapper<NoOperation> nop = (StructuredFieldWrapper<NoOperation>) treePath.getLastPathComponent();
			( (NopDetailView) preexistingDetailView ).setValue( nop );
			return true;
		} else {
			return false;
		}
	}

}
