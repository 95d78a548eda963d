/*
 * Shows a status-bar page control: first and previous buttons, an editable current-page field,
 * next and last buttons, and a total page count. A context installed on the panel reports changes.
 * Each change schedules updateInfo, which finds the page view, refreshes both numbers and resizes
 * the widgets to the digit count of the page total. Typing a number and pressing Enter jumps to
 * that page.
 */
package com.belsatro.jadice.netbeans.tools.viewer;

import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.netbeans.actions.JadiceActions;
import com.belsatro.jadice.netbeans.actions.JadiceActions.JadiceActionsException;
import com.belsatro.jadice.swing.BasicViewer;
import com.belsatro.jadice.swing.ViewComponent;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.status.SnapIn;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.NonUglyActionButton;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.action.ContextListener;
import com.belsatro.util.swing.action.ContextUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * A SnapIn to control pagination
 *
 */
public class PageSnapIn extends JPanel implements ContextListener, SnapIn {

	private static final long serialVersionUID = 1L;

	protected JTextField currentPageNumber;
	protected JLabel totalPageCount;

	private Context ctx;

	/**
	 * The digit width the two number widgets are sized for; 0 until the first update, so the first
	 * call always resizes.
	 */
	private int allocatedNumDigits;

	private static final Logger logger = LoggerFactory.getLogger(PageNavScrollBarSnapIn.class);

