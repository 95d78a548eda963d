/*
 * Throwable used only to carry a message and a stack trace trimmed to start at a chosen caller
 * frame; toString shows just the message.
 */
package com.belsatro.jadice.bm.internal.io;

final class CallSiteInfo extends Throwable {
	private static final long serialVersionUID = 1L;

	public CallSiteInfo(final String infoMessage, final int callSiteOffset) {
		super(infoMessage);

		// The offset must index an existing frame; offset 0 keeps the whole trace.
		if ((callSiteOffset < 0) || (callSiteOffset >= getStackTrace().length)) {
			throw new IllegalArgumentException(
					"Invalid offset for CallSiteInfo");
		}

		setStackTrace(clipStackTrace(callSiteOffset));
	}

	private StackTraceElement[] clipStackTrace(final int offset) {
		final StackTraceElement[] trace = getStackTrace();

		final StackTraceElement[] result = new StackTraceElement[trace.length
				- offset];
		System.arraycopy(trace, offset, result, 0, trace.length - offset);

		return result;
	}

	@Override
	public String toString() {
		return getLocalizedMessage();
	}
}
