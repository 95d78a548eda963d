package com.belsatro.jadice.search.internal.engine;

import com.belsatro.jadice.search.SearchRequest;
import com.belsatro.util.concurrent.tasks.Task;
import com.belsatro.util.concurrent.tasks.TaskExecutor;
import com.belsatro.util.concurrent.tasks.TaskScope;
import com.belsatro.util.concurrent.tasks.TaskService;
import com.belsatro.util.concurrent.tasks.ThreadPoolTaskService;

/**
 * The default search engine used to perform exhaustive searches.
 */
public final class SearchEngine {

	/**
	 * Both callbacks are empty, so completion and failure of search tasks are not reported through
	 * this scope.
	 */
	private final class SearchEngineScope implements TaskScope<SearchRequest.SearchState> {

		public void taskCompleted(
				@SuppressWarnings("unused") SearchRequest.SearchState taskResult) {

		}

		public void taskFailed(
				@SuppressWarnings("unused") Task<SearchRequest.SearchState> failedTask,
				@SuppressWarnings("unused") Throwable e) {

		}

	}

	private static SearchEngine instance;

	/**
	 * Caps the fallback context when fewer than the requested number of spaces are found.
	 */
	private static final int MAX_CHARS = 15;

	private TaskExecutor<SearchRequest.SearchState> taskExecutor;

	private final SearchEngineScope scope = new SearchEngineScope();

	/**
	 * Returns the singleton instance of the engine.
	 * <p>
	 * There will be only one search engine, which will allow the maximum control on how many
	 * threads will be used for the search operations.
	 * </p>
	 * 
	 * @return the default engine
	 */
	public static SearchEngine getInstance() {
		if (null == instance) {
			instance = new SearchEngine();
		}
		return instance;
	}

	/**
	 * Cancel all pending search requests.
	 */
	public void cancelAll() {
		taskExecutor.cancelAll();
	}

	/**
	 * Returns the priority assigned to new search requests.
	 *
	 * @see Thread#getPriority()
	 */
	public int getTaskPriority() {
		return taskExecutor.getPriority();
	}

	/**
	 * Sets the priority for new search requests. Note, that already running search requests may not
	 * be affected by this method.
	 *
	 * @see Thread#getPriority()
	 */
	public void setTaskPriority(final int priority) {
		taskExecutor.setPriority(priority);
	}

	protected SearchEngine() {
		// Tasks run on the default thread pool service until setTaskService replaces it.
		taskExecutor = ThreadPoolTaskService.getDefault().getExecutor(scope);
	}

	/**
	 * Returns text from startIndex up to the numWords-th space after it. For example, in "foo bar
	 * baz qux" with startIndex 3 and numWords 2 the result is " bar baz".
	 */
	protected static String getWordsAfter(CharSequence slice, int startIndex,
			int numWords) {

		// Nothing follows when startIndex is the last character or beyond it.
		if (startIndex + 1 >= slice.length()) {
			return "";
		} else {
			int found = 0;
			int index = startIndex + 1;

			// One space directly after startIndex is skipped so that it does not count as a word.
			if (slice.charAt(index) == ' ') {
				index++;
			}

			while (index != slice.length()) {
				if (slice.charAt(index) == ' ') {
					found++;
				}
				if (found == numWords) {
					return slice.subSequence(startIndex, index).toString();
				} else {
					index++;
				}
			}

			// If fewer than numWords spaces occur before the end, at most MAX_CHARS (15)
			// characters are returned. For example, startIndex 10 in a 40-character text gives
			// characters 10 to 24.
			return slice.subSequence(startIndex,
					Math.min(startIndex + MAX_CHARS, slice.length())).toString();
		}
	}

	/**
	 * Walks backwards from endIndex, which must be below slice.length() because the character
	 * there is read. For example, in "foo bar baz qux" with endIndex 12 and numWords 2 the result
	 * is " baz ".
	 */
	protected static String getWordsBefore(CharSequence slice, int endIndex,
			int numWords) {
		int found = 0;
		int index = endIndex;

		if (slice.charAt(index) == ' ') {
			index--;
		}

		while (index != 0) {
			if (slice.charAt(index) == ' ') {
				found++;
			}
			if (found == numWords) {
				return slice.subSequence(index, endIndex).toString();
			} else {
				index--;
			}
		}

		// If index 0 is reached first, up to MAX_CHARS characters before endIndex are returned.
		// This is empty when endIndex is 0.
		int begin = Math.max(0, endIndex - MAX_CHARS);

		if (begin >= endIndex) {
			return "";
		} else {
			return slice.subSequence(begin, endIndex).toString();
		}
	}

	/**
	 * Sets a custom {@linkplain TaskService}. Any future search request will use the new service to
	 * execute the search.
	 */
	public void setTaskService(TaskService taskService) {
		// cancelAll afterwards reaches only the new executor. Tasks handed to the previous one are
		// not affected.
		taskExecutor = taskService.getExecutor(scope);
	}

	public TaskExecutor<SearchRequest.SearchState> getTaskExecutor() {
		return taskExecutor;
	}
}
