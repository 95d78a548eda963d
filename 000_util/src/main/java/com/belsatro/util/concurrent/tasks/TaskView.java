/*
 * Shows task events as a running text log: each TaskListener callback turns its event into one
 * line and hands it to append. Registered on a task service, it is called from whatever threads
 * queue, run or finish tasks.
 */
package com.belsatro.util.concurrent.tasks;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A panel listing the task events of the services it listens to, one line each.
 */
public class TaskView extends JPanel implements TaskListener {
	private static final long serialVersionUID = 1L;

	private final JTextArea log = new JTextArea();

	public TaskView() {
		super(new BorderLayout());
		log.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(log);
		scrollPane.setPreferredSize(new Dimension(500, 300));
		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * The callbacks arrive on task and caller threads, so the text area is only touched inside
	 * invokeLater; moving the caret to the document end keeps the newest line scrolled into view.
	 */
	private void append(final String line) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				log.append(line + "\n");
				log.setCaretPosition(log.getDocument().getLength());
			}
		});
	}

	public void taskQueued(Task<?> task, int queued) {
		append("queued (" + queued + " waiting): " + task);
	}

	public void scopeRegistered(Task<?> task, TaskScope<?> scope) {
		append("scope registered: " + task + " -> " + scope);
	}

	public void scopeDeregistered(Task<?> task, TaskScope<?> scope) {
		append("scope deregistered: " + task + " -> " + scope);
	}

	public void taskStarted(Task<?> task) {
		append("started: " + task);
	}

	public void taskCompleted(Task<?> task) {
		append("completed: " + task);
	}

	public void taskFailed(Task<?> task) {
		append("failed: " + task);
	}

	public void taskCancelled(Task<?> task) {
		append("cancelled: " + task);
	}
}
