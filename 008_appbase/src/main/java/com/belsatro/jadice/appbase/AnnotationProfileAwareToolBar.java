package com.belsatro.jadice.appbase;

import com.belsatro.jadice.annotation.AnnotationPageSegment;
import com.belsatro.jadice.annotation.profiles.AnnotationFactory;
import com.belsatro.jadice.annotation.profiles.AnnotationProfile;
import com.belsatro.jadice.annotation.profiles.TypeRef;
import com.belsatro.jadice.annotation.profiles.TypeSet;
import com.belsatro.jadice.annotation.profiles.TypeSetElement;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentAdapter;
import com.belsatro.jadice.document.DocumentListener;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegmentEvent;
import com.belsatro.jadice.document.UIDocument;
import com.belsatro.jadice.document.util.ExtResourceBundle;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.jadice.swing.annotation.commands.AnnotationModeCommand;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.tool.ToolManager;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.DropDownToggleButton;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.action.ActionJButton;
import com.belsatro.util.swing.action.Command;
import com.belsatro.util.swing.action.CommandAction;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.action.NonUglyActionJToggleButton;
import com.belsatro.util.swing.toolbar.EllipseJToolBar;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * This class provides a tool bar showing the annotation mode buttons of the
 * given AnnotationProfiles. It listens to the PageView or the documents to
 * changes of profiles. The profile is attached to the Page or the document. If
 * the page has no profile attached, we try to use profile attached to the
 * document. If this is also null the default profile is used.
 */
public class AnnotationProfileAwareToolBar extends EllipseJToolBar {
	private static final long serialVersionUID = 1L;
	
	private static final Logger log = LoggerFactory.getLogger(AnnotationProfileAwareToolBar.class);
	
	/** The current context */
	private final Context context;
	
	/** Picks up the profile of annotation page segments added to the current page */
	private class ProfileUpdateDocumentListener extends DocumentAdapter {
		@Override
		public void pageSegmentAdded(PageSegmentEvent e) {
			// Only annotation segments added to the page now shown in the view can change the
			// toolbar.
			if (!(e.getPageSegment() instanceof AnnotationPageSegment)
					|| pageView.getCurrentPage() != e.getPage()) {
				return;
			}
			
			Document document = pageView.getDocument();
			if (document == null) {
				return;
			}
			
			// Also requires the event page's index in the document to match the view's current
			// index.
			if (pageView.getCurrentPageIndex() != document.getPageIndex(e.getPage())) {
				return;
			}
			final AnnotationPageSegment pageSegment = (AnnotationPageSegment) e.getPageSegment();
			
			// Set a profile on the newly allocated page if it has any. We don't
			// pick up the document profile in this case, since the it probably
			// has been set if necessary - for example when the document was
			// loaded
			if (pageSegment.getAnnotationProfile() != null) {
				// Not forced, so the toolbar is rebuilt only when this profile differs by identity
				// from the current one.
				setProfile(pageSegment.getAnnotationProfile(), false);
			}
		}
	}
	
	private class ProfileUpdatePropertyChangeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if ("document".equals(evt.getPropertyName())) {
				// Moves the document listener from the old to the new document, so only segment
				// events of the shown document reach this toolbar.
				Document oldDoc = (Document) evt.getOldValue();
				Document newDoc = (Document) evt.getNewValue();
				if (oldDoc != null) {
					oldDoc.removeDocumentListener(myDocumentListener);
				}
				
