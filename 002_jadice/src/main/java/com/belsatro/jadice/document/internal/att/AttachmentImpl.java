/*
 * Pairs a provider of seekable input streams with an optional description as an Attachment; only
 * the provider is stored, so no stream is opened here.
 */
package com.belsatro.jadice.document.internal.att;

import com.belsatro.jadice.document.att.Attachment;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.util.base.Provider;

import java.io.IOException;

public class AttachmentImpl implements Attachment {

    private final Provider<SeekableInputStream, IOException> streamProvider;
    private final String                                     description;

    public AttachmentImpl(Provider<SeekableInputStream, IOException> streamProvider, String description) {
        this.streamProvider = streamProvider;
        this.description = description;
    }

    public Provider<SeekableInputStream, IOException> getStreamProvider() {
        return streamProvider;
    }

    @Override
    public String toString() {
        // With a null description this falls back to Object's class-name-and-hash text.
        return description != null ? description : super.toString();
    }
}
