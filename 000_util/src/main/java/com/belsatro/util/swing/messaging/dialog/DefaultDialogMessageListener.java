package com.belsatro.util.swing.messaging.dialog;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import com.belsatro.util.swing.messaging.Message;
import com.belsatro.util.swing.messaging.MessageListener;
import com.belsatro.util.swing.messaging.MessageResult;

/**
 * Shows each message in a modal dialog owned by the parent's window, centred on the screen or, if
 * so set, on the parent. A question is answered with yes or no, given as
 * {@link MessageResult#BOOLEAN_DECISION} (<code>false</code> also when the dialog is closed).
 */
public class DefaultDialogMessageListener implements MessageListener {
	private static final DefaultDialogMessageListener INSTANCE = new DefaultDialogMessageListener();

	private boolean centerOnParent;

	public static DefaultDialogMessageListener getInstance() {
		return INSTANCE;
	}

	public void setCenterOnParent(boolean centerOnParent) {
		this.centerOnParent = centerOnParent;
	}

	public MessageResult displayMessage(Component parent, Message message) {
		final boolean question = message.getType() == Message.Type.QUESTION;
		final int messageType;
		switch (message.getType()) {
		case WARNING:
			messageType = JOptionPane.WARNING_MESSAGE;
			break;
		case ERROR:
			messageType = JOptionPane.ERROR_MESSAGE;
			break;
		case QUESTION:
			messageType = JOptionPane.QUESTION_MESSAGE;
			break;
		default:
			messageType = JOptionPane.INFORMATION_MESSAGE;
		}
		final JOptionPane pane = new JOptionPane(message.getText(), messageType,
				question ? JOptionPane.YES_NO_OPTION : JOptionPane.DEFAULT_OPTION);
		final JDialog dialog = pane.createDialog(parent, message.getTitle());
		if (!centerOnParent) {
			dialog.setLocationRelativeTo(null);
		}
		dialog.setVisible(true);
		dialog.dispose();
		final MessageResult result = new MessageResult();
		if (question) {
			result.put(MessageResult.BOOLEAN_DECISION, Boolean.valueOf(Integer.valueOf(JOptionPane.YES_OPTION).equals(pane.getValue())));
		}
		return result;
	}
}
