/*
 * Callback interface receiving loaded IFDs and exposing a cancellation flag.
 */
package com.belsatro.jadice.document.internal.codec.tiff;

public interface IFDConsumer {

	public void ifdLoaded(IFD ifd);
	
	public boolean isCanceled();
  	
}
