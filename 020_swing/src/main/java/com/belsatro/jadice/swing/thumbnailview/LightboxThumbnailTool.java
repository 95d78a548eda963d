package com.belsatro.jadice.swing.thumbnailview;

import com.belsatro.jadice.document.config.Jadice;
import com.belsatro.jadice.swing.internal.gui.HoverButton;
import com.belsatro.jadice.swing.internal.gui.HoverButtonUI;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.jadice.swing.tool.Tool;
import com.belsatro.jadice.swing.tool.ToolManager;
import com.belsatro.jadice.swing.util.UI;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.edt.CallOnEDT;
import com.belsatro.util.swing.effect.EffectContainer;
import com.belsatro.util.swing.effect.EffectLayout.Constraints;
import com.belsatro.util.swing.effect.EffectLayout.Edge;
import com.belsatro.util.swing.effect.FadeBox;
import com.belsatro.util.swing.plaf.LookAndFeelAddons;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Enables the visualization of the pages in a bottom-overlay
 *
 */
public class LightboxThumbnailTool extends Tool {

	static {
		// Registered in the static initializer so the addon is contributed before any instance
		// field initializer reads the LightboxThumbnailTool.* keys from UIManager.
		LookAndFeelAddons.contribute(new LightboxThumbnailToolComponentAddon());
	}

	private final FadeBox lightBox;
	private final FadeBox activator;
	private final JScrollPane thumbnailScrollPane;
	private final Timer activateTimer;
	private final ThumbnailView thumbnailView;
	private boolean autoActivate;
	private boolean autoDeactivate;
	private final JButton closeButton;
	private final JToggleButton pinButton = new JToggleButton();
	private HierarchyListener installListener;
	private PageView listenedView;
	/**
	 * Both margins are percentages of the light box's preferred height and set the height of the
	 * bottom hot band in isHot. The deactivation margin applies while the box is enabled, the
	 * activation margin otherwise.
	 */
	private int deactivationMargin = UIManager
			.getInt("LightboxThumbnailTool.deactivationMargin");
	private int activationMargin = UIManager
			.getInt("LightboxThumbnailTool.activationMargin");

