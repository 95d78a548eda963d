package com.belsatro.jadice.appbase.status;

import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.swing.BasicViewer;
import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.status.SnapIn;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.NonUglyActionButton;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.action.ActionFactory;
import com.belsatro.util.swing.action.CommandAction;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.action.ContextListener;
import com.belsatro.util.swing.action.ContextUtils;
import com.belsatro.util.swing.action.DefaultActionFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * A {@link SnapIn} that represents page information in a compact way. It shows the first, prev, next and last page
 * buttons, a text field showing the current page number and a field showing the total page count. If the user enters
 * a new page number in the text field and hits return the page represented by the entered page number is shown.
 */
public class PageSnapIn extends JPanel implements ContextListener, SnapIn {

	private static final long	serialVersionUID	= 1L;

	/**
	 * The {@link JTextField} holding the current page number formatted as human-readable!
	 */
	protected final JTextField	currentPageNumber;

	/**
	 * The {@link JLabel} holding the total page count formatted as human-readable!
	 */
	protected final JLabel		totalPageCount;

	/**
	 * The {@link Context} found via this SnapIn's {@link Context} hierarchy
	 */
	private final Context ctx;

	private boolean enableFirstLast = true;
	private boolean enablePreviousNext = true;

	private final JButton[] firstLast = new JButton[2];
	private final JButton[] prevNext = new JButton[2];

	private int allocatedNumDigits;

