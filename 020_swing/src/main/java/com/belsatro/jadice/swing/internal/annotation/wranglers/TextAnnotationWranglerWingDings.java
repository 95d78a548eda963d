package com.belsatro.jadice.swing.internal.annotation.wranglers;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationPageSegment;
import com.belsatro.jadice.annotation.AnnotationPageSegmentEvent;
import com.belsatro.jadice.annotation.AnnotationRenderer;
import com.belsatro.jadice.annotation.RectangleAnnotation;
import com.belsatro.jadice.annotation.ShapeBasedAnnotation;
import com.belsatro.jadice.annotation.TextAnnotation;
import com.belsatro.jadice.annotation.auth.Permission;
import com.belsatro.jadice.annotation.internal.TextAnnotationTools;
import com.belsatro.jadice.annotation.internal.renderer.AnnotationRendererUtils;
import com.belsatro.jadice.annotation.internal.renderer.TextAnnotationRenderer;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageListenerAdapter;
import com.belsatro.jadice.document.PageSegmentEvent;
import com.belsatro.jadice.document.render.BaseRenderSettings;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.util.GraphicsEnvironment;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.jadice.swing.internal.annotation.editors.SwingAnnotationEditor;
import com.belsatro.jadice.swing.internal.gui.HoverToggleButton;
import com.belsatro.jadice.swing.internal.tool.Gesture;
import com.belsatro.jadice.swing.internal.tool.Handle;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.KeyEditEvent;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.jadice.swing.tool.RenderParameters;
import com.belsatro.util.base.AffineTransforms;
import com.belsatro.util.base.Colors;
import com.belsatro.util.swing.BorderIcon;
import com.belsatro.util.swing.PopupMenuLauncher;
import com.belsatro.util.swing.action.DelegateAction;
import com.belsatro.util.swing.effect.EffectLayout;
import com.belsatro.util.swing.menu.ContributionContext;
import com.belsatro.util.swing.menu.MenuBuilder;

import java.awt.Container;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;

public class TextAnnotationWranglerWingDings extends RectangleAnnotationWrangler
{
	/** Adjust modes */
	public enum CreationAdjustMode
	{
		/** Do not adjust the resulting bounds of the created text annotation. (Default) */
		NONE,
		/** Adjust the resulting bounds of the created text annotation to bounds the text of this annotation. */
		BOUNDS
	}

	/** Single line edit mode of a text annotation. */
	public enum EditorAdjustMode {
		/**
		 * Disable the adjusting of the text to the editor size. That means
		 * that the {@link TextAnnotationRenderer.LineWrap} of the {@link TextAnnotationRenderer} is
		 * used for the edit mode as well (default).
		 */
		DISABLED,
		/**
		 * All lines will be printed over the given edit area.
		 */
		NONE,
		/**
		 * Edit multi-lines. This mode will only work if you set the annotation
		 * bounds width in you own. Using this mode will wrap the text on the
		 * final edit area. It will not adjust the annotation bounds. That means
		 * it will wrap characters. So a word can also be wrapped which is not
		 * that handy for a text.
		 * <p>
		 * <b>Note:</b> This functionality uses the JTextArea's line wrap
		 * support. The wrapping has not got any effect on the annotation bounds
		 * or the linefeeds of the annotations text.
		 */
		CHARACTER,
		/**
		 * Edit multi-lines. This mode will only work if you set the annotation
		 * bounds width in you own. Using this mode will wrap the text on the
		 * final edit area. It will wrap text word by word, that means it
		 * will only break a line if a whitespace has been reached. So a single
		 * word will not be broken.
		 * <p>
		 * <b>Note:</b> This functionality uses the JTextArea's word wrap
		 * support. The wrapping has not got any effect on the annotation bounds
		 * or the linefeeds of the annotations text.
		 */
		WORD
	}

	/** Modus operandi */
	protected CreationAdjustMode adjustMode = CreationAdjustMode.NONE;

	/** The annotation that is being edited */
	protected TextAnnotation editedAnnotation;

	/**
	 * The text area that is used to edit the text of the annotation While
	 * editing
	 */
	protected JTextArea textComponent;

	/** The scroll pane in which the text area is embedded while editing */
	protected JScrollPane editor;

	protected HoverToggleButton toggleEditButton;

	/**
	 * The action that toggles the edit mode
	 */
	private final class EditAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		private final SwingAnnotationEditor editor;

		private EditAction(SwingAnnotationEditor editor)
		{
			super(AnnotationTool.BUNDLE.getString("TextAnnotationWrangler.edit-text"), //$NON-NLS-1$
					UIManager.getIcon("Annotations.icons.editText")); //$NON-NLS-1$
			this.editor = editor;
		}

		public void actionPerformed(ActionEvent e)
		{
			// End edit gesture if it's running, otherwise start it
			Gesture g = editor.getActiveGesture();
			if (g != null && g instanceof EditGesture)
			{
				editor.endGesture(true);
			}
			else
			{
				// Assumes the first selected annotation is a TextAnnotation, as checked where this
				// action is offered.
				startEditing((TextAnnotation) editor.getSelection().get(0), editor.getActivePage(),
						editor.getCurrentPageRenderBounds(), editor.getCurrentPageRenderControls(), editor);
			}
		}