				if (newDoc != null) {
					newDoc.addDocumentListener(myDocumentListener);
					// Uses the document profile here, not a page profile; a null profile becomes
					// the default profile in setProfile.
					setProfile(AnnotationProfile.get(newDoc), false);
				}
			} else if ("currentPageIndex".equals(evt.getPropertyName())) {
				// A page change re-resolves the profile, since the new page may carry its own.
				setProfile(getCurrentProfile(), false);
			}
		}
	}
	
	/**
	 * Returns the AnnotationProfile to be used by the PageView. The default rule is
	 * that a page specific profile overrides the profile attached to the document.
	 * 
	 * @return the profile
	 */
	private AnnotationProfile getCurrentProfile() {
		// Null when there is no document or page; setProfile turns that into the default profile.
		UIDocument documentInView = pageView.getDocument();
		if (documentInView == null) {
			return null;
		}
		
		Page page = pageView.getCurrentPage();
		if (page == null) {
			return null;
		}
		
		AnnotationProfile profile = AnnotationProfile.get(page);
		
		if (profile == null) {
			profile = AnnotationProfile.get(documentInView);
		}
		
		return profile;
	}
	
	private class AnnotationToolRegisterListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Forced, because registering the AnnotationTool decides whether buttons are shown at
			// all, even when the profile is unchanged.
			setProfile(getCurrentProfile(), true);
		}
	}
	
	/** This listens for DocumentChange Events */
	private final DocumentListener myDocumentListener = new ProfileUpdateDocumentListener();
	
	/** The PageView we are connected to */
	private final PageView pageView;
	
	/** The current AnnotationProfile to be used */
	private AnnotationProfile profile;
	
	/**
	 * Creates a new AnnotationProfileAwareToolBar.
	 * 
	 * @param aPageView
	 *            the page view for which to provide annotation buttons
	 * @param context
	 *            the current command context
	 * @throws NullPointerException
	 *             if aPageView is <b>null</b>
	 * @throws NullPointerException
	 *             if context is <b>null</b>
	 */
	public AnnotationProfileAwareToolBar(PageView aPageView, Context context) {
		if (context == null) {
			throw new NullPointerException("Context must not be null.");
		}
		if (aPageView == null) {
			throw new NullPointerException("PageView must not be null.");
		}
		
		this.context = context;
		
		pageView = aPageView;
		// The toolbar follows the view's "document" and "currentPageIndex" properties and the tool
		// manager's registration property for AnnotationTool.
		pageView.addPropertyChangeListener(new ProfileUpdatePropertyChangeListener());
		Document currentDocument = pageView.getDocument();
		if (currentDocument != null) {
			currentDocument.addDocumentListener(myDocumentListener);
		}
		pageView.getToolManager().addPropertyChangeListener(
				ToolManager.getToolPropertyPrefix(AnnotationTool.class) + ".registered",
				new AnnotationToolRegisterListener());
		setFloatable(false);
		// Stays disabled and empty until a rebuild finds an AnnotationTool; the constructor itself
		// does not rebuild.
		setEnabled(false);
		setOrientation(VERTICAL);
		setBorder(BorderFactory.createLineBorder(new Color(98, 98, 98)));
	}
	
	private void addActionToComponent(JComponent component, final Action action) {
		// Inside a drop-down, actions become menu items; anywhere else they become buttons.
		if (component instanceof DropDownToggleButton) {
			((DropDownToggleButton) component).addMenuItemAction(action);
		} else {
			component.add(createButtonForAction(action));
		}
	}
	
	private JComponent createButtonForAction(final Action action) {
		// Actions with an icon become toggle buttons, those without become plain buttons.
		if (null != action.getValue(Action.SMALL_ICON)) {
			return new NonUglyActionJToggleButton(action);
		}
		return new ActionJButton(action);
	}
	
	/** returns the icon for a annotation factory. */
	protected Icon getIcon(AnnotationFactory factory) {
		return getIconResource(factory.getName().toUpperCase(Locale.ENGLISH));
	}
	
	/**
	 * Looks up four keys in order; for a prefix "LINE" the first is "Annotations.icons.TB_LINE"
	 * and the last "Jadice.icons.LINE". Callers upper-case with Locale.ENGLISH so the keys do not
	 * depend on the default locale. Returns null if none is set.
	 */
	private Icon getIconResource(String prefix) {
		Icon icon = UIManager.getIcon("Annotations.icons." + "TB_" + prefix);
		if (icon == null) {
			icon = UIManager.getIcon("Annotations.icons." + prefix);
		}
		if (icon == null) {
			icon = UIManager.getIcon("Jadice.icons." + "TB_" + prefix);
		}
		if (icon == null) {
			icon = UIManager.getIcon("Jadice.icons." + prefix);
		}
		return icon;
	}
	
	/** returns the icon for a annotation factory set. */
	protected Icon getIcon(TypeSet typeSet) {
		return getIconResource(typeSet.getTypeSetName().toUpperCase(Locale.ENGLISH));
	}
	
	/** returns the i8n tool tip for an factory. */
	protected String getToolTip(AnnotationFactory f) {
		return getToolTipStringResource(f.getName(), f.getLabel());
	}
	
	private String getToolTipStringResource(final String prefix, final String label) {
		// A UIManager string wins; otherwise the bundle's type-specific key, then the generic key
		// with the label as argument, and finally the bare label.
		String tooltip = UIManager.getString("Annotations." + prefix + ".tooltip");
		if (null == tooltip) {
			ExtResourceBundle bundle = I18N.getBundle(AnnotationProfileAwareToolBar.class);
			if (bundle.hasResource("annotations.create." + prefix + ".tooltip")) {
				tooltip = bundle.getString("annotations.create." + prefix + ".tooltip", new Object[]{label});
			} else if (bundle.hasResource("annotations.create.tooltip")) {
				tooltip = bundle.getString("annotations.create.tooltip", new Object[]{label});
			} else {
				tooltip = label;
			}
		}
		return tooltip;
	}
	
	/** returns the i8n tool tip for an factory set. */
	protected String getToolTip(TypeSet typeSet) {
		return getToolTipStringResource(typeSet.getTypeSetName(), typeSet.getLabel());
	}
	
	/**
	 * Recursively creates actions for a set of factories.
	 * 
	 * @param typeSet
	 *            the recursively requested annotation factory set to manage.
	 * @param container
	 *            the parent swing component to populate with the actions derived
	 *            from the factories.
	 */
	protected void populateComponent(TypeSet typeSet, JComponent container) {
		// Elements that are neither TypeRef nor TypeSet are skipped.
		for (Iterator it = typeSet.getTypes().iterator(); it.hasNext();) {
			TypeSetElement s = (TypeSetElement) it.next();
			
			if (s instanceof TypeRef) {
				AnnotationFactory type = ((TypeRef) s).getType();
				String factoryName = type.getName();
				Icon icon = getIcon(type);
				
				// if no icon is defined a default fallback will be used for all
				// icons
				if (icon == null) {
					// Icon fallback: the factory's own, then the enclosing set's, then the
					// "STICKY" icon; it can still be null.
					icon = getIcon(typeSet);
				}
				if (icon == null) {
					icon = getIconResource("STICKY");
				}
				String tooltip = getToolTip(type);
				
				AnnotationModeCommand command = new AnnotationModeCommand();
				command.setFactoryNameName(factoryName);
				
				CommandAction action = new CommandAction(context, Arrays.<Command>asList(command), factoryName, type.getLabel(),
						tooltip, null, icon, icon, factoryName, null, KeyEvent.VK_UNDEFINED, null);
				
				// add action to the container
				addActionToComponent(container, action);
			} else if (s instanceof TypeSet) {
				TypeSet ts = (TypeSet) s;
				// A nested set becomes a drop-down filled recursively, so nesting depth follows
				// the profile's set structure.
				DropDownToggleButton tsb = new DropDownToggleButton();
				tsb.setFallbackIcon(getIcon(ts));
				tsb.setToolTipText(getToolTip(ts));
				populateComponent(ts, tsb);
				container.add(tsb);
			}
		}
	}
	
	/** Rebuilds the JToolBar UI client. */
	protected void rebuild() {
		// Swing components may only be changed on the event dispatch thread; calls from other
		// threads re-post themselves there.
		if (TGASwingUtil.isEventDispatchThread()) {
			// Clears the old buttons so a rebuild replaces rather than appends.
			removeAll();
			
			if (pageView.getToolManager().hasTool(AnnotationTool.class)) {
				// Relies on profile having been set by setProfile before the rebuild.
				populateComponent(profile.getTypeSet("toolbar"), this);
				setEnabled(true);
			} else {
				if (log.isInfoEnabled()) {
					log.info("Annotation Toolbar is empty. No AnnotationTool available.");
				}
				setEnabled(false);
			}
			
			// Needed after changing children so the layout and painting pick up the new buttons.
			revalidate();
			repaint();
		} else {
			TGASwingUtil.invokeLater(new Runnable() {
				@Override
				public void run() {
					rebuild();
				}
			});
		}
	}
	
	/**
	 * Checks whether the profile should be updated. The update may be forced if the
	 * boolean <tt>force</tt> is true.
	 * 
	 * @param aProfile
	 *            a new profile that should be applied to the tool bar
	 * @param force
	 *            iff true, the toolbar UI is rebuild in any case.
	 */
	private void setProfile(AnnotationProfile aProfile, boolean force) {
		if (aProfile == null) {
			aProfile = AnnotationProfile.getDefaultProfile();
		}
		
		// Identity comparison; an equal but distinct profile object still triggers a rebuild.
		if (force || profile != aProfile) {
			profile = aProfile;
			rebuild();
		}
	}
}
