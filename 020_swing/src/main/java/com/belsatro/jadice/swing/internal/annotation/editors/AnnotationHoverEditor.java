/*
 * Builds a floating toolbar and context-menu entries for the current annotation selection.
 * updateSelection stores a copy of the selection and rebuilds the button strip. The strip holds a
 * delete action, then the snap-ins of the property profiles shared by every selected annotation
 * type. When all share one wrangler class, the wrangler's snap-ins follow. The property and
 * wrangler snap-ins are added only if every selected annotation may be changed. contribute repeats
 * the same intersection for the context menu without that permission check. Gesture, page and
 * render queries go to the AnnotationTool given at construction.
 */
package com.belsatro.jadice.swing.internal.annotation.editors;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.auth.Permission;
import com.belsatro.jadice.annotation.profiles.AnnotationPropertyEditor;
import com.belsatro.jadice.annotation.profiles.AnnotationType;
import com.belsatro.jadice.annotation.profiles.PropertyProfile;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.render.RenderControls;
import com.belsatro.jadice.document.util.ExtResourceBundle;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.jadice.swing.internal.annotation.wranglers.SwingAnnotationWrangler;
import com.belsatro.jadice.swing.internal.gui.HoverToolbar;
import com.belsatro.jadice.swing.internal.tool.Gesture;
import com.belsatro.jadice.swing.tool.EditEvent;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.action.CommandAction;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.action.DefaultActionFactory;
import com.belsatro.util.swing.effect.EffectContainer;
import com.belsatro.util.swing.menu.ActionFactoryMenuContributor;
import com.belsatro.util.swing.menu.ContributionContext;
import com.belsatro.util.swing.menu.MenuBuilder;
import com.belsatro.util.swing.menu.MenuContributor;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

