/*
 * Declares a paired setup and teardown: init and destroy.
 */
package com.belsatro.jadice.appbase;

public interface Reloadable
{
	public void init();

	public void destroy();
}
