/*
 * Catalogue of log message IDs for this component. Each constant carries its text in @LogMessage,
 * where {0} and {1} are positional arguments supplied at logging time, and getComponentID reports
 * a component ID built from the product ID.
 */
package com.belsatro.jadice.document.internal;

import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.internal.msgrepo.MessageComponentID;
import com.belsatro.util.log.qualified.MessageID;

@MessageComponentID("DOCP.DOC")
public enum LogMessages implements MessageID {

	/**
	 * the warning entry
	 */
	@LogMessage("Warning of Image IO subsystem: ImageReader: {0} : {1}")
	IMAGEIO_READ_WARN,

	/**
	 * IO Exception
	 */
	@LogMessage("IO operation failed (caught IOException)")
	IO_EXCEPTION,

	/**
	 * Indicates that a requested character encoding is not supported
	 */
	@LogMessage("Requested character encoding {0} is not supported (caught UnsupportedEncodingException)")
	UNSUPPORTED_ENCODING_EXCEPTION,

	/**
	 * Indicates an general failure or exception of an derivative from
	 * {@link java.nio.charset.Charset}.decode(...), for example a bug in a
	 * Charset implementation
	 */
	@LogMessage("Unexpected decode failure: {0}")
	DECODE_EXCEPTION,

	/**
	 * A thread was interrupted
	 */
	@LogMessage("Thread was interrupted (caught InterruptedException)")
	INTERRUPTED_EXCEPTION,

	/**
	 * Format configuration errors; {0} receives the offending class name or configuration text.
	 */
	@LogMessage("Invalid class name in format configuration: ''{0}''")
	INVALID_FORMAT_CLASS,

	@LogMessage("Syntax error in format configuration: ''{0}''")
	INVALID_FORMAT_CONFIGURATION,

	/**
	 * The save messages share one rule: each failure aborts the whole save. {0} is the page and
	 * {1} the layer where one is given.
	 */
	@LogMessage("Could not save the page {0} because it does not exist. Saving is aborted.")
	SAVE_NO_SUCH_PAGE,

	@LogMessage("Page {0} does not contain a page segment for layer {1}. Saving is aborted.")
	SAVE_NO_SUCH_SEGMENT,

	@LogMessage("Could not save page {0}, layer {1}, since its format does not match the format to be saved. Saving is aborted.")
	SAVE_SEGMENT_TYPE_MISMATCH,

	@LogMessage("Could not save the page {0}: page segment contains no page specifier. Saving is aborted.")
	SAVE_NO_PAGE_SPECIFIER,

	/**
	 * Logged when an affine transform cannot be inverted, which the text attributes to corrupt
	 * input data.
	 */
	@LogMessage("An affine transformation was non-invertible. This is usually caused by some corrupt data.")
	NONINVERTIBLE_TRANSFORM_EXCEPTION,
	/**
	 * Annotation messages: {0} is the attempted annotation type and {1} the viewer's configured
	 * type.
	 */
	@LogMessage("Annotation type mismatch: tried to add a {0} annotation, but viewer is set to {1}. Did not add annotation.")
	ANNOTATION_TYPE_MISMATCH,
	@LogMessage("Could not add an Annotation, the annotation mode is none, selectable or disabled.")
	WRONG_ANNOTATION_MODE,
	@LogMessage("No annotion could be created for annotation mode {0}")
	CANT_CREATE_ANNOTATION,

	/**
	 * Format detection outcomes: either reading threw unexpectedly, or no registered format
	 * matched the data.
	 */
	@LogMessage("Reading a stream failed with an unexpected exception")
	FORMAT_READ_FAILED,

	@LogMessage("No file format matched the given input data")
	NO_MATCHING_FORMAT,

	/**
	 * Outline load and write failures; {0} identifies the outline source or target.
	 */
	@LogMessage("Unable to load requested outline: {0}")
	CANT_LOAD_OUTLINE,

	@LogMessage("Unable to write outline to {0}")
	CANT_WRITE_OUTLINE,

	/**
	 * Logged when a document is accessed after it has been disposed.
	 */
	@LogMessage ("Document access denied. Document is disposed.")
	ACCESS_DISPOSED_DOCUMENT,

	@LogMessage ("Configuration Failure: {0}")
	CONFIGURATION_FAILURE,
	
	/**
	 * {0} names the size dimension and {1} holds the rejected value, which was 0 or less.
	 */
	@LogMessage("Illegal page segment size: {0} must be greater than 0, but was {1}.")
	ILLEGAL_PAGE_SEGMENT_SIZE;

	/**
	 * Computed once at class initialization by appending ".DOC" to the product ID; getComponentID
	 * returns this value rather than the annotation's literal.
	 */
	public static final String COMPONENT_ID = ProductInformation.getProductId() + ".DOC";

	@Override
	public String getComponentID() {
		return COMPONENT_ID;
	}

}