public class AnnotationHoverEditor extends HoverToolbar implements
		SwingAnnotationEditor, MenuContributor {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(AnnotationHoverEditor.class);

	public static IconManager EDITOR_ICONS = IconManager.getInstance(
			AnnotationTool.class,
			"/com/belsatro/jadice/swing/annotation/resources/jadice-editor");

	private static final ExtResourceBundle BUNDLE = I18N
			.getBundle(AnnotationTool.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty list, not null, so getSelection and contribute work before the first
	 * update.
	 */
	private List<Annotation> selection = Collections.emptyList();

	final AnnotationTool annotationTool;

	public AnnotationHoverEditor(EffectContainer ec,
			AnnotationTool annotationTool, ViewComponent vc) {
		super(ec, vc);

		this.annotationTool = annotationTool;
	}

	/**
	 * Initialize the editor with the current selection
	 *
	 * @param selection the current selection of objects
	 */
	public void updateSelection(List<Annotation> selection,
								RenderControls controls, Rectangle renderBounds) {
		// A selection equal to the stored one (same elements, same order) skips the rebuild.
		if (com.belsatro.util.base.Objects.equals(this.selection, selection)) {
			return;
		}
		// Stores a copy, so later changes to the caller's list neither alter the toolbar state nor
		// fool the equality check above.
		setSelection(new ArrayList<Annotation>(selection));
		if (selection.isEmpty()) {
			// An empty selection is stored, and no buttons are built for it.
			return;
		}

		// A LinkedHashSet keeps the first type's profile order while retainAll narrows the set to
		// the profiles common to all types. For example, types {color, width} and {width, font}
		// leave {width}.
		Set<PropertyProfile<?>> properties = new LinkedHashSet<PropertyProfile<?>>();
		int count = 0;
		boolean allEditable = true;
		Class<?> wranglerClass = null;
		boolean allSameWrangler = true;
		for (Annotation annotation : selection) {
			AnnotationType type = annotation.getType();
			// count++ == 0 holds only for the first annotation. After the increment, count is 1
			// during that pass, which the wrangler check below relies on.
			if (count++ == 0) {
				properties.addAll(type.getPropertyProfiles());
			} else {
				properties.retainAll(type.getPropertyProfiles());
			}

			Class<?> thisWranglerClass = null;
			if (type.getWranglerFactory() != null) {
				// A wrangler instance is created only to read its class.
				thisWranglerClass = type.getWranglerFactory().create()
						.getClass();
			}
			// wranglerClass becomes the first annotation's wrangler class, if any; any later
			// annotation with another class, or with none, clears allSameWrangler.
			if (count == 1) {
				// first wrangler found
				wranglerClass = thisWranglerClass;
			} else if (null != wranglerClass && wranglerClass != thisWranglerClass) {
				allSameWrangler = false;
			}

			// One annotation without change permission keeps every property and wrangler snap-in
			// out of the toolbar.
			allEditable &= Permission.isChangeAllowed(annotation);
		}

		// Old components are dropped before the rebuild, so snap-ins from an earlier selection do
		// not linger.
		buttonStrip.removeAll();

		DefaultActionFactory dfa = DefaultActionFactory
				.getInstance("/com/belsatro/jadice/swing/resources/actions.properties");
		Context context = Context.get(viewComponent);
		// Without a Context, only the delete button is skipped; the editor and wrangler snap-ins
		// are still built.
		if (null == context) {
			LOGGER.warn("No com.belsatro.util.swing.Context found for the current ViewComponent - can't fully create toolbar");
		} else {
			CommandAction action = dfa.getAction(context, "AnnoTBAnnoDelete");
			buttonStrip.add(createToggleButton(action));
		}

		if (allEditable) {
			for (PropertyProfile<?> pp : properties) {
				// Profiles without an editor factory add nothing. The rest get a freshly created
				// editor on each rebuild.
				if (pp.getEditorFactory() != null) {
					List<JComponent> editors = ((AnnotationPropertyEditor) pp
							.getEditorFactory()
							.create())
							.createContextToolbarSnapIns(this, pp);

					// A null list of editors is tolerated and simply adds nothing.
					if (null != editors) {
						for (JComponent component : editors) {
							buttonStrip.add(component);
						}
					}
				}
			}

			// If the first annotation has no wrangler, wranglerClass stays null and no wrangler
			// snap-ins appear, even though allSameWrangler is still true. Otherwise the first
			// annotation's wrangler builds them for the whole selection.
			if (null != wranglerClass && allSameWrangler) {
				List<? extends JComponent> components = SwingAnnotationWrangler
						.get(selection.get(0)).createContextToolbarSnapIns(this,
						controls, renderBounds);
				if (null != components) {
					for (JComponent component : components) {
						buttonStrip.add(component);
					}
				}

			}
		}

		// The strip's children changed, so its layout must be recomputed.
		buttonStrip.revalidate();
	}

	/**
	 * @see com.belsatro.jadice.swing.internal.annotation.editors.SwingAnnotationEditor#getSelection()
	 */
	public List<Annotation> getSelection() {
		// Returns the stored copy itself, not a new copy.
		return this.selection;
	}

	/**
	 * @param selection the selection
	 */
	private void setSelection(List<Annotation> selection) {
		this.selection = selection;
	}

	/**
	 * {@inheritDoc}
	 */
	public void contribute(ContributionContext context, MenuBuilder menuBuilder) {
		// An empty selection contributes no menu entries at all.
		if (!selection.isEmpty()) {
			DefaultActionFactory dfa = DefaultActionFactory
					.getInstance("/com/belsatro/jadice/swing/resources/actions.properties");
			ActionFactoryMenuContributor mc = new ActionFactoryMenuContributor(
					dfa, new String[] { "AnnoCTXAnnoDelete" });
			mc.setGroup("annotation");
			mc.contribute(context, menuBuilder);
		} else {
			return;
		}

		// The same profile intersection and wrangler test as in updateSelection, but without the
		// change-permission check.
		Set<PropertyProfile<?>> properties = new LinkedHashSet<PropertyProfile<?>>();
		int count = 0;
		Class<?> wranglerClass = null;
		boolean allSameWrangler = true;
		for (Annotation annotation : selection) {
			AnnotationType type = annotation.getType();
			if (count++ == 0) {
				properties.addAll(type.getPropertyProfiles());
			} else {
				properties.retainAll(type.getPropertyProfiles());
			}

			Class<?> thisWranglerClass = null;
			if (type.getWranglerFactory() != null) {
				thisWranglerClass = type.getWranglerFactory().create()
						.getClass();
			}

			if (count == 1) {
				// first wrangler found
				wranglerClass = thisWranglerClass;
			} else if (null != wranglerClass && wranglerClass != thisWranglerClass) {
				allSameWrangler = false;
			}
		}

		AnnotationPropertyEditor editor;
		for (PropertyProfile<?> pp : properties) {
			if (pp.getEditorFactory() != null) {
				editor = pp.getEditorFactory().create();
				// Only editors that also act as menu contributors add menu entries.
				if (editor instanceof MenuContributor) {
					((MenuContributor) editor).contribute(context, menuBuilder);
				}
			}
		}

		// As in the toolbar, wrangler entries need a wrangler on the first annotation and the same
		// class on all others.
		if (null != wranglerClass && allSameWrangler) {
			SwingAnnotationWrangler.get(selection.get(0)).contribute(context,
					menuBuilder, this, selection);
		}
	}

	public AnnotationTool getAnnotationTool() {
		return this.annotationTool;
	}

	/**
	 * @see com.belsatro.jadice.swing.internal.annotation.editors.SwingAnnotationEditor#startGesture(com.belsatro.jadice.swing.internal.tool.Gesture)
	 */
	public void startGesture(Gesture gesture) {
		// Gestures are handed to the AnnotationTool, which holds the active gesture.
		this.annotationTool.startGesture(gesture);
	}

	/**
	 * @see com.belsatro.jadice.swing.internal.annotation.editors.SwingAnnotationEditor#endGesture(boolean)
	 */
	public void endGesture(boolean gestureFinished) {
		this.annotationTool.endGesture(gestureFinished);
	}

	/**
	 * @see com.belsatro.jadice.swing.internal.annotation.editors.SwingAnnotationEditor#getActiveGesture()
	 */
	public Gesture getActiveGesture() {
		return this.annotationTool.getActiveGesture();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.belsatro.jadice.swing.internal.gui.HoverToolbar#isToolActiveOnTargetPage
	 * ()
	 */
	@Override
	protected boolean isToolActiveOnTargetPage(EditEvent se) {
		// Expects a mouse event (otherwise the cast throws). Active only when the pointer is over
		// a selection point and the event's page is the same object as the tool's current page.
		return AnnotationTool.isOverSelectionPoint((MouseEditEvent) se,
				getSelection())
				&& annotationTool.getCurrentPage() == se.getPage();
	}

	@Override
	public Page getActivePage() {
		// The page, bounds and render controls all come from the AnnotationTool's current page.
		return annotationTool.getCurrentPage();
	}

	@Override
	public Rectangle getCurrentPageRenderBounds() {
		return annotationTool.getCurrentPageRenderBounds();
	}

	@Override
	public RenderControls getCurrentPageRenderControls() {
		return annotationTool.getCurrentPageRenderControls();
	}

}
