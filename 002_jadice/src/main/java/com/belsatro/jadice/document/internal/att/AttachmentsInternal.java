package com.belsatro.jadice.document.internal.att;

import com.belsatro.jadice.document.att.Attachment;
import com.belsatro.jadice.document.util.PropertiesProvider;
import com.belsatro.util.base.Objects;

import java.util.Collection;

/**
 * Utility class to attach and retrieve attachment collections.
 */
public class AttachmentsInternal {
    /**
     * Key for the holder in the provider's properties; getAttachments returns only values stored
     * here by attach.
     */
    private final static String PROPERTIES_KEY = "FILE_ATTACHMENTS_INTERNAL";

    private AttachmentsInternal() {
    }

    /**
     * Attach the given collection of attachments to the provider.
     *
     * @param provider
     *            the provider to attach to, mustn't be null.
     * @param attachments
     *            the attachments to attach, mustn't be null.
     */
    public static void attach(PropertiesProvider provider, Collection<Attachment> attachments) {
        Objects.assertNotNull("attachments", attachments); //$NON-NLS-1$
        // The collection is wrapped in a private holder, so a value that other code puts under the
        // same key is never returned as attachments. A null provider throws before anything is
        // stored.
        provider.getProperties().put(PROPERTIES_KEY, new AttachmentsHolder(attachments));
    }

    /**
     * Return the attachments, that are attached to the provider (or null).
     *
     * @param provider
     *            the provider, mustn't be null.
     * @return the attachments, may be null.
     */
    public static Collection<Attachment> getAttachments(PropertiesProvider provider) {
        final Object o = provider.getProperties().get(PROPERTIES_KEY);
        // Returns null when nothing was attached or when the key holds something other than the
        // holder.
        return o instanceof AttachmentsHolder ? ((AttachmentsHolder) o).getAttachments() : null;
    }

    private static class AttachmentsHolder {

        private final Collection<Attachment> attachments;

        AttachmentsHolder(Collection<Attachment> attachments) {
            this.attachments = attachments;
        }

        Collection<Attachment> getAttachments() {
            return this.attachments;
        }
    }
}