		/**
		 * The name is computed on every lookup so the label tracks whether editing is active.
		 */
		public Object getValue(String key)
		{
			if (key.equals("Name")) //$NON-NLS-1$
			{
				// Change visual name according to status
				Gesture g = editor.getActiveGesture();
				if (g != null && g instanceof EditGesture)
				{
					return AnnotationTool.BUNDLE.getString("TextAnnotationWrangler.end-edit"); //$NON-NLS-1$

				}
				else
				{
					return AnnotationTool.BUNDLE.getString("TextAnnotationWrangler.edit-text"); //$NON-NLS-1$
				}
			}
			else
			{
				return super.getValue(key);
			}
		}
	}

	/**
	 * Document variant that restricts the maximum number of characters
	 * inserted.
	 */
	protected static final class LimitedStyledDocument extends DefaultStyledDocument implements PropertyChangeListener
	{
		private static final long serialVersionUID = 3434840304048346317L;

		/** Maximum number of characters to insert */
		private final int maxLength;

		/**
		 * The underlying {@link TextAnnotation}. Transcoding of text will be
		 * done according to the font of this annotation
		 */
		private final TextAnnotation textAnnotation;
		
		private boolean ignoreSymbolicFont = false;
		
		/**
		 * Creates a new document.
		 * 
		 * @param maxLength
		 *            Maximum number of characters to insert
		 */
		LimitedStyledDocument(final int maxLength)
		{
			this.maxLength = maxLength;
			this.textAnnotation = null;
		}

		/**
		 * Creates a new StyledDocument and transcods the editors text for
		 * symbol fonts.
		 * 
		 * @param annotation
		 *            the underlying {@link TextAnnotation}
		 */
		LimitedStyledDocument(final TextAnnotation annotation)
		{
			this.textAnnotation = annotation;
			this.maxLength = -1;
		}
		
		
		public boolean isIgnoreSymbolicFont() {
			return ignoreSymbolicFont;
		}
		
		public void setIgnoreSymbolicFont(boolean ignoreSymbolicFont) {
			this.ignoreSymbolicFont = ignoreSymbolicFont;
		}
		
		@Override
		public void propertyChange(final PropertyChangeEvent evt)
		{
			// this.propertyChange is called from the 'JTextArea.setFont'
			// because the document is set as a propertyChangeListener to
			// the JTextArea instance (see 'startEditing')
			
			// While the transcoding is suppressed (e.g. during the editor's
			// initialization) nothing is done here.
			if(ignoreSymbolicFont) {
				return;
			}

			final Font font = (Font) evt.getNewValue();
			final Font prevFont = (Font) evt.getOldValue();
			final JTextArea c = (JTextArea) evt.getSource();

			// switch a non symbol font to symbol font and transcode the text
			if ("wingdings".equalsIgnoreCase(font.getFamily())
					&& !"wingdings".equalsIgnoreCase(prevFont.getFamily()))
			{
				// change 'any' text to symbol font text
				// by simply set the text to the component and the document.
				final String docText = c.getText();
				// Setting the text again sends it back through insertString, where it is
				// transcoded according to the annotation's font face.
				c.setText("");
				c.setText(docText);
			}
			else if (!("wingdings".equalsIgnoreCase(font.getFontName()))
					&& "wingdings".equalsIgnoreCase(prevFont.getName()))
			{
				// change symbol font to normal font text
				// by transcoding all array chars
				char[] docChars = c.getText().toCharArray();
				int[] tmpStr = new int[docChars.length];
				
				for (int i = 0; i < docChars.length; i++)
				{
					if (docChars[i] >= 0xF000)
					{
						// Characters at or above 0xF000 are shifted down by 0xF000, e.g. 0xF041
						// becomes 0x41.
						tmpStr[i] = docChars[i] - 0xF000;
					}
					else
					{
						tmpStr[i] = docChars[i];
					}
				}

				// Builds the string from the int array as code points.
				c.setText(new String(tmpStr, 0, tmpStr.length));
			}
		}

		protected void styleChanged(final Style s)
		{
			super.styleChanged(s);
		}

		public void insertString(final int offs, final String str, final AttributeSet a)
				throws BadLocationException
		{
			// For an annotation-backed document the length limit does not apply; maxLength is -1
			// there.
			if (textAnnotation != null)
			{
				String text = str;
				
				if (!ignoreSymbolicFont && "wingdings".equalsIgnoreCase(textAnnotation.getFontFace()))
				{
					// The string's bytes, in the platform default charset, are decoded again with
					// WingDings whenever the annotation's font face is wingdings and transcoding
					// is not suppressed.
					text = new String(str.getBytes(), new WingDings(){});
				}

				super.insertString(offs, text, a);
			}
			else if (maxLength >= 0)
			{
				// Inserting the whole result is allowed only if it fits; otherwise the document is
				// replaced by its first maxLength characters, e.g. maxLength 5, "abcd" plus "xy"
				// at 2 gives "abxyc", all with attributes a.
				String docText = getText(0, getLength());
				String before = docText.substring(0, offs);
				String after = docText.substring(offs, docText.length());
				String newText = before + str + after;
				// A null string inserts nothing.
				if (str != null)
				{
					if (newText.length() <= maxLength)
					{
						super.insertString(offs, str, a);
					}
					else
					{
						String finalText = newText.substring(0, maxLength);
						super.remove(0, getLength());
						super.insertString(0, finalText, a);
					}
				}
			}
			else
			{
				super.insertString(offs, str, a);
			}
		}
	}

	/**
	 * Edit gesture that automatically reacts to commit/cancel the finish
	 * event.
	 */
	protected class EditGesture extends Gesture
	{
		/** Associated page */
		private final Page page;

		/** Current {@link SwingAnnotationEditor} */
		private final SwingAnnotationEditor annotationEditor;

		/** Associated text annotation */
		private final TextAnnotation textAnnotation;

		/** Render controls for this text annotation */
		private final RenderControls renderControls;

		private final PageListenerAdapter listener;

		public EditGesture(final Page page, final TextAnnotation textAnnotation,
				final RenderControls renderControls, final SwingAnnotationEditor annotationEditor)
		{
			this.page = page;
			this.textAnnotation = textAnnotation;
			this.renderControls = renderControls;
			this.annotationEditor = annotationEditor;

			listener = new PageListenerAdapter()
			{
				/**
				 * Receives pageSegmentModified events from the observed page.
				 * 
				 * @see com.belsatro.jadice.document.PageListenerAdapter#pageSegmentModified(com.belsatro.jadice.document.PageSegmentEvent)
				 */
				public void pageSegmentModified(final PageSegmentEvent evt)
				{
					if (evt instanceof AnnotationPageSegmentEvent)
					{
						AnnotationPageSegmentEvent annPSEvent = (AnnotationPageSegmentEvent) evt;

						if (annPSEvent.getAnnotation() == EditGesture.this.textAnnotation)
						{
							// Event types are matched by name, so any type whose name contains
							// FONT or COLOR updates the editor.
							if (annPSEvent.getEventType().name().contains("FONT"))
							{
								final Font font = EditGesture.this.textAnnotation.getFont();
								final BaseRenderSettings settings = EditGesture.this.renderControls
										.getBaseRenderSettings();
								// Same point-to-pixel scaling as when the editor was opened.
								textComponent.setFont(font.deriveFont(font.getSize2D()
										* settings.getDeviceResolution() * settings.getZoom() / 72));
							}
							else if (annPSEvent.getEventType().name().contains("COLOR"))
							{
								TextAnnotationWranglerWingDings.this.textComponent
										.setForeground(EditGesture.this.textAnnotation.getTextColor());
								TextAnnotationWranglerWingDings.this.textComponent
										.setBackground(Colors.alpha(EditGesture.this.textAnnotation.getFillColor(), 255));
							}
						}
					}
				}
			};

			// Removed again in finish; until then, font and color changes to the annotation are
			// mirrored into the editor.
			page.addPageListener(listener);
		}

		/**
		 * Mouse events are swallowed so clicks inside the editing area neither move nor reselect
		 * annotations.
		 */
		public void handle(MouseEditEvent e)
		{
			// Eat all mouse events
		}

		/**
		 * The ID is checked first, so the cast only happens for mouse-pressed events; only the
		 * left button ends editing.
		 */
		public boolean shallFinish(EditEvent e)
		{
			// Finish on mouse down onto any page (note: different from default behavior!)
			return (e.getID() == MouseEvent.MOUSE_PRESSED) && SwingUtilities.isLeftMouseButton(((MouseEditEvent) e).getInputEvent());
		}

		/**
		 * Hover effects stay active during editing.
		 */
		public boolean shallDeactivateHover()
		{
			return false;
		}

		public void finish(final boolean commit)
		{
			// Fields are cleared before endGesture is called below, so any repeated finish returns
			// here.
			if (editedAnnotation == null)
				// importantly dispose only once
				return;

			ToolTipManager.sharedInstance().setEnabled(true);

			textComponent.setSelectionStart(0);
			textComponent.setSelectionEnd(0);

			// Captured before a commit so the change handler receives both the old and the new
			// text.
			final String oldText = editedAnnotation.getText();

			// copy document's contents to the annotation
			if (commit)
			{
				// A commit outside DISABLED mode reflows the text to the editor's wrapping;
				// otherwise the raw text is stored.
				if (editorAdjustMode != EditorAdjustMode.DISABLED)
				{
					adjustTextToEditorSize();
				}
				else
				{
					editedAnnotation.setText(textComponent.getText());
				}
			}

			if (editedAnnotation.getChangeHandler() != null)
				editedAnnotation.getChangeHandler().handleAnnotationChange(editedAnnotation, null,
						AnnotationPageSegmentEvent.EventType.ACTION_EDIT_OFF, oldText, editedAnnotation.getText());

			final TextAnnotationRenderer renderer = (TextAnnotationRenderer) AnnotationPageSegment
					.getAnnotationRenderer(textAnnotation);

			// if set to adjust to the bounds of the text
			// check if the inital clicking has happended
			if (isInitialAnnotation && getAdjustMode() == CreationAdjustMode.BOUNDS
					&& textAnnotation.getText().length() > 0)
			{
				Rectangle2D boundsToApply = renderer.adjustAnnotationBoundsToTextLayout(
						renderer.getAnnotationToRender(), true, true);
				AnnotationRendererUtils.applyBoundAdjustment(textAnnotation, boundsToApply.getWidth(),
						boundsToApply.getHeight());
			}
			// for the adjust to text bounds mode
			else if (renderer.getAdjustMode() == TextAnnotationRenderer.AdjustMode.BOUNDS
					&& textAnnotation.getText().length() > 0)
			{
				Rectangle2D boundsToApply = renderer.adjustAnnotationBoundsToTextLayout(
						renderer.getAnnotationToRender(), true, true);
				AnnotationRendererUtils.applyBoundAdjustment(textAnnotation, boundsToApply.getWidth(),
						boundsToApply.getHeight());
			}

			isInitialAnnotation = false;

			// The scroll pane must be removed before the field is cleared, since it is the only
			// reference to the editor kept here.
			editor.getParent().remove(editor);

			editedAnnotation = null;
			textComponent = null;
			editor = null;

			if (null != toggleEditButton)
			{
				toggleEditButton.setSelected(false);
				toggleEditButton.repaint();
			}

			page.removePageListener(listener);

			annotationEditor.endGesture(true);
			// Reverses setAlwaysFullyOpaque(true) from startEditing.
			annotationEditor.setAlwaysFullyOpaque(false);
		}
	}

	public void paintSelectedDecoration(Annotation a, RenderParameters renderParams)
	{
		// Avoid "double" visualization during edit
		if (null == editedAnnotation)
		{
			super.paintSelectedDecoration(a, renderParams);
		}
	}

	public void mousePressed(MouseEditEvent e, Annotation a, SwingAnnotationEditor editor)
	{
		TextAnnotation ta = verifyAndCast(a, TextAnnotation.class);

		super.mousePressed(e, a, editor);

		// Only a left double-click opens the editor, after the base class has handled the press.
		if ((SwingUtilities.isLeftMouseButton(e.getInputEvent())) && e.getClickCount() > 1)
		{
			startEditing(ta, e.getPage(), e.getRenderedPageBounds(), e.getPageRenderControls(), editor);
			e.consume();
		}
	}

	void startEditing(final TextAnnotation textAnnotation, final Page page, Rectangle pageRenderBounds,
			RenderControls rc, final SwingAnnotationEditor annotationEditor)
	{
		// Without change permission, and while another annotation is being edited, the call does
		// nothing.
		if (!Permission.isChangeAllowed(textAnnotation))
			return;

		if (editedAnnotation != null)
			return;

		// ACTION_EDIT_ON reports the current text and no new text; finish reports ACTION_EDIT_OFF
		// with both.
		if (textAnnotation.getChangeHandler() != null)
			textAnnotation.getChangeHandler().handleAnnotationChange(textAnnotation, null,
					AnnotationPageSegmentEvent.EventType.ACTION_EDIT_ON, textAnnotation.getText(), null);

		editedAnnotation = textAnnotation;

		// The editor's content, font and bounds, and the gesture, use the renderer's annotation to
		// render; editedAnnotation keeps the passed annotation, and a commit writes to that one.
		TextAnnotation ta = AnnotationPageSegment.getAnnotationRenderer(textAnnotation).getAnnotationToRender();
		// Default unwrapped text area; it is kept whenever no branch below replaces it.
		textComponent = new JTextArea();
		
		// configure the text component depending on its line wrap
		if (getEditorAdjustMode() != EditorAdjustMode.DISABLED)
		{
			if (getEditorAdjustMode() == EditorAdjustMode.NONE)
			{
				this.textComponent = new JTextArea();
			}
			else if (getEditorAdjustMode() == EditorAdjustMode.WORD)
			{
				this.textComponent = new JTextArea();
				this.textComponent.setLineWrap(true);
				this.textComponent.setWrapStyleWord(true);
			}
			else if (getEditorAdjustMode() == EditorAdjustMode.CHARACTER)
			{
				this.textComponent = new JTextArea();
				this.textComponent.setLineWrap(true);
				this.textComponent.setWrapStyleWord(false);
			}
		}
		else
		{
			final TextAnnotationRenderer tar = (TextAnnotationRenderer) AnnotationPageSegment
			.getAnnotationRenderer(this.editedAnnotation);
			if (tar.getLineWrap() == TextAnnotationRenderer.LineWrap.NONE)
			{
				this.textComponent = new JTextArea();
			}
			else if (tar.getLineWrap() == TextAnnotationRenderer.LineWrap.SWING_WORD
					|| tar.getLineWrap() == TextAnnotationRenderer.LineWrap.WORD
					|| tar.getLineWrap() == TextAnnotationRenderer.LineWrap.WORD_CR)
			{
				this.textComponent = new JTextArea();
				this.textComponent.setLineWrap(true);
				this.textComponent.setWrapStyleWord(true);
			}
			else if (tar.getLineWrap() == TextAnnotationRenderer.LineWrap.SWING_CHARACTER
					|| tar.getLineWrap() == TextAnnotationRenderer.LineWrap.CHARACTER
					|| tar.getLineWrap() == TextAnnotationRenderer.LineWrap.CHARACTER_CR)
			{
				this.textComponent = new JTextArea();
				this.textComponent.setLineWrap(true);
				this.textComponent.setWrapStyleWord(false);
			}
		}

		
		
		final LimitedStyledDocument doc = new LimitedStyledDocument(ta);
		// Transcoding is suppressed while the stored annotation text is loaded at setText below,
		// so that text is inserted unchanged; it is switched back on at the end of the setup so
		// later typed input is transcoded.
		doc.setIgnoreSymbolicFont(true);
		
		textComponent.setDocument(doc);

		textComponent.addKeyListener(new KeyAdapter()
		{
			/**
			 * Handles the key combinations that end text editing.
			 * <i>Escape</i> ends the edit mode discarding the changes,
			 * <i>Ctrl + Enter</i> ends it keeping the content.
			 * <p><b>Note:</b> The keys are only handled if the parent of this
			 * component's root pane is a JFrame or a JDialog.
			 * @see KeyAdapter#keyTyped(KeyEvent)
			 */
			public void keyTyped(final KeyEvent e) {
				// Escape and Ctrl+Enter are handled only when the root pane sits directly in a
				// JFrame or JDialog.
				final Container parent = ((JComponent)e.getSource()).getRootPane().getParent();
				if (null == parent || (!(parent instanceof JFrame || parent instanceof JDialog))) {
					return;
				}

				// && binds tighter than ||: Escape alone ends editing, Enter only together with
				// Ctrl.
				if (e.getKeyChar() == KeyEvent.VK_ESCAPE || e.getKeyChar() == KeyEvent.VK_ENTER && (e.getModifiers() & InputEvent.CTRL_MASK) != 0) {

					// Escape discards the changes; Ctrl+Enter commits them.
					annotationEditor.endGesture(e.getKeyChar() != KeyEvent.VK_ESCAPE);
				}
			}
		});

		// Initialize with current text
		Font font = ta.getFont();

		final BaseRenderSettings settings = rc.getBaseRenderSettings();
		textComponent.setText(ta.getText());

		// Scales the point size to device pixels: 12 pt at resolution 96 and zoom 1 gives 12 × 96
		// × 1 / 72 = 16.
		textComponent.setFont(font.deriveFont(font.getSize2D() * settings.getDeviceResolution()
				* settings.getZoom() / 72));
		
		textComponent.setForeground(ta.getTextColor());
		textComponent.setBackground(Colors.alpha(ta.getFillColor(), 255));
		textComponent.setBorder(null);
		
		doc.setIgnoreSymbolicFont(false);

		// register to any font property changes,
		// will be transcoded in the document's 'propertyChange' method
		textComponent.addPropertyChangeListener("font", doc);
		
		textComponent.addMouseListener(new PopupMenuLauncher() {
			protected void populateContextMenu(JPopupMenu menu) {
				TextAnnotationWranglerWingDings.this.populateContextMenu(menu, annotationEditor, rc, pageRenderBounds);
			}
		});

		this.editor = new JScrollPane(textComponent, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		this.editor.setBorder(null);
		this.editor.setViewportBorder(null);

		// Position editor right on top of annotation
		Rectangle2D boundsPt = ta.getBounds();
		if (ta.isLinePainted())
		{
			// Adjust for line width
			final float linePts = ta.getLineWidth() * 72f;
			boundsPt = new Rectangle2D.Double(boundsPt.getX() + linePts / 2, boundsPt.getY() + linePts / 2,
					boundsPt.getWidth() - linePts, boundsPt.getHeight() - linePts);
		}
		Rectangle2D boundsDev = AffineTransforms.createTransformedBounds2D(rc.getBaseRenderSettings()
				.getAffineTransform(page.getSize()), boundsPt);

		int x = (int) Math.round(boundsDev.getX());
		int y = (int) Math.round(boundsDev.getY());
		int w = (int) Math.round(boundsDev.getWidth());
		int h = (int) Math.round(boundsDev.getHeight());

		Rectangle bounds = new Rectangle();

		// adjust to preferred editor bounds
		if (this.editorWidth != -1 && this.editorHeight != -1)
		{
			w = Math.max(w, this.editorWidth);
			h = Math.max(h, this.editorHeight);
		}

		// if we rotate the pad, we will (depending on the rotation-angle) need other bounds on screen
		if (rc.getBaseRenderSettings().getRotation() == BaseRenderSettings.Rotation.ROT_000
				|| rc.getBaseRenderSettings().getRotation() == BaseRenderSettings.Rotation.ROT_180)
		{
			bounds.setRect(x, y, w, h);
		}
		else
		{
			// For 90 and 270 degree rotation, width and height are swapped around the same centre:
			// for w=100, h=40, (h-w)/2 is -30, so y moves up 30, x moves right 30 and the box
			// becomes 40 wide and 100 high, still centred at (x+50, y+20).
			y += (h - w) / 2;
			bounds.setRect(x - (h - w) / 2, y, h, w);
		}
		// Moves the page-relative rectangle into the coordinates of the effect container that the
		// editor is added to.
		bounds.translate((int) pageRenderBounds.getX(), (int) pageRenderBounds.getY());

		this.editor.setBounds(bounds);
		annotationEditor.getEffectContainer().add(this.editor, EffectLayout.Constraints.absolute());

		// Tooltips are switched off while editing and re-enabled in finish.
		ToolTipManager.sharedInstance().setEnabled(false);

		// The whole text is selected so the first typed character replaces it.
		textComponent.requestFocus();
		textComponent.selectAll();

		if (null != toggleEditButton)
		{
			toggleEditButton.setSelected(true);
			toggleEditButton.repaint();
		}

		annotationEditor.setAlwaysFullyOpaque(true);
		// Ends through EditGesture.finish, which copies the text back and tears down the editor.
		annotationEditor.startGesture(new EditGesture(page, ta, rc, annotationEditor));
	}

	protected void populateContextMenu(JPopupMenu menu, SwingAnnotationEditor annotationEditor, RenderControls rc, Rectangle pageRenderBounds)
	{
		Border border = UIManager.getBorder("Annotations.editor.contextMenuActionBorder"); //$NON-NLS-1$

		DelegateAction a1 = new DelegateAction(textComponent.getActionMap().get(DefaultEditorKit.cutAction));
		a1.putValue(Action.NAME, AnnotationTool.BUNDLE.getString("action.cut")); //$NON-NLS-1$
		a1.putValue(Action.SMALL_ICON, new BorderIcon(UIManager.getIcon("Jadice.icons.context.cut"), border)); //$NON-NLS-1$
		menu.add(a1);
		
		DelegateAction a2 = new DelegateAction(textComponent.getActionMap().get(DefaultEditorKit.copyAction));
		a2.putValue(Action.NAME, AnnotationTool.BUNDLE.getString("action.copy")); //$NON-NLS-1$
		a2.putValue(Action.SMALL_ICON, new BorderIcon(UIManager.getIcon("Jadice.icons.context.copy"), border)); //$NON-NLS-1$
		menu.add(a2);
			
		DelegateAction a3 = new DelegateAction(textComponent.getActionMap().get(DefaultEditorKit.pasteAction));
		a3.putValue(Action.NAME, AnnotationTool.BUNDLE.getString("action.paste")); //$NON-NLS-1$
		a3.putValue(Action.SMALL_ICON, new BorderIcon(UIManager.getIcon("Jadice.icons.context.paste"), border)); //$NON-NLS-1$
		menu.add(a3);

		menu.addSeparator();

		DelegateAction a4 = new DelegateAction(new EditAction(annotationEditor));
		a4.putValue(Action.SMALL_ICON, new BorderIcon(UIManager.getIcon("Jadice.icons.context.editText"), border)); //$NON-NLS-1$

		menu.add(a4);		
	}
	
	public List<? extends JComponent> createContextToolbarSnapIns(SwingAnnotationEditor annotationEditor, RenderControls rc, Rectangle pageRenderBounds)
	{
		// The button is remembered in toggleEditButton so startEditing and finish can keep its
		// selected state in step with the edit gesture.
		if (annotationEditor.getSelection().size() == 1 && annotationEditor.getSelection().get(0) instanceof TextAnnotation
				&& (null != annotationEditor.getActivePage()))
		{
			final EditAction eta = new EditAction(annotationEditor);
			this.toggleEditButton = new HoverToggleButton(eta);
			toggleEditButton.setAction(eta);
			toggleEditButton.setToolTipText(AnnotationTool.BUNDLE.getString("TextAnnotationWrangler.edit-text")); //$NON-NLS-1$
			final Gesture g = annotationEditor.getActiveGesture();
			toggleEditButton.setSelected(null != g && g instanceof EditGesture);
			return Collections.singletonList(toggleEditButton);
		}
		return super.createContextToolbarSnapIns(annotationEditor, rc, pageRenderBounds);
	}


	public void contribute(ContributionContext context, MenuBuilder menuBuilder, SwingAnnotationEditor annotationEditor, List<Annotation> selection)
	{
		// Situation 1: If there is exactly one selected annotation and it is a text annotation, show menu entry to start text editing
		// Situation 2: If there is a currently edited text, show menu entry to toggle the editing
		if (selection.size() == 1 && selection.get(0) instanceof TextAnnotation || editedAnnotation != null)
		{
			DelegateAction a = new DelegateAction(new EditAction(annotationEditor));
			a.putValue(Action.SMALL_ICON, new BorderIcon(UIManager.getIcon("Jadice.icons.context.editText"), UIManager
					.getBorder("Annotations.editor.contextMenuActionBorder"))); //$NON-NLS-1$

			menuBuilder.installAction("annotation", a); //$NON-NLS-1$

			// Starting edit of a new text annotation is allowed when
			// - this text annotation has beeen selected
			// - or - 
			// - there is an open edit gesture for an editable annotation
			a.setEnabled(Permission.isChangeAllowed(editedAnnotation != null ? editedAnnotation
					: selection.get(0)));
		}
	}

	/** Wrangled for while the inital creation */
	protected boolean isInitialAnnotation = false;

	/*
	 * When creating a text annotation, fire up an associated gesture that
	 * immediately switches to edit mode
	 */
	public Gesture createCreateAnnotationGesture(final AnnotationTool tool, final Page page,
			final Annotation annotation, final MouseEditEvent mee)
	{
		// Read by EditGesture.finish to apply CreationAdjustMode.BOUNDS to a freshly created
		// annotation.
		this.isInitialAnnotation = true;

		return new CreateRectangleGesture(tool, page, verifyAndCast(annotation, RectangleAnnotation.class), mee
				.getConstrainedDocumentPoint())
		{
			public void finish(final boolean commit)
			{
				// set adjusted default values
				float screenResolution = GraphicsEnvironment.getScreenResolution();
				// The default size is scaled by 72 × 100 / screen resolution, e.g. defaultWidth
				// 100 at 96 dpi gives 7500; the default of -1 yields a negative product, so
				// nothing is set.
				if (TextAnnotationWranglerWingDings.this.defaultWidth * (72f * 100f / screenResolution) > 0)
				{
					Annotation a = getAnnotation();
					a.setSize(TextAnnotationWranglerWingDings.this.defaultWidth * (72f * 100f / screenResolution), a.getBounds().getHeight());
				}

				if (TextAnnotationWranglerWingDings.this.defaultHeight * (72f * 100f / screenResolution) > 0)
				{
					Annotation a = getAnnotation();
					a.setSize(a.getBounds().getWidth(), TextAnnotationWranglerWingDings.this.defaultHeight * (72f * 100f / screenResolution));
				}

				// should be called after setting up the default values
				super.finish(commit);

				if (commit)
				{
					// Deferred to the event queue so the creation gesture has completed before the
					// edit gesture is started.
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							startEditing((TextAnnotation) annotation, page, mee.getRenderedPageBounds(),
									mee.getPageRenderControls(), tool.getEditor());
						}
					});
				}
			}
		};
	}

	protected void keyPressed(final KeyEditEvent e, final Annotation a, final SwingAnnotationEditor annotationEditor)
	{
		final KeyEvent ke = e.getInputEvent();

		// Special handling for some keys, that bring up editing regardless
		if (!ke.isActionKey()
				&& (e.getKeyCode() > KeyEvent.VK_HOME || e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
				&& e.getKeyCode() != KeyEvent.VK_DELETE
				&& (e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) == 0)
		{
			startEditing((TextAnnotation) a, e.getPage(), e.getRenderedPageBounds(), e.getPageRenderControls(),
					annotationEditor);

			// Edit gesture started, re-start event assembly so the editor
			// will get the pending events
			if (textComponent != null)
			{
				// The key is replayed on a later event-queue turn, once the new text area has been
				// added and asked for focus, so the keystroke that started editing also lands in
				// it as pressed, released and typed events.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						// JTextAreas work with separate components for keyCode,
						// keyChar and unicode characters thus events also need
						// to be separated when re-sending - removing the original
						// (autogenerated) key-typed event
						final long when = ke.getWhen();
						final int modifier = ke.getModifiersEx();
						final int k = ke.getKeyCode();
						final char c = ke.getKeyChar();
						final int loc = ke.getKeyLocation();

						final JComponent source = textComponent;

						textComponent.dispatchEvent(new KeyEvent(source, KeyEvent.KEY_PRESSED, when, modifier, k, c,
								loc));
						textComponent.dispatchEvent(new KeyEvent(source, KeyEvent.KEY_RELEASED, when, modifier, k, c,
								loc));
						// A KEY_TYPED event must carry VK_UNDEFINED (0) as key code and
						// KEY_LOCATION_UNKNOWN (0) as location, or the KeyEvent constructor throws
						// IllegalArgumentException; only the character is copied from the
						// original.
						textComponent.dispatchEvent(new KeyEvent(source, KeyEvent.KEY_TYPED, when, modifier, 0, c, 0));
					}
				});
			}

			// Consumed so the key is not also handled as an ordinary annotation key.
			e.consume();
		}
	}

	public boolean isSelectionPoint(Annotation ann, Point2D p, int mode, boolean add, int w)
	{
		final ShapeBasedAnnotation sba = verifyAndCast(ann, ShapeBasedAnnotation.class);
		return detectSelection(sba.getShape(), p, mode, true);
	}

	public CreationAdjustMode getAdjustMode()
	{
		return adjustMode;
	}

	public void setAdjustMode(final CreationAdjustMode adjustMode)
	{
		this.adjustMode = adjustMode;
	}

	public Handle[] getHandles(Annotation a, RenderControls rc)
	{
		// No handles are offered when the renderer derives the bounds from the text, because a
		// manual resize would be overridden.
		final AnnotationRenderer r = AnnotationPageSegment.getAnnotationRenderer(a);
		// if the Renderer is a TextAnnotationRenderer and the AdjustMode is
		// set to bounds
		if (r != null && r instanceof TextAnnotationRenderer
				&& ((TextAnnotationRenderer) r).getAdjustMode() == TextAnnotationRenderer.AdjustMode.BOUNDS)
		{
			return EMPTY_HANDLE;
		}
		else
		{
			return super.getHandles(a, rc);
		}
	}

	/**
	 * Default width for the wrangler, is used if it is greater than 0 to set
	 * the width.
	 * <p>
	 * The default value is -1.
	 * <p>
	 * NOTE: The width value will be adjusted depending on the screen
	 * resolution, so the width will look the same on every screen. The width
	 * value will only be set, if the annotation is created through a mouse
	 * click/drag, not on setting it programmatically to the page.
	 */
	protected int defaultWidth = -1;

	/**
	 * Default height for the wrangler, is used if it is greater than 0 to set
	 * the height.
	 * <p>
	 * The default value is -1.
	 * <p>
	 * NOTE: The height value will be adjusted depending on the screen
	 * resolution, so the height will look the same on every screen. The
	 * height value will only be set, if the annotation is created through a
	 * mouse click/drag, not on setting it programmatically to the page.
	 */
	protected int defaultHeight = -1;

	/** the width of the editor while editing */
	protected int editorWidth = -1;

	/** the height of the editor while editing */
	protected int editorHeight = -1;

	public int getEditorWidth()
	{
		return editorWidth;
	}

	public void setEditorWidth(int editWidth)
	{
		this.editorWidth = editWidth;
	}

	public int getEditorHeight()
	{
		return editorHeight;
	}

	public void setEditorHeight(int editorHeight)
	{
		this.editorHeight = editorHeight;
	}

	/** mode in which the line wrap behaves in the editor */
	protected EditorAdjustMode editorAdjustMode = EditorAdjustMode.DISABLED;

	/**
	 * Adjusts the text (if wrapped) of the editor to it's size. Every line
	 * that is too long is put into a single line until no more will fit into
	 * it. If the behaviour does not fit your needs directly override this
	 * method!
	 */
	protected void adjustTextToEditorSize()
	{
		String text = this.textComponent.getText();
		Rectangle2D bounds = this.textComponent.getBounds();
		float screenResolution = GraphicsEnvironment.getScreenResolution();
		// convert the size to the points for the renderer
		bounds.setFrame(bounds.getX() * (72f * 100f / screenResolution),
				bounds.getY() * (72f * 100f / screenResolution),
				bounds.getWidth() * (72f * 100f / screenResolution),
				bounds.getHeight() * (72f * 100f / screenResolution));

		List<String> sa = getText(text, this.editedAnnotation, bounds);

		String tmpText = "";
		// Lines are joined with "\n" and no trailing newline: ["ab", "cd"] gives "ab\ncd", and an
		// empty list gives "".
		for (Iterator<String> iter = sa.iterator(); iter.hasNext();)
		{
			tmpText += iter.next();

			if (iter.hasNext())
			{
				tmpText += "\n";
			}
		}

		this.editedAnnotation.setText(tmpText);
	}

	private List<String> getText(String text, TextAnnotation editedAnnotation, Rectangle2D bounds)
	{
		List<String> mytext = null;
		// depending on the EditorAdjustMode act differently
		if (editorAdjustMode == EditorAdjustMode.WORD)
		{
			mytext = TextAnnotationTools.adjustTextToJTextAreaWordWrapLayout(text,
					editedAnnotation, bounds);
		}
		else if (editorAdjustMode == EditorAdjustMode.CHARACTER)
		{
			mytext = TextAnnotationTools.adjustTextToJTextAreaCharacterWrapLayout(text,
					editedAnnotation, bounds);
		}
		else
		// no line wrap
		{
			// NONE, and any mode other than WORD or CHARACTER, keeps the text's own line breaks.
			mytext = TextAnnotationTools.getTextLines(text);
		}
		return mytext;
	}

	public EditorAdjustMode getEditorAdjustMode()
	{
		return editorAdjustMode;
	}

	public void setEditorAdjustMode(final EditorAdjustMode mode)
	{
		this.editorAdjustMode = mode;
	}

	public int getDefaultHeight()
	{
		return defaultHeight;
	}

	public void setDefaultHeight(int defaultHeight)
	{
		this.defaultHeight = defaultHeight;
	}

	public int getDefaultWidth()
	{
		return defaultWidth;
	}

	public void setDefaultWidth(int defaultWidth)
	{
		this.defaultWidth = defaultWidth;
	}
}
