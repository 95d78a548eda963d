package com.belsatro.jadice.appbase.status;

import com.belsatro.jadice.appbase.Reloadable;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.util.ExtResourceBundle;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.swing.BasicViewer;
import com.belsatro.jadice.swing.pageview.PageView;
import com.belsatro.jadice.swing.status.SnapIn;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.action.Context;
import com.belsatro.util.swing.action.ContextListener;
import com.belsatro.util.swing.action.ContextUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * A simple {@link SnapIn} that displays the document's {@link Document#getState() state} and the tool manager's status feedback.
 * A custom message for different document states can be provided via a {@link ExtResourceBundle}. The document state
 * messages must be defined with this key: <code>State.<i>&lt;state simple classname&gt;</i>.<i>&lt;state name&gt;</i></code>.
 * No message is shown for the ready state.
 * These keys, for example, might look like this:
 * <pre class="htmlcode">
 * # State.BasicState
 * State.BasicState.empty       = There is no loaded document
 * State.BasicState.opening     = The document is loading right now
 * State.BasicState.prepared    = Everything is ready for this document
 * State.BasicState.failed      = Error while loading the document
 * </pre>
 * 
 * A custom status feedback message can be provided using this key: <code>ToolFeedback.&lt;statusfeedback&gt;</code>
 * with everything from the first <code>;</code> on (including preceding whitespace) removed and spaces replaced by
 * underscores.
 * These keys, for example, might look like this:
 * <pre class="htmlcode">
 * # ToolFeedback.
 * ToolFeedback.Biro = Click to draw with a ballpoint pen
 * ToolFeedback.Text_Stamp = Click to type on the current page
 * ToolFeedback.Rubber_Stamp = Click to apply a rubber stamp onto the current page
 * </pre>
 */
public class DocumentStatusMessageSnapIn extends JLabel implements ContextListener, SnapIn, Reloadable {

	private static final long	serialVersionUID	= 1L;

	private static final ExtResourceBundle	CORE_DOCUMENT_BUNDLE = I18N.getBundle(Document.class);
	private static final ExtResourceBundle	MY_BUNDLE = I18N.getBundle(DocumentStatusMessageSnapIn.class);

	/**
	 * The {@link PageView} whose information this SnapIn shows
	 */
	protected PageView				pageView;

	private String					statusText;

