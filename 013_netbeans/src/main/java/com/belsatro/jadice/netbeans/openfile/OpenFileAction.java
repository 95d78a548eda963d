package com.belsatro.jadice.netbeans.openfile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;

import org.openide.windows.WindowManager;

/**
 * File menu entry: opens the files chosen in a file chooser, which starts in the folder of the
 * file opened last.
 */
public final class OpenFileAction implements ActionListener {

	public void actionPerformed(ActionEvent e) {
		List<String> recent = RecentFiles.getRecentFiles();
		JFileChooser chooser = new JFileChooser(recent.isEmpty() ? null : new File(recent.get(0)).getParentFile());
		chooser.setMultiSelectionEnabled(true);
		if (chooser.showOpenDialog(WindowManager.getDefault().getMainWindow()) == JFileChooser.APPROVE_OPTION) {
			for (File file : chooser.getSelectedFiles()) {
				DefaultOpenFileImpl.openFile(file);
			}
		}
	}
}
