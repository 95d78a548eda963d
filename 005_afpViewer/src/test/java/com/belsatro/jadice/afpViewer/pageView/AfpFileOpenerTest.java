package com.belsatro.jadice.afpViewer.pageView;

import com.belsatro.jadice.afpViewer.tools.AfpLineModeNotSupportedException;
import com.belsatro.jadice.document.internal.codec.InvalidFormatException;
import com.belsatro.jadice.swing.pageview.PageView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AfpFileOpenerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private void open(byte[] content) throws IOException {
		File file = folder.newFile("document.afp");
		Files.write(file.toPath(), content);
		new AfpFileOpener(new PageView()).openDocumentFromFile(file);
	}

	/** A line-mode record: record length, then the structured field introducer at offset 4. */
	@Test(expected = AfpLineModeNotSupportedException.class)
	public void refusesLineModeFile() throws IOException {
		open(new byte[] {0x00, 0x10, 0x00, 0x00, 0x5A, 0x00, 0x0D, (byte) 0xD3, (byte) 0xA8, (byte) 0xA8, 0, 0, 0, 0, 0, 0});
	}

	@Test
	public void refusesNonAfpFile() throws IOException {
		try {
			open("Just some plain text, not a print file.".getBytes(StandardCharsets.US_ASCII));
			throw new AssertionError("not refused");
		} catch (InvalidFormatException e) {
			if (e instanceof AfpLineModeNotSupportedException) {
				throw new AssertionError("refused as line mode", e);
			}
		}
	}
}