	/**
	 * Constructs a new PageSnapIn
	 */
	public PageSnapIn() {
		super();

		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

		// The context must exist before makeButton, which binds each button's action to it.
		ctx = installContext();
		ctx.addContextChangeListener(this);

		final JLabel l1 = new JLabel(I18N.getBundle(ViewComponent.class).getString("PageSnapIn.page") + " ");
		l1.setFont(getFont());
		add(l1);

		final IconManager iconManager = IconManager.getInstance(PageSnapIn.this.getClass(),
				"/com/belsatro/jadice/swing/resources/jadice-viewer16");
		final DefaultActionFactory aFact = DefaultActionFactory
				.getInstance("/com/belsatro/jadice/swing/resources/actions.properties");

		// First/Prev

		JButton button = makeButton("First", iconManager, aFact);
		// Index 0 of firstLast and prevNext sits left of the page field, index 1 right of it.
		add(firstLast[0] = button);

		button = makeButton("Previous", iconManager, aFact);
		add(prevNext[0] = button);

		// Text field showing current page

		add(currentPageNumber = new JTextField("999999"));
		// The field is measured with six digits and that size is pinned before the real text is
		// set, so typing does not resize it. updateInfo later resizes it by page count.
		currentPageNumber.setBorder(null);
		currentPageNumber.setPreferredSize(currentPageNumber.getPreferredSize());
		currentPageNumber.setText("0");
		currentPageNumber.setFont(getFont());
		currentPageNumber.setHorizontalAlignment(SwingConstants.CENTER);
		currentPageNumber.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final PageView pv = findPageView();
				if(pv == null) {
					return;
				}

				try {
					// The field shows 1-based numbers while the PageView counts from 0.
					// Non-numeric input leaves the page unchanged.
					pv.setCurrentPageIndex(Integer.parseInt(currentPageNumber.getText()) - 1); // Count from 0!
				} catch(final NumberFormatException e1) {
					// invalid input is ignored
				}
			}
		});

		add(prevNext[1] = makeButton("Next", iconManager, aFact));
		add(firstLast[1] = makeButton("Last", iconManager, aFact));

		// Total page label

		final JLabel l2 = new JLabel(" " + I18N.getBundle(ViewComponent.class).getString("PageSnapIn.pageOf") + " ");
		l2.setFont(UIManager.getFont("Panel.font"));
		add(l2);
		add(totalPageCount = new JLabel("999999"));
		// Pinned like the page field, from a six-digit measurement.
		totalPageCount.setPreferredSize(totalPageCount.getPreferredSize());
		totalPageCount.setText("0");
		totalPageCount.setFont(getFont());
		totalPageCount.setHorizontalAlignment(SwingConstants.CENTER);

		updateNavButtons();
	}

	/**
	 * Install a context derived from the current's hierarchy context
	 */
	protected Context installContext() {
		return Context.install(this, Context.Children.ALL, Context.Ancestors.ALL);
	}

	/**
	 * The flags control only visibility, not enabled state.
	 */
	private void updateNavButtons() {
		for (JButton b : prevNext) {
			b.setVisible(enablePreviousNext);
		}
		for (JButton b : firstLast) {
			b.setVisible(enableFirstLast);
		}
	}

	private JButton makeButton(final String name, final IconManager iconManager, final ActionFactory aFact) {
		final CommandAction action = aFact.getAction(ctx, "PageSnapIn_" + name);
		final JButton button = new NonUglyActionButton(action);

		button.setFocusable(false);
		button.setText(null);
		button.setRolloverEnabled(false);
		button.setBorderPainted(true);
		button.setBorder(new EmptyBorder(0, 3, 0, 3));
		button.setContentAreaFilled(false);

		button.setIcon(iconManager.getIcon("PageSnapIn." + name, 1));

		return button;
	}

	/**
	 * Called if the relevant content of the {@link PageView} has changed
	 */
	protected void updateInfo() {
		TGASwingUtil.invokeLater(new Runnable() {

			@Override
			public void run() {
				final PageView pv = findPageView();

				// Without a PageView or document, both fields show "-" and the page field cannot
				// be edited.
				if(pv != null && pv.getDocument() != null) {

					if(!currentPageNumber.isEnabled()) {
						currentPageNumber.setEnabled(true);
						currentPageNumber.setEditable(true);
					}

					// Calculate and update page count
					final String pageCountText = Integer.toString(pv.getPageCount());
					if(!pageCountText.equals(totalPageCount.getText())) {
						totalPageCount.setText(pageCountText);
					}
					// And the page index
					final String pageNumberText = Integer.toString(pv.getCurrentPageIndex() + 1);
					if(!pageNumberText.equals(currentPageNumber.getText())) {
						currentPageNumber.setText(pageNumberText);
					}

					// An empty document leaves the page field visible but disabled.
					currentPageNumber.setEnabled(pv.getPageCount() > 0);
				} else {
					totalPageCount.setText("-");
					currentPageNumber.setText("-");
					currentPageNumber.setEnabled(false);
					currentPageNumber.setEditable(false);
				}

				adjustWidgetWidthsToPageCount(pv);
			}

			/**
			 * Adjusts the width of the two fields that show the current page number and the total page count.
			 * They are sized for at least five digits, and wider if the document's page count needs it.
			 * This prevents on one hand the SnapIn to grow and shrink dramatically and on the other hand the page count to
			 * be cut off.
			 *
			 * @param pageView the {@link PageView} to find the document from
			 */
			private void adjustWidgetWidthsToPageCount(final PageView pageView) {
				// digits = max(ceil(log10(pageCount)), 4) + 1, so at least 5. For 0 or 1 pages it
				// is 5, for 99999 or 100000 it is 6, and for 250000 it is ceil(5.40) + 1 = 7. Int
				// page counts stay at most 11, within the 18-character source string.
				int digits = (int)Math.max(Math.ceil(Math.log10((pageView != null && pageView.getDocument() != null) ? pageView
						.getDocument()
						.getPageCount() : 1)), 4) + 1;
				// allocatedNumDigits starts at 0, so the first run always sets both sizes. Later
				// runs only act when the digit count changes.
				if(digits != allocatedNumDigits) {
					String text = "999999999999999999".substring(0, digits);
					// A fresh borderless field is measured because currentPageNumber's own
					// preferred size is pinned and would return the old value.
					final JTextField tf = new JTextField(text);
					tf.setBorder(null);
					currentPageNumber.setPreferredSize(tf.getPreferredSize());

					final JLabel l = new JLabel(text);
					totalPageCount.setPreferredSize(l.getPreferredSize());
					allocatedNumDigits = digits;
				}
			}
		});
	}

	/*
	 * (Javadoc copied from supertype method)
	 * @see com.belsatro.util.swing.action.ContextListener#contextChanged(com.belsatro.util.swing.action.Context)
	 */
	@Override
	public void contextChanged(final Context ctx) {
		// The passed context is not used. findPageView searches the context installed in the
		// constructor.
		updateInfo();
	}

	public void init() {
		// nothing
	}

	/**
	 * Finds the appropriate {@link PageView} to use from the context of this {@link PageSnapIn}.
	 * 
	 * @return the {@link PageView} found in the {@link Context} hierarchy or <code>null</code> if there is none
	 */
	private PageView findPageView() {
		// Unlike DocumentStatusMessageSnapIn, a BasicViewer's PageView is preferred over a
		// PageView found directly.
		final BasicViewer bv = ContextUtils.findFirst(ctx, BasicViewer.class);
		final PageView pv;
		if(null != bv) {
			pv = bv.getPageView();
		} else {
			pv = ContextUtils.findFirst(ctx, PageView.class);
		}
		return pv;
	}

	public boolean isEnableFirstLast() {
		return enableFirstLast;
	}

	/**
	 * Enables/disables the &quot;first&quot; and &quot;last&quot; buttons at the
	 * left and right side of the SnapIn.
	 */
	public void setEnableFirstLast(boolean enableFirstLast) {
		this.enableFirstLast = enableFirstLast;
		updateNavButtons();
	}

	public boolean isEnablePreviousNext() {
		return enablePreviousNext;
	}

	/**
	 * Enables/disables the &quot;next&quot; and &quot;previous&quot; buttons next to
	 * the current page number field.
	 */
	public void setEnablePreviousNext(boolean enablePreviousNext) {
		this.enablePreviousNext = enablePreviousNext;
		updateNavButtons();
	}
}