	/**
	 * Responds to changes of the document and the tools.
	 */
	private final transient PropertyChangeListener				listener		= new PropertyChangeListener() {

		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			// Simply reevaluate the message no matter what exactly
			// happened
			final String propertyName = evt.getPropertyName();
			// Only these three properties affect the message. Other PageView and tool manager
			// events are ignored.
			if("documentState".equals(propertyName) || "document".equals(propertyName) || "statusFeedback".equals(propertyName)) {
				updateInfo();
			}
		}

	};

	/**
	 * The current Context as retrieved from the UI
	 */
	private Context									ctx;

	/**
	 * Constructs a new DocumentStatusMessageSnapIn
	 */
	public DocumentStatusMessageSnapIn() {
		super();

		setFont(UIManager.getFont("Panel.font"));
	}

	/*
	 * (Javadoc copied from supertype method)
	 * @see java.awt.Component#addNotify()
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		// Register context listener
		ctx = Context.get(this);
		final PageView previous = this.pageView;
		// The context is looked up on every addNotify and released again in removeNotify.
		if(null != ctx) {
			ctx.addContextChangeListener(this);

			// Look for a PageView
			contextChanged(ctx);
		}

		// Register listeners
		if(null != this.pageView && this.pageView == previous) {
			pageView.addPropertyChangeListener(listener);
			pageView.getToolManager().addPropertyChangeListener(listener);
		}
	}

	/*
	 * (Javadoc copied from supertype method)
	 * @see java.awt.Component#removeNotify()
	 */
	@Override
	public void removeNotify() {
		// Unregister listeners
		if(null != this.pageView) {
			// Listeners are detached here. addNotify, or contextChanged while displayable,
			// attaches them again.
			pageView.removePropertyChangeListener(listener);
			pageView.getToolManager().removePropertyChangeListener(listener);
		}

		// Unregister context listener
		if(null != ctx) {
			ctx.removeContextChangeListener(this);
			ctx = null;
		}

		super.removeNotify();
	}

	/**
	 * Called if the relevant content of the {@link PageView} has changed
	 */
	protected void updateInfo() {
		// Property events may arrive off the event dispatch thread, so the label is updated there.
		// setText is skipped when the text is unchanged.
		TGASwingUtil.invokeLater(new Runnable() {

			@Override
			public void run() {
				// Calculate new text
				final String newText = resolveStatusMessage();
				// and update update label if needed.
				if(!newText.equals(getText())) {
					setText(newText);
				}
			}
		});
	}

	/**
	 * Sets the status message of this SnapIn to the given text or an empty text if there is no text given.
	 * 
	 * @param text
	 *            <code>String</code> containing the text or <code>null</code> to show the default document state
	 */
	public void setStatusMessage(final String text) {
		// A non-null text takes precedence over document state and tool feedback in
		// resolveStatusMessage until it is reset to null.
		statusText = text;
		if(TGASwingUtil.isEventDispatchThread()) {
			this.setText(resolveStatusMessage());
		} else {
			TGASwingUtil.invokeLater(new Runnable() {
				@Override
				public void run() {
					DocumentStatusMessageSnapIn.this.setText(resolveStatusMessage());
				}
			});
		}
	}

	/*
	 * (Javadoc copied from supertype method)
	 * @see com.belsatro.util.swing.action.ContextListener#contextChanged(com.belsatro.util.swing.action.Context)
	 */
	@Override
	public void contextChanged(final Context newctx) {
		// A PageView found directly in the context is preferred. Otherwise the PageView of a
		// BasicViewer in the context is used, and null when neither exists.
		PageView pageview = ContextUtils.findFirst(newctx, PageView.class);
		if(null == pageview) {
			BasicViewer viewer = ContextUtils.findFirst(newctx, BasicViewer.class);
			if(null != viewer) {
				pageview = viewer.getPageView();
			}
		}

		// Do nothing it the context has not really changed
		if(pageview == this.pageView) {
			return;
		}

		// Unregister listeners
		if(null != pageView) {
			// Listeners move from the old PageView and its tool manager to the new ones.
			pageView.removePropertyChangeListener(listener);
			pageView.getToolManager().removePropertyChangeListener(listener);
		}

		// Ok, context has changed
		this.pageView = pageview;

		// Register again
		if(null != pageView && isDisplayable()) {
			// Listeners are attached here only while displayable. Otherwise addNotify attaches
			// them later.
			pageView.addPropertyChangeListener(listener);
			pageView.getToolManager().addPropertyChangeListener(listener);
		}

		// And make all updates
		updateInfo();
	}

	@Override
	public void destroy() {
		// Unregister  listeners
		if(null != pageView) {
			pageView.removePropertyChangeListener(listener);
			pageView.getToolManager().removePropertyChangeListener(listener);
		}
		if(null != ctx) {
			ctx.removeContextChangeListener(this);
			ctx = null;
		}
	}

	@Override
	public void init() {

	}

	/**
	 * Resolves the status message to be displayed.
	 *
	 * @return the status message
	 */
	protected String resolveStatusMessage() {
		// The status text always comes first
		if(null != statusText) {
			// Precedence is the explicit status text, then a message for a non-ready document
			// state, then a message for the tool's status feedback, else an empty string.
			return statusText;
		}

		// If none is set, we look at the document state
		if(null != this.pageView) {
			if(pageView.getDocument() != null) {
				final Document.State docState = pageView.getDocument().getState();
				// States are compared by reference. A state without a bundle entry falls through
				// to the tool feedback.
				if (docState != Document.BasicState.READY) {
					// Gives keys such as State.BasicState.opening from the class comment, looked
					// up in the Document bundle.
					final String key = "State." + docState.getClass().getSimpleName() + "." + docState.toString();
					if (CORE_DOCUMENT_BUNDLE.hasResource(key)) {
						return CORE_DOCUMENT_BUNDLE.getString(key);
					}
				}
			}

			// Now the status feedback
			final String feedback = pageView.getToolManager().getStatusFeedback();
			if(feedback != null && feedback.length() > 0) {
				// Cuts everything from the first semicolon on, plus any whitespace before it, and
				// turns spaces into underscores. For example, "Text Stamp ; click" becomes
				// "ToolFeedback.Text_Stamp".
				final String key = "ToolFeedback." + feedback.replaceAll("\\s*;.*", "").replace(" ", "_");
				if(MY_BUNDLE.hasResource(key)) {
					return MY_BUNDLE.getString(key);
				}
			}
		}

		return "";
	}

}
