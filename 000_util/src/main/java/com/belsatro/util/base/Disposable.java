package com.belsatro.util.base;

/**
 * Something that holds resources or registrations until it is disposed.
 */
public interface Disposable {
	void dispose();
}
