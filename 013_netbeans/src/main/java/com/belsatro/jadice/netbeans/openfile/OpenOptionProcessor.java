package com.belsatro.jadice.netbeans.openfile;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.netbeans.api.sendopts.CommandException;
import org.netbeans.spi.sendopts.Env;
import org.netbeans.spi.sendopts.Option;
import org.netbeans.spi.sendopts.OptionProcessor;
import org.openide.windows.WindowManager;

/**
 * The command line option <code>--open FILE</code>: opens the file once the main window is up. A
 * relative path is taken from the caller's current directory.
 */
public class OpenOptionProcessor extends OptionProcessor {
	private static final String BUNDLE = Bundle.class.getName();
	private static final Option OPEN = Option.shortDescription(
			Option.displayName(Option.requiredArgument(Option.NO_SHORT_NAME, "open"), BUNDLE, "MSG_OpenOptionDisplayName"), //$NON-NLS-1$ //$NON-NLS-2$
			BUNDLE, "MSG_OpenOptionDescription"); //$NON-NLS-1$

	@Override
	protected Set<Option> getOptions() {
		return Collections.singleton(OPEN);
	}

	@Override
	protected void process(Env env, Map<Option, String[]> optionValues) throws CommandException {
		String path = optionValues.get(OPEN)[0];
		final File toOpen = new File(path).isAbsolute() ? new File(path) : new File(env.getCurrentDirectory(), path);
		if (!toOpen.isFile()) {
			throw new CommandException(2, Bundle.EXC_MissingArgOpen());
		}
		WindowManager.getDefault().invokeWhenUIReady(new Runnable() {
			public void run() {
				DefaultOpenFileImpl.openFile(toOpen);
			}
		});
	}
}