	public LightboxThumbnailTool() {
		// One-shot and coalesced. handleMouseEvent starts it only when it is idle, so a burst of
		// mouse moves leads to a single autoUpdateState call after the delay.
		activateTimer = new Timer(UIManager
				.getInt("LightboxThumbnailTool.delay"), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				autoUpdateState();
			}
		});
		activateTimer.setRepeats(false);
		activateTimer.setCoalesce(true);
		thumbnailView = Jadice.create(ThumbnailView.class);
		thumbnailView.setOpaque(false);
		thumbnailView.setForeground(UIManager
				.getColor("LightboxThumbnailTool.foreground"));
		thumbnailView.setSelectionForeground(UIManager
				.getColor("LightboxThumbnailTool.selectionForeground"));
		thumbnailView.setSelectionBackground(UIManager
				.getColor("LightboxThumbnailTool.selectionBackground"));

		thumbnailScrollPane = new JScrollPane(thumbnailView);
		thumbnailScrollPane
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		thumbnailScrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		thumbnailScrollPane.setBorder(null);
		thumbnailScrollPane.setOpaque(false);
		thumbnailScrollPane.getViewport().setOpaque(false);
		thumbnailScrollPane.getViewport().setBackground(null);

		final Box bx = new Box(BoxLayout.PAGE_AXIS);
		bx.setOpaque(false);
		closeButton = new HoverButton(new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				setLightboxVisible(false);
			}
		});
		closeButton.setMinimumSize(new Dimension(24, 24));
		bx.add(closeButton);
		pinButton.setUI(new HoverButtonUI());
		pinButton.setIcon(UIManager
				.getIcon("LightboxThumbnailTool.icons.pin.un-pinned"));
		pinButton.setSelectedIcon(UIManager
				.getIcon("LightboxThumbnailTool.icons.pin.pinned"));
		pinButton.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				boolean pinned = (e.getStateChange() == ItemEvent.SELECTED);
				propagatePropertyChange("pin", !pinned, pinned);
			}
		});
		bx.add(pinButton);

		final Box bc = new Box(BoxLayout.LINE_AXIS);
		bc.setOpaque(false);
		bx.setAlignmentY(Component.TOP_ALIGNMENT);
		bc.add(bx);
		bc.add(UI.createRelatedHorizontalGap(bc, bx, thumbnailScrollPane));
		thumbnailScrollPane.setAlignmentY(Component.TOP_ALIGNMENT);
		bc.add(thumbnailScrollPane);

		closeButton.setIcon(UIManager
				.getIcon("LightboxThumbnailTool.icons.button.close"));

		// Starts fully transparent and disabled. Its enabled flag is the state that isActive
		// reports.
		lightBox = new FadeBox(bc, 1, 0);
		lightBox.setAnimationSteps(3);
		lightBox.setAlphaImmediate(0);
		lightBox.setEnabled(false);
		lightBox.setBorder(UIManager
				.getBorder("LightboxThumbnailTool.border"));

		// create the hover
		final HoverButton hover = new HoverButton(new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				setLightboxVisible(true);
			}
		});
		hover.setIcon(UIManager
				.getIcon("LightboxThumbnailTool.icons.button.open"));
		hover.setMargin(new Insets(0, 10, 6, 10));
		hover.setVerticalAlignment(SwingConstants.TOP);
		final Box hc = new Box(BoxLayout.LINE_AXIS);
		hc.add(hover);
		activator = new FadeBox(hc, 1, 0);
		activator.setAlphaImmediate(0);
		activator.setBorder(UIManager.getBorder("Jadice.hover.border"));
		activator.setEnabled(false);
		// autoActivate is already false, so this call fires no event. setAutoDeactivate(true) does
		// change the value, so it shows the pin button, unpins and fires "autoDeactivate".
		setAutoActivate(false);
		setAutoDeactivate(true);
	}

	@Override
	protected void setEnabled(boolean newValue) {
		// Enabling does nothing unless the manager's view component is a PageView.
		if (newValue) {
			if (null == getManager()
					|| null == getManager().getViewComponent()
					|| !(getManager().getViewComponent() instanceof PageView)) {
				return;
			}

			final PageView pv = (PageView) getManager().getViewComponent();
			EffectContainer ec = EffectContainer.get(pv);
			removeInstallListener();

			// The PageView is not inside an EffectContainer yet. Installation waits for a
			// hierarchy change that puts it in one, and the listener removes itself after the
			// first install.
			if (null == ec) {
				installListener = new HierarchyListener() {
					@Override
					public void hierarchyChanged(HierarchyEvent e) {
						EffectContainer ec = EffectContainer.get(pv);
						if (null != ec) {
							install(pv, ec);
							removeInstallListener();
						}
					}
				};
				listenedView = pv;
				pv.addHierarchyListener(installListener);
			} else
				install(pv, ec);
		} else {
			if (null != lightBox)
				uninstall();
		}
	}

	@Override
	protected void handleMouseMoved(MouseEditEvent e, boolean fdSelection) {
		handleMouseEvent();
	}

	@Override
	protected void handleMouseExited(MouseEditEvent e, boolean fdSelection) {
		handleMouseEvent();
	}

	/**
	 * While the box is visible or auto-activation is on, the check waits for the timer. Otherwise
	 * it runs at once so the activator reacts without delay.
	 */
	private void handleMouseEvent() {
		if (lightBox.isVisible() || autoActivate) {
			if (!activateTimer.isRunning())
				activateTimer.start();
		} else
			autoUpdateState();
	}

	/**
	 * The zone is hot when the mouse is over the activator or in a band at the bottom of the
	 * visible page area. With a visible height of 600, a preferred bar height of 120 and margin
	 * 100, the band starts at y = 600 - 120 = 480. With margin 130 it starts at 600 - 156 = 444,
	 * so an open bar tolerates the mouse a little higher.
	 */
	private boolean isHot() {
		if (activator.getMousePosition(true) != null)
			return true;

		// The cast assumes the manager's view component is still a PageView.
		final PageView pv = (PageView) getManager().getViewComponent();
		if (pv.getPageCount() == 0)
			return false;

		final Rectangle r = pv.getVisibleRect();
		final int h = lightBox.getPreferredSize().height;
		final int margin = lightBox.isEnabled() ? getDeactivationMargin() : getActivationMargin();
		// The product is taken before the division, so the band height is not truncated to a whole
		// multiple of the bar height.
		final int y = r.y + r.height - h * margin / 100;
		final Point p = pv.getMousePosition(true);
		if (null == p)
			return false;
		return p.y > y;
	}

	/**
	 * May be called repeatedly. Each component is removed only while it still has a parent, and
	 * the thumbnail view is detached from the page view.
	 */
	private void uninstall() {
		removeInstallListener();
		if (null == lightBox)
			return;
		activateTimer.stop();
		final Container c = lightBox.getParent();
		if (null != c)
			c.remove(lightBox);

		thumbnailView.setPageView(null);

		if (null == activator)
			return;
		final Container c2 = activator.getParent();
		if (null != c2)
			c2.remove(activator);
	}

	private void removeInstallListener() {
		if (null != installListener) {
			listenedView.removeHierarchyListener(installListener);
			installListener = null;
			listenedView = null;
		}
	}

	@Override
	protected void setManager(ToolManager tm) {
		super.setManager(tm);
		// Leaving a manager removes the overlay from the page view's container.
		if (tm == null) {
			uninstall();
		}
	}

	/**
	 * Adds each component only if it is not already a child of ec, so repeated installs do not
	 * duplicate them. The page view is bound only together with the first add of the light box.
	 */
	private JComponent install(PageView pv, EffectContainer ec) {
		if (lightBox.getParent() != ec) {
			thumbnailView.setPageView(pv);
			ec.add(lightBox, Constraints.fill(Edge.BOTTOM, false, true));
		}

		if (activator.getParent() != ec) {
			ec.add(activator, Constraints.relative(Edge.BOTTOM, 0, false, true));
		}
		return lightBox;
	}

	/**
	 * Activates or deactivates the tool (see {@link #setActive(boolean)}) and propagates
	 * the 'thumbnailVisibility' property change.
	 *
	 * @param b <code>true</code> if the <code>LightboxThumbnailTool</code> is to be visible and active
	 */
	@CallOnEDT
	public void setLightboxVisible(boolean b) {
		TGASwingUtil.ensureEventDispatchThread();
		setActive(b);
		// Fired after setActive, so listeners already see the new state. It is fired even when the
		// state already equalled b.
		propagatePropertyChange("thumbnailVisibility", !b, b);
	}

	/**
	 * Returns <code>true</code> if the tool is active, i.e. the thumbnail view is
	 * visible, and <code>false</code> otherwise.
	 * 
	 * @see #setLightboxVisible(boolean)
	 */
	@CallOnEDT
	public boolean isLightboxVisible() {
		TGASwingUtil.ensureEventDispatchThread();
		return isActive();
	}

	@Override
	@CallOnEDT
	public void setActive(boolean active) {
		// Guards calls made before the constructor has assigned lightBox.
		if (null == lightBox) {
			return;
		}

		if (active == isActive()) {
			return;
		}

		// The light box and the activator are never enabled at the same time.
		lightBox.setEnabled(active);
		activator.setEnabled(!active);
		if (active && null != getManager()
				&& getManager().getViewComponent() instanceof PageView) {
			// On opening, scrolls the thumbnail of the page shown in the PageView into view.
			// getCellBounds may return null, and then nothing is scrolled.
			final int currentPageIndex = ((PageView) getManager()
					.getViewComponent()).getCurrentPageIndex();
			final Rectangle r = thumbnailView.getCellBounds(currentPageIndex,
					currentPageIndex);
			if (null != r) {
				thumbnailView.scrollRectToVisible(r);
			}
		}

	}

	@CallOnEDT
	public boolean isActive() {
		return (null != lightBox) && lightBox.isEnabled();
	}

	@CallOnEDT
	public boolean isPinned() {
		return pinButton.isSelected();
	}

	@CallOnEDT
	public void setPinned(boolean b) {
		TGASwingUtil.ensureEventDispatchThread();
		if (pinButton.isSelected() != b) {
			// Changing the selection triggers the item listener, which fires the "pin" property
			// change.
			pinButton.setSelected(b);
		}
	}

	/**
	 * Whether the tool will be activated automatically when a mouse hovers the
	 * bottom edge of the PageView.
	 * 
	 * @param b
	 */
	public void setAutoActivate(boolean b) {
		if (autoActivate != b) {
			autoActivate = b;
			propagatePropertyChange("autoActivate", !b, b);
		}
	}

	/**
	 * @return <code>true</code>if the tool will be activated automatically when a
	 *         mouse hovers the bottom edge of the PageView
	 */
	public boolean isAutoActivate() {
		return autoActivate;
	}

	/**
	 * Whether the tool will be deactivated automatically when the mouse
	 * leaves the LightboxThumbnailTool itself.
	 * 
	 * @param b
	 */
	public void setAutoDeactivate(boolean b) {
		if (autoDeactivate != b) {
			autoDeactivate = b;
			// The pin button is shown only while auto-deactivation is on. Every change of the flag
			// unpins.
			pinButton.setVisible(b);
			setPinned(false);
			propagatePropertyChange("autoDeactivate", !b, b);
		}
	}

	/**
	 * @return <code>true</code> if the tool will be deactivated automatically
	 *         when the mouse leaves the LightboxThumbnailTool itself
	 */
	public boolean isAutoDeactivate() {
		return autoDeactivate;
	}

	protected void autoUpdateState() {
		// In the hot zone the tool either opens the box or offers the activator while the box is
		// hidden.
		if (isHot()) {
			if (autoActivate) {
				setLightboxVisible(true);
			} else {
				activator.setEnabled(!lightBox.isVisible());
			}
		} else {
			// Outside the zone, an unpinned box closes unless the mouse is still over it. The
			// activator is hidden in either case.
			if (autoDeactivate && !(pinButton.isSelected())
					&& (!(lightBox.isVisible()) || (lightBox
							.getMousePosition(true) == null))) {
				setLightboxVisible(false);
			}
			activator.setEnabled(false);
		}
	}

	/**
	 * The lower bound of the deactivation hotzone (in percentage of the preferred height of the thumbnail bar)
	 * @param deactivationMargin
	 */
	public void setDeactivationMargin(int deactivationMargin) {
		this.deactivationMargin = deactivationMargin;
	}

	/**
	 * @return The lower bound of the deactivation hotzone (in percentage of the preferred height of the thumbnail bar)
	 */
	public int getDeactivationMargin() {
		return deactivationMargin;
	}

	/**
	 * The lower bound of the activation hotzone (in percentage of the preferred height of the thumbnail bar)
	 * @param activationMargin
	 */
	public void setActivationMargin(int activationMargin) {
		this.activationMargin = activationMargin;
	}

	/**
	 * @return The lower bound of the activation hotzone (in percentage of the preferred height of the thumbnail bar)
	 */
	public int getActivationMargin() {
		return activationMargin;
	}

	/**
	 * An instance of a ThumbnailView created during {@link #LightboxThumbnailTool()}, thus possible to configure prior
	 * to either activating the Tool or assigning it to a ToolManager.
	 * @return The instance of {@link ThumbnailView} being configured by this {@link LightboxThumbnailTool}.
	 */
	public ThumbnailView getThumbnailView() {
		return thumbnailView;
	}
}
