/*
 * Builds and shows a context menu when a mouse event is the platform popup trigger. Items come
 * from three sources in order: the tool manager's menu contributors, then this tool's fixed
 * contributors, then the view component itself. A subclass can rearrange them in postprocessMenu
 * before the Swing popup is created. While a popup is shown, the UIManager setting
 * PopupMenu.consumeEventOnClose is turned off, and its earlier value is restored at the next mouse
 * event this tool handles.
 */
package com.belsatro.jadice.swing.tool;

import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.menu.BasicMenuBuilder;
import com.belsatro.util.swing.menu.ContributionContext;
import com.belsatro.util.swing.menu.MenuContributor;
import com.belsatro.util.swing.menu.SwingMenus;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * This tool displays a popup menu as a reaction on a PopupTriggerEvent.
 * 
 * 
 */
public class PopupMenuTool extends Tool {

	private static class PopupContributionContext implements ContributionContext {

		private final MouseEditEvent event;
		private final Context context;

		PopupContributionContext(final MouseEditEvent event, final Context context) {
			this.event = event;
			this.context = context;
		}

		@Override
		public EventObject getEvent() {
			return this.event;
		}

		@Override
		public Context getContext() {
			return this.context;
		}

		@Override
		public String getMenuType() {
			return "ContextMenu";
		}
	}

	private final List<MenuContributor> fixedContributors = new ArrayList<MenuContributor>();
	/**
	 * Holds the UIManager value saved when a popup was shown; it is null whenever there is nothing
	 * to restore.
	 */
	private Boolean resetConsumeEventOnClose;

	/**
	 * @see Tool#handleMouseClicked(MouseEditEvent, boolean)
	 */
	@Override
	protected void handleMouseClicked(final MouseEditEvent event, final boolean toolIsSelected) {
		// Pressed, released and clicked all forward here, because platforms differ in which mouse
		// event reports isPopupTrigger.
		lauchPopup(event);
	}

	/**
	 * @see Tool#handleMousePressed(MouseEditEvent, boolean)
	 */
	@Override
	protected void handleMousePressed(final MouseEditEvent event, final boolean toolIsSelected) {
		lauchPopup(event);
	}

	/**
	 * @see Tool#handleMouseReleased(MouseEditEvent, boolean)
	 */
	@Override
	protected void handleMouseReleased(final MouseEditEvent event, final boolean toolIsSelected) {
		lauchPopup(event);
	}

	private void lauchPopup(final MouseEditEvent event) {
		// The saved value is put back before the trigger check, so any later mouse event restores
		// it, not only another popup trigger.
		if (null != this.resetConsumeEventOnClose) {
			// reset consume event
			UIManager.put("PopupMenu.consumeEventOnClose", this.resetConsumeEventOnClose);
			this.resetConsumeEventOnClose = null;
		}

		if (!event.getInputEvent().isPopupTrigger()) {
			return;
		}

		final ViewComponent viewComponent = getManager().getViewComponent();
		if (viewComponent == null) {
			return;
		}
		// Triggers outside the visible part of the view are ignored and stay unconsumed.
		if (!viewComponent.getVisibleRect().contains(event.getInputEvent().getX(), event.getInputEvent().getY())) {
			return;
		}

		event.consume();

		Context ctx = Context.get(viewComponent);
		if (ctx == null) {
			ctx = Context.install(viewComponent, Context.Children.NONE, Context.Ancestors.ALL);
		}

		final ContributionContext contributionContext = new PopupContributionContext(event, ctx);

		final BasicMenuBuilder.Menu menu = new BasicMenuBuilder.Menu("root", this, null);
		for (final MenuContributor contributor : getManager().getMenuContributors()) {
			// This tool is skipped if the manager lists it among its own contributors.
			if (contributor != this) {
				contributor.contribute(contributionContext, new BasicMenuBuilder(contributor, menu));
			}
		}
		for (final MenuContributor contribution : fixedContributors) {
			contribution.contribute(contributionContext, new BasicMenuBuilder(contribution, menu));
		}
		viewComponent.contribute(contributionContext, new BasicMenuBuilder(viewComponent, menu));

		/**
		 * Allow subclasses a chance to reorganize submenus
		 */
		postprocessMenu(menu);

		final JPopupMenu popupMenu = SwingMenus.createPopupMenu(menu);

		if (popupMenu.getComponentCount() > 0) {
			// With the setting off, the click that closes the popup is passed on to the view
			// instead of being swallowed.
			this.resetConsumeEventOnClose = UIManager.getBoolean("PopupMenu.consumeEventOnClose");
			UIManager.put("PopupMenu.consumeEventOnClose", false);
			// getX and getY are view component coordinates, matching the component the popup is
			// shown on.
			popupMenu.show(getManager().getViewComponent(), event.getX(), event.getY());
		}
	}

	/**
	 * Allows subclasses to reorganize sub-menus.
	 * 
	 * @param root
	 */
	protected void postprocessMenu(final BasicMenuBuilder.Menu root) {

	}

	/**
	 * Basic menu contributors which will be contributed
	 * 
	 */
	public List<MenuContributor> getFixedContributors() {
		// Must be called on the event dispatch thread; the live list is returned, so callers edit
		// it in place.
		TGASwingUtil.ensureEventDispatchThread();
		return this.fixedContributors;
	}
}
