/*
 * Provides tree labels and detail views for nodes that wrap a TagLogicalElement. Other nodes are
 * ignored: they get no label text, a null view, or false from the update. The label has the form
 * name=value, with a "(sequence/level)" qualifier added when one exists. The detail view pairs a
 * StructuredFieldDetailsPanel with a tab holding the read-only value text. tryUpdateDetailView
 * refills an existing TleDetailView rather than building a new one.
 */
package com.belsatro.jadice.afptrees;

import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.format.modca.internal.model.FullyQualifiedNameTriplet;
import com.belsatro.jadice.format.modca.internal.model.TagLogicalElement;
import com.belsatro.util.swing.flextree.DetailViewProvider;
import com.belsatro.util.swing.flextree.TreeLabelProvider;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;

public class TagLogicalElementModule implements TreeLabelProvider,
		DetailViewProvider<JComponent> {

	/**
	 * The field summary sits at the top, and the tabs fill the rest of the BorderLayout center.
	 */
	private static class TleDetailView extends JPanel {
		private static final long serialVersionUID = 1L;

		private JTextArea textView;
		private StructuredFieldDetailsPanel detailsPanel;

		public TleDetailView() {
			super();
			setLayout(new BorderLayout());
			add(detailsPanel = new StructuredFieldDetailsPanel(), BorderLayout.PAGE_START);
			JTabbedPane tabs = new JTabbedPane();
			add(tabs);
			tabs.addTab(I18N.getBundle(ResourceFieldModule.class).getString(
			"afpTrees.Text"), new JScrollPane(createTextViewer()));
		}

		private JComponent createTextViewer() {
			textView = new JTextArea("");
			textView.setEditable(false);
			textView.setLineWrap(true);
			textView.setColumns(0);
			// Ten rows give the text area its preferred height, and line wrapping keeps long
			// values visible without scrolling sideways.
			textView.setRows(10);
			return textView;
		}

		void setValue(StructuredFieldWrapper<TagLogicalElement> tle) {
			// The panel title is the field's simple class name followed by its type id in
			// parentheses.
			detailsPanel.setValues(tle, tle.getField().getClass().getSimpleName()+ " (" + tle.getField().getType().getId() + ")");
			textView.setText(getTleValue(tle.getField()));
		}
	}

	/**
	 * Returns "?" when the element has no attribute value triplet, so labels and views never get
	 * null text.
	 */
	protected static String getTleValue(TagLogicalElement tle) {
		return tle.getAttributeValueTriplet() != null ? tle.getAttributeValueTriplet().getAttVal(): "?";
	}

	public void updateLabel(TreePath treePath, StyledDocument descriptionDoc)
			throws BadLocationException {

		if (treePath.getLastPathComponent() instanceof StructuredFieldWrapper
				&& ((StructuredFieldWrapper<?>)treePath.getLastPathComponent()).getField() instanceof TagLogicalElement) {
			@SuppressWarnings("unchecked")
			StructuredFieldWrapper<TagLogicalElement> tleW = (StructuredFieldWrapper<TagLogicalElement>) treePath.getLastPathComponent();
			TagLogicalElement tle = tleW.getField();

			// The loop does not stop at the first match, so the last AttributeGID triplet sets the
			// name; if there is none, the name stays "?".
			String name = "?";
			for (FullyQualifiedNameTriplet t : tle
					.getFullyQualifiedNameTriplets()) {
				if (t.getFQNType() == FullyQualifiedNameTriplet.FQNTypes.AttributeGID)
					name = t.getFQName();
			}

			String qualifier = "";
			if (tle.getAttributeQualifierTriplet() != null) {
				// Sequence 3 and level 1, for example, give " (3/1)"; without a qualifier triplet,
				// nothing is appended.
				qualifier = " (" + tle.getAttributeQualifierTriplet().getSeqNum()
						+ "/" + tle.getAttributeQualifierTriplet().getLevNum() + ")";
			}

			// The value is trimmed for the label but shown untrimmed in the detail view.
			descriptionDoc.insertString(descriptionDoc.getLength(), name + "="
					+ getTleValue(tle).trim() + qualifier, null);
		}
	}

	@Override
	public JComponent createDetailView(TreePath treePath) {
		if (treePath.getLastPathComponent() instanceof StructuredFieldWrapper
				&& ((StructuredFieldWrapper<?>)treePath.getLastPathComponent()).getField() instanceof TagLogicalElement) {

			// Builds a new view on every call; tryUpdateDetailView is the path that reuses an
			// existing one.
			TleDetailView view = new TleDetailView();
			view.setValue((StructuredFieldWrapper<TagLogicalElement>) treePath
					.getLastPathComponent());

			return view;
		}
		return null;
	}

	@Override
	public boolean tryUpdateDetailView(JComponent preexistingDetailView,
			TreePath treePath) {
		if (treePath.getLastPathComponent() instanceof StructuredFieldWrapper
				&& ((StructuredFieldWrapper<?>)treePath.getLastPathComponent()).getField() instanceof TagLogicalElement
				&& preexistingDetailView instanceof TleDetailView) {
			((TleDetailView) preexistingDetailView)
					.setValue((StructuredFieldWrapper<TagLogicalElement>) treePath
							.getLastPathComponent());
			return true;
		}

		// False tells the caller that the view could not be reused, either because the node is not
		// a tag logical element or because the view is of another type.
		return false;
	}

}
