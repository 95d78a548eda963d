package com.belsatro.jadice.document.att;

/**
 * <p>
 * A single attachment.
 * </p>
 * A {@link PageSegment} may carry a collection of {@link Attachment}s. To
 * access such an attachment you will first need to acquire it e.g. from the
 * {@link Document} on the subject via {@link Attachments#getAttachments} .
 * 
 * 
 * @see Attachments
 */
public interface Attachment {

}