	public PageSnapIn() {
		try {
			setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

			// Watches this panel's children and ancestors, so a viewer placed around it can be
			// found later.
			ctx = Context.install(this, Context.Children.ALL, Context.Ancestors.ALL);
			ctx.addContextChangeListener(this);

			JLabel title = new JLabel(I18N.getBundle(ViewComponent.class).getString("PageSnapIn.page") + " ");
			title.setFont(getFont());
			add(title);

			IconManager im = IconManager.getInstance(getClass(), "/com/belsatro/jadice/netbeans/icons/jadice-viewer16"); //$NON-NLS-1$

			add(makeButton("First", im, "Actions/Navigation/firstPage.instance")); //$NON-NLS-1$
			add(makeButton("Previous", im, "Actions/Navigation/previousPage.instance")); //$NON-NLS-1$
			// The preferred size is measured with six digits, then fixed, before the real text "0"
			// is set.
			currentPageNumber = new JTextField("999999");
			currentPageNumber.setBorder(null);
			currentPageNumber.setPreferredSize(currentPageNumber.getPreferredSize());
			currentPageNumber.setText("0");
			currentPageNumber.setFont(getFont());
			currentPageNumber.setHorizontalAlignment(JTextField.CENTER);
			currentPageNumber.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					PageView pageView = findPageView();
					if (pageView != null) {
						try {
							// The field shows 1-based numbers while the view uses 0-based indexes,
							// so entering 3 selects index 2. Text that is not a number is ignored.
							int p = Integer.parseInt(currentPageNumber.getText());
							pageView.setCurrentPageIndex(p - 1);
						} catch (NumberFormatException x) {
							// ignore
						}
					}
				}
			});
			add(currentPageNumber);
			add(makeButton("Next", im, "Actions/Navigation/nextPage.instance")); //$NON-NLS-1$
			add(makeButton("Last", im, "Actions/Navigation/lastPage.instance")); //$NON-NLS-1$

			JLabel of = new JLabel(" " + I18N.getBundle(ViewComponent.class).getString("PageSnapIn.pageOf") + " ");
			of.setFont(UIManager.getFont("Panel.font"));
			add(of);

			totalPageCount = new JLabel("999999");
			totalPageCount.setPreferredSize(totalPageCount.getPreferredSize());
			totalPageCount.setText("0");
			totalPageCount.setFont(getFont());
			totalPageCount.setHorizontalAlignment(JTextField.CENTER);
			add(totalPageCount);

		} catch (JadiceActionsException ex) {
			logger.error("Could not create Navigationbutton for PageNavScrollBarSnapIn", ex);
		}
	}

	private JButton makeButton(String name, IconManager im, String path) throws JadiceActionsException {
		Action action = JadiceActions.getAction(path);

		JButton b = new NonUglyActionButton(action);
		b.setFocusable(false);
		b.setText(null);
		b.setRolloverEnabled(false);
		b.setBorderPainted(true);
		b.setBorder(new EmptyBorder(0, 3, 0, 3));
		b.setContentAreaFilled(false);
		b.setIcon(im.getIcon("PageSnapIn." + name, 1));
		return b;
	}

	protected void updateInfo() {
		// The refresh is deferred as a Runnable, so several context changes each queue their own
		// update.
		TGASwingUtil.invokeLater(new Runnable() {
			public void run() {
				PageView pageView = findPageView();

				if (pageView != null && pageView.getDocument() != null) {
					// Re-enables the field after the no-document state disabled it.
					if (!PageSnapIn.this.currentPageNumber.isEnabled()) {
						PageSnapIn.this.currentPageNumber.setEnabled(true);
						PageSnapIn.this.currentPageNumber.setEditable(true);
					}

					String tpc = Integer.toString(pageView.getPageCount());
					// Text is set only when it differs, which avoids needless revalidation and
					// repainting.
					if (!tpc.equals(PageSnapIn.this.totalPageCount.getText())) {
						PageSnapIn.this.totalPageCount.setText(tpc);
					}
					String cpn = Integer.toString(pageView.getCurrentPageIndex() + 1);
					if (!cpn.equals(PageSnapIn.this.currentPageNumber.getText())) {
						PageSnapIn.this.currentPageNumber.setText(cpn);
					}
					// A document with zero pages leaves the field disabled.
					PageSnapIn.this.currentPageNumber.setEnabled(pageView.getPageCount() > 0);
				} else {
					// Without a page view or document, both numbers show "-" and the field cannot
					// be edited.
					PageSnapIn.this.totalPageCount.setText("-");
					PageSnapIn.this.currentPageNumber.setText("-");
					PageSnapIn.this.currentPageNumber.setEnabled(false);
					PageSnapIn.this.currentPageNumber.setEditable(false);
				}

				adjustWidgetWidthsToPageCount(pageView);

			}

			private void adjustWidgetWidthsToPageCount(PageView pageView) {
				// Without a document, one page is assumed, which gives the minimum width.
				int pageCount = pageView != null && pageView.getDocument() != null ? pageView.getDocument().getPageCount() : 1;
				// The width is the digit count of the page total with a floor of 4, plus one spare
				// digit. For 12345 pages, log10 is about 4.09, which rounds up to 5, giving 6
				// digits. For 1 page, 0 is raised to 4, giving 5.
				int digitsToAllocate = (int) Math.max(Math.ceil(Math.log10(pageCount)), 4) + 1;
				if (digitsToAllocate != allocatedNumDigits) {
					// The template holds at most 18 nines, so the widest size is 18 digits.
					String templateText = "999999999999999999".substring(0, digitsToAllocate);
					JTextField cpnTemplate = new JTextField(templateText);
					cpnTemplate.setBorder(null);
					// Sizes are measured from throwaway widgets showing the template, e.g. "99999"
					// for 5 digits.
					PageSnapIn.this.currentPageNumber.setPreferredSize(cpnTemplate.getPreferredSize());
					JLabel tpcTemplate = new JLabel(templateText);
					PageSnapIn.this.totalPageCount.setPreferredSize(tpcTemplate.getPreferredSize());
					allocatedNumDigits = digitsToAllocate;
				}
			}
		});
	}

	public void contextChanged(Context source) {
		// Any context change triggers a full refresh rather than a targeted one.
		updateInfo();
	}

	private PageView findPageView() {
		// A viewer's page view takes precedence over a bare PageView found in the context; the
		// result is null if neither is found.
		BasicViewer vwr = ContextUtils.findFirst(ctx, BasicViewer.class);
		PageView pageView;
		if (null != vwr)
			pageView = vwr.getPageView();
		else
			pageView = ContextUtils.findFirst(ctx, PageView.class);
		return pageView;
	}
}
