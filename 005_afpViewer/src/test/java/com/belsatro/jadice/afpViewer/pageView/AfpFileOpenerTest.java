/*
 * Checks that AfpFileOpener refuses a line-mode AFP file with AfpLineModeNotSupportedException and
 * a plain text file with a different InvalidFormatException. open writes the bytes to a temporary
 * file, opens it on the event dispatch thread and turns a failure inside the Runnable back into
 * the IOException that was thrown.
 */
package com.belsatro.jadice.afpViewer.pageView;

import com.belsatro.jadice.afpViewer.tools.AfpLineModeNotSupportedException;
import com.belsatro.jadice.document.internal.codec.InvalidFormatException;
import com.belsatro.jadice.swing.pageview.PageView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AfpFileOpenerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Opens the content as a file on the event dispatch thread, where the page view lives. */
	private void open(byte[] content) throws Exception {
		final File file = folder.newFile("document.afp");
		Files.write(file.toPath(), content);
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					try {
						// run cannot throw checked exceptions, so the IOException travels wrapped
						// in an UncheckedIOException.
						new AfpFileOpener(new PageView()).openDocumentFromFile(file);
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				}
			});
		} catch (InvocationTargetException e) {
			// invokeAndWait reports what run threw as an InvocationTargetException; an
			// UncheckedIOException cause is unwrapped to the original IOException, and any other
			// cause rethrows the wrapper unchanged.
			throw e.getCause() instanceof UncheckedIOException ? ((UncheckedIOException) e.getCause()).getCause() : e;
		}
	}

	/** A line-mode record: record length, then the structured field introducer at offset 4. */
	@Test(expected = AfpLineModeNotSupportedException.class)
	public void refusesLineModeFile() throws Exception {
		open(new byte[] {0x00, 0x10, 0x00, 0x00, 0x5A, 0x00, 0x0D, (byte) 0xD3, (byte) 0xA8, (byte) 0xA8, 0, 0, 0, 0, 0, 0});
	}

	@Test
	public void refusesNonAfpFile() throws Exception {
		try {
			open("Just some plain text, not a print file.".getBytes(StandardCharsets.US_ASCII));
			// Reached only if open returned normally; AssertionError is not an
			// InvalidFormatException, so the catch below lets it through.
			throw new AssertionError("not refused");
		} catch (InvalidFormatException e) {
			// AfpLineModeNotSupportedException is a subclass of InvalidFormatException, so it has
			// to be told apart explicitly here.
			if (e instanceof AfpLineModeNotSupportedException) {
				throw new AssertionError("refused as line mode", e);
			}
		}
	}
}
