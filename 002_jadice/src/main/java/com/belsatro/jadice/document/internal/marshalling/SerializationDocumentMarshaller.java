/*
 * Serializes a document's pages into one byte stream: a Java-serialized DocumentDescriptor,
 * followed by the raw bytes of every distinct source stream placed back to back in index order.
 * marshal builds the descriptor. That walks each page's enabled layers and records, for each
 * segment, a PageSegmentDescriptor that points at a stream index and at a page index within that
 * stream. All streams go into one shared map, so each source is sent only once. initLength fixes
 * every stream's length before the descriptor is written, because import cuts the concatenated
 * payload into slices purely by those lengths. On import, each slice is read again with a Reader,
 * and its segments are moved onto placeholder pages inserted into the target document.
 */
package com.belsatro.jadice.document.internal.marshalling;

import com.belsatro.jadice.document.BasicPage;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.FormatRegistry;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.PageSegmentSource;
import com.belsatro.jadice.document.io.IOUtils;
import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.io.SubfileSeekableInputStream;
import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.metadata.MetadataBuilder;
import com.belsatro.jadice.document.metadata.MetadataNode;
import com.belsatro.jadice.document.metadata.MetadataProvider;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;
import com.belsatro.jadice.document.read.Reader;
import com.belsatro.jadice.document.read.ReaderControls;
import com.belsatro.jadice.document.util.PropertiesProvider;
import ca.odell.glazedlists.EventList;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

/**
 * Default implementation of the {@link DocumentMarshaller} interface for
 * {@link Page}s.
 */
public class SerializationDocumentMarshaller implements DocumentMarshaller {
    private static final Logger         LOGGER = LoggerFactory
                                                   .getLogger(SerializationDocumentMarshaller.class);
    static final String                 MAGIC  = "%%START_OF_STREAMS%%";

    /**
     * Utility class to help writing marsahlled {@link MetadataProvider}s.
     */
    static class MetadataDescriptor implements Externalizable {

        private static final long    serialVersionUID = 1L;
        private transient Metadata   metadata         = null;

        /**
         * Externalization constructor
         */
        public MetadataDescriptor() {
            // noop
        }

        /**
         * Create a new MetadataDesriptor from a {@link MetadataProvider}.
         * 
         * @param metadata
         */
        public MetadataDescriptor(Metadata metadata) {
            this.metadata = metadata;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void writeExternal(ObjectOutput output) throws IOException {
            // A missing Metadata is written as a null object, so readExternal leaves the field
            // null and any later mergeInto does nothing.
            if (null == getMetadata()) {
                output.writeObject(null);
            } else {
                // Metadata is sent as its utf-8 string form rather than as a serialized object
                // graph, and MetadataBuilder rebuilds it on read.
                output.writeObject(getMetadata().toString("utf-8"));
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void readExternal(ObjectInput input) throws IOException,
                ClassNotFoundException {
            // Reads back the single string written by writeExternal; a null string keeps metadata
            // null.
            final String xml = (String) input.readObject();
            if (null != xml) {
                this.metadata = MetadataBuilder.from(xml, false).getDocument();
            }
        }

        /**
         * Adds the top-level children of this descriptor's root to the target's own metadata root;
         * existing target nodes are neither replaced nor removed.
         */
        void mergeInto(MetadataProvider target) {

            final Metadata localMeta = target.getMetadata();

            // Merging is skipped if either side has no metadata or if the target's root is not a
            // MutableMetadataNode, so such targets keep their metadata unchanged.
            if (null != this.getMetadata() && null != localMeta
                && localMeta.getRoot() instanceof MutableMetadataNode) {
                final MutableMetadataNode mutableNode = (MutableMetadataNode) localMeta
                    .getRoot();

                for (final MetadataNode node : this.getMetadata().getRoot()
                    .getChildren()) {
                    mutableNode.addNode(node);
                }
            }
        }

        Metadata getMetadata() {
            return this.metadata;
        }

    }

    /**
     * Utility class for use with the {@link SerializationDocumentMarshaller}.
     * Contains all necessary data to recreate a {@link Page}, namely all
     * {@link PageSegment}s contained in the {@link Page}. This needs to be a
     * proper serializable object, as it will be used directly in JVM-serialized
     * documents.
     */
    /* default */static class PageDescriptor implements Serializable {

        private static final long              serialVersionUID = 1L;
        /**
         * Holds one entry per exported segment, in layer iteration order. Segments skipped on
         * export are absent, so the imported page lacks those layers.
         */
        private final List<PageSegmentDescriptor> pageSegments;
        /**
         * Page-level properties, merged into the placeholder page after all of its segments have
         * been added.
         */
        private final PropertiesDescriptor     properties;

        /**
         * The streams map must be shared across all pages of one export, because stream indices
         * are assigned from its size and must stay unique and dense.
         */
        PageDescriptor(Page sourcePage,
            Map<Object, StreamDescriptor> streams, MarshallingControls ctls,
            PageSegmentMarshallerRegistry registry) {
            this.pageSegments = new ArrayList<>(sourcePage.getPageSegments()
                .size());
            populatePageSegmentDescriptors(sourcePage, streams, ctls, registry);
            this.properties = new PropertiesDescriptor(sourcePage);
        }

        private void populatePageSegmentDescriptors(Page page,
            Map<Object, StreamDescriptor> streams,
            MarshallingControls controls, PageSegmentMarshallerRegistry registry) {

            // Visits every layer of the page; layers disabled in BaseMarshallingSettings
            // contribute nothing.
            for (final DocumentLayer layer : page.getLayers()) {
                final BaseMarshallingSettings settings = controls
                    .getSettings(BaseMarshallingSettings.class);

                if (settings.isDocumentLayerEnabled(layer)) {
                    final PageSegment segment = page.getPageSegment(layer);
                    // A registered PageSegmentMarshaller takes precedence over the segment's
                    // source stream. If none is found, or it returns a null enlistment, control
                    // falls through to the source-stream path below.
                    final PageSegmentMarshaller marshaller = registry
                        .findMarshaller(segment, controls);

                    if (null != marshaller) {
                        final PageSegmentMarshaller.Enlistment enlistment = marshaller
                            .enlist(segment);

                        if (null != enlistment) {
                            // Segments enlisting into the same pack share one StreamDescriptor,
                            // keyed by the pack object.
                            StreamDescriptor streamDescriptor = streams
                                .get(enlistment.getPack());

                            if (streamDescriptor == null) {
                                // The new index equals the map size before insertion, so indices
                                // run 0, 1, 2 in order of first appearance. For example, two pages
                                // sharing one pack plus a third page with its own stream get
                                // indices 0 and 1.
                                streamDescriptor = new StreamDescriptor(
                                    enlistment.getPack(), streams.size());
                                streams.put(enlistment.getPack(),
                                    streamDescriptor);
                            }

                            // The page index comes from the enlistment, i.e. the position of this
                            // segment's page inside the packed stream.
                            this.pageSegments.add(new PageSegmentDescriptor(
                                segment, layer.getName(), layer.getPriority(),
                                streamDescriptor.getIndex(), enlistment
                                    .getPageIndex()));
                            // Skips the source-stream path, which would otherwise add a second
                            // descriptor for the same segment.
                            continue;
                        }
                    }

                    // Without a marshaller, the segment is exported by sending the bytes of its
                    // original source stream.
                    final PageSegmentSource src = segment.getSource();

                    if (null == src) {
                        LOGGER
                            .warn("Can't export a PageSegment of type "
                                + segment.getClass().getSimpleName()
                                + " without a source");
                        // A segment without a source or stream is dropped with a warning instead
                        // of failing the whole export.
                        continue;
                    }

                    final SeekableInputStream stream = src.getStream();

                    if (null == stream) {
                        LOGGER
                            .warn("Can't export a PageSegment of type "
                                + segment.getClass().getSimpleName()
                                + " without a source stream");
                        continue;
                    }

                    // Keyed by the stream object itself, so several pages read from one source
                    // share a single copy in the bundle.
                    StreamDescriptor streamDescriptor = streams.get(stream);

                    if (streamDescriptor == null) {
                        streamDescriptor = new StreamDescriptor(stream, src,
                            streams.size());
                        streams.put(stream, streamDescriptor);
                    }

                    // Stores the segment's page index within its source stream, so that re-reading
                    // the stream on import finds the same page.
                    this.pageSegments.add(new PageSegmentDescriptor(segment,
                        layer.getName(), layer.getPriority(), streamDescriptor
                            .getIndex(), src.getSourceID().getStreamPageIndex()));
                }
            }
        }

        /**
         * streamSources must hold the documents read back from every stream, in stream-index
         * order, because each segment descriptor addresses them by index.
         */
        void importInto(Page page, List<Document> streamSources) {
            for (final PageSegmentDescriptor desc : this.pageSegments) {
                desc.importInto(page, streamSources);
            }

            if (null != this.properties) {
                this.properties.mergeInto(page);
            }
        }
    }

    /**
     * Utility class to help writing out marshalled {@link PageSegment}s.
     */
    /* default */static class PageSegmentDescriptor implements Serializable {

        private static final long            serialVersionUID = 1L;
        /**
         * These fields survive serialization: the layer's name and priority, the stream and page
         * that supply the segment on import, and the segment's own properties and metadata.
         */
        private final String                 layerName;
        private final int                    layerPriority;
        private final int                    streamIndex;
        private final int                    pageIndex;
        private final PropertiesDescriptor   properties;
        private final MetadataDescriptor     metadata;

        PageSegmentDescriptor(PageSegment segment, String layerName,
            int layerPriority, int streamIndex, int pageIndex) {
            this.layerName = layerName;
            this.layerPriority = layerPriority;
            this.streamIndex = streamIndex;
            this.pageIndex = pageIndex;
            this.properties = new PropertiesDescriptor(segment);
            this.metadata = new MetadataDescriptor(segment.getMetadata());
        }

        /*
         * Imports this PageSegmentDescriptor into 'page' on the corresponding
         * layer. 'streams' has to contain a list of already-imported
         * document-objects corresponding to the streams of originating
         * documents.
         */
        void importInto(Page page, List<Document> streamSources) {
            // setup target layer
            DocumentLayer layer = DocumentLayer.get(this.layerName);
            // An unknown layer name is registered with the exported priority. A known layer is
            // reused as it is, and a differing priority only produces a warning.
            if (null == layer) {
                layer = DocumentLayer.get(this.layerName, this.layerPriority);
            } else {
                if (layer.getPriority() != this.layerPriority) {
                    LOGGER.warn("Priority of imported layer " + this.layerName
                                + " (" + this.layerPriority
                                + ") does not match my layer priority ("
                                + layer.getPriority());
                }
            }

            // streamIndex must lie within streamSources. The page is the one recorded at export
            // time in the document read from that stream.
            final Page src = streamSources.get(this.streamIndex).getPage(
                this.pageIndex);
            // Takes the first segment of the read page; that page must have at least one segment,
            // since iterator().next() throws otherwise.
            final PageSegment segment = src.getPageSegments().iterator().next();

            // Exported properties are put over those the reader produced, so on equal keys the
            // exported values win. Exported metadata nodes are then added.
            this.properties.mergeInto(segment);
            if (null != this.metadata) {
                this.metadata.mergeInto(segment);
            }
            // Removes the read page's default-layer entry before the segment is attached to the
            // target page on its exported layer.
            src.remove(DocumentLayer.DEFAULT);
            page.add(layer, segment);
        }
    }

    /**
     * Utility class to help with handling properties.
     */
    static class PropertiesDescriptor implements Externalizable {

        private static final long  serialVersionUID = 1L;
        /**
         * Transient because writeExternal writes a filtered copy instead. After construction it
         * refers to the map returned by the provider's getProperties().
         */
        private transient Map<String, Object> properties;

        /**
         * Public no-argument constructor, which Externalizable needs for deserialization.
         */
        public PropertiesDescriptor() {
            // noop
        }

        PropertiesDescriptor(PropertiesProvider properties) {
            this.properties = properties.getProperties();
        }

        /**
         * Puts every entry into the target's properties, overwriting keys that already exist; does
         * nothing if either side is null.
         */
        void mergeInto(PropertiesProvider target) {
            if (null != this.properties && null != target) {
                final Map<String, Object> props = target.getProperties();
                props.putAll(this.properties);
            }
        }

        /* (non-Javadoc)
         * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
         */
        @Override
        public void writeExternal(ObjectOutput output) throws IOException {
            // Filters a copy, so the provider's own map is left as it was.
            final Map<String, Object> localProps = new HashMap<String, Object>(this.properties);

            // A null key is dropped before writing.
            localProps.remove(null);

            for (final Iterator<Map.Entry<String, Object>> it = localProps.entrySet().iterator(); it.hasNext();) {
                final Map.Entry<String, Object> e = it.next();
                // Implementing Serializable is not enough, because nested values may not be
                // serializable. Each value is therefore trial-serialized into a sink that discards
                // all bytes, and an entry that throws NotSerializableException is removed with a
                // warning instead of aborting the export.
                if (e.getValue() instanceof Serializable) {

                    // as we have no clue on what's nested in objects,
                    // we construct an OOS on the fly to check for valid
                    // serializability
                    final ObjectOutputStream devNull = new ObjectOutputStream(PropertiesDescriptor.devNull);
                    try {
                        devNull.writeObject(e.getValue());
                    } catch (final NotSerializableException ex) {
                        LOGGER.warn("Skipping value with nested non-serializable property for user-property with key " + e.getKey());

                        it.remove();
                    }
                } else {
                    // A value that does not implement Serializable is removed with a warning.
                    LOGGER.warn("Skipping non-serializable value for user-property with key " + e.getKey());

                    it.remove();
                }
            }
            // Writes the filtered map as one object; readExternal expects exactly this one object.
            output.writeObject(localProps);
        }
        /**
         * Shared sink for the trial serialization; write ignores every byte.
         */
        private static final OutputStream devNull = new OutputStream() {
                                                      @Override
                                                      public void write(int b)
                                                              throws IOException {
                                                      }
                                                  };

        /* (non-Javadoc)
         * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
         */
        @SuppressWarnings("unchecked")
        @Override
        public void readExternal(ObjectInput output) throws IOException,
                ClassNotFoundException {
            this.properties = (Map<String, Object>) output.readObject();
        }
    }

    /**
     * Internal class to manage to-be-marshalled streams. Wraps stream
     * {@link SeekableInputStream}s into memory, if necessary.
     */
    /* default */static class StreamDescriptor implements Serializable {

        private static final long    serialVersionUID      = 1L;
        /**
         * Streams with this format MIME type are reset to their initial state before being copied
         * (see copyStream).
         */
        private static final String  MIME_TYPE_PNG         = "image/png";

        // non-null for 'real' streams
        private transient SeekableInputStream  stream;
        // non-null for packed streams
        private transient PageSegmentMarshaller.Enlistment.Pack pack;

        /**
         * Position of this stream in the bundle payload; after sorting it equals the stream's
         * position in DocumentDescriptor.streams.
         */
        private final int             index;
        /**
         * Number of payload bytes for this stream. initLength sets it, and it is serialized with
         * the descriptor so the importer can slice the concatenated payload.
         */
        private long                  length;
        private final MetadataDescriptor metadata;
        private final PropertiesDescriptor properties;
        /**
         * The importer uses this MIME type to pick a Format; it falls back to
         * application/octet-stream when the source has no format or MIME type.
         */
        private final String          formatMimeType;

        /**
         * Used for streams copied from a segment source; it carries that source's metadata and
         * properties along.
         */
        StreamDescriptor(SeekableInputStream inputStream, PageSegmentSource source,
            int index) {
            this.stream = inputStream;
            this.pack = null;
            this.index = index;
            this.metadata = new MetadataDescriptor(source.getMetadata());
            this.properties = new PropertiesDescriptor(source);
            final Format format = source.getFormat();
            if (null != format && null != format.getMimeType()) {
                this.formatMimeType = format.getMimeType().toString();
            } else {
                this.formatMimeType = "application/octet-stream";
            }
        }

        /**
         * Used for packed streams. These carry no metadata or properties, so on import getMetadata
         * returns null and mergeInto does nothing.
         */
        StreamDescriptor(PageSegmentMarshaller.Enlistment.Pack pack, int index) {
            this.index = index;
            this.stream = null;
            this.pack = pack;
            this.metadata = null;
            this.properties = null;
            this.formatMimeType = pack.getFormatMimeType().toString();
        }

        /**
         * Must run before the descriptor is serialized, because length is part of the serialized
         * form.
         */
        void initLength() throws IOException {
            // A pack is marshalled fully into memory. Its bytes become a MemoryInputStream and
            // pack is cleared, so later calls and copyStream treat it like a regular stream.
            if (null != this.pack) {
                try {
                    // read pack to memory:
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    this.pack.marshal(baos);

                    final byte[] buf = baos.toByteArray();
                    this.length = buf.length;

                    // re-create as MemoryInputStream
                    this.stream = new MemoryInputStream(buf);

                    this.pack = null;
                } catch (final JadiceException e) {
                    throw new IOException("Can't export pack", e);
                }
            } else {
                // Synchronizes on the stream object, as copyStream does, so measuring and copying
                // the same shared stream do not interleave.
                synchronized (this.stream) {
                    long len = this.stream.length();

                    // A negative length means the length is unknown. The stream is then read to
                    // its end in 65535-byte chunks and the final position taken as the length; for
                    // example, 150000 bytes read in three chunks gives a length of 150000.
                    if (len < 0) {
                        // length not known, get to the end
                        final byte[] discardBuf = new byte[65535];

                        //noinspection StatementWithEmptyBody
                        while (this.stream.read(discardBuf) > 0) {
                            // skip
                        }
                        len = this.stream.getStreamPosition();
                    }
                    this.length = len;
                }
            }
        }

        /**
         * Returns null when there is no metadata descriptor, as for packed streams.
         */
        Metadata getMetadata() {
            if (null != this.metadata) {
                return this.metadata.getMetadata();
            }

            return null;
        }

        /**
         * A descriptor without a stream writes no bytes but still flushes out.
         */
        void copyTo(OutputStream out, byte[] buf) throws IOException {
            if (null != this.stream) {
                copyStream(out, buf);
            }

            out.flush();
        }

        private void copyStream(OutputStream out, byte[] buf)
            throws IOException {

            synchronized (this.stream) {
                // Sources with the PNG MIME type are reset to their initial state before seeking
                // to the start.
                if (MIME_TYPE_PNG.equals(getFormatMimeType())) {
                    this.stream.resetToInitialState();
                }
                this.stream.seek(0);

                int read = 0;
                long total = 0;
                long totalRead = 0;

                // Copies at most length bytes, even if more can be read. The position check throws
                // if the stream position does not advance by exactly the bytes read so far.
                while ((read = this.stream.read(buf)) > 0
                       && total < this.length) {
                    totalRead += read;
                    if (totalRead != this.stream.getStreamPosition()) {
                        throw new IOException(
                            "Stream position mismatch sending a stream. Expected: "
                                + totalRead + ", was: "
                                + this.stream.getStreamPosition());
                    }

                    // Shortens the last chunk. With a length of 100000 and a 65535-byte buffer,
                    // the first chunk writes 65535 bytes and the second at most 34465.
                    final long length = Math.min(read, this.length - total);
                    total += length;
                    out.write(buf, 0, (int) length);
                }

                // Writing fewer bytes than the recorded length would shift every later stream's
                // slice on import, so this case is an error.
                if (total != this.length) {
                    throw new IOException(
                        "Stream size mismatch sending a stream. Expected: "
                            + this.length + ", sent: " + total);
                }
            }
        }

        // returns the index of this stream within the streams list
        int getIndex() {
            return this.index;
        }

        // imports local properties into target
        void mergeInto(PropertiesProvider target) {
            if (null != this.properties) {
                this.properties.mergeInto(target);
            }
        }

        String getFormatMimeType() {
            return this.formatMimeType;
        }
    }

    /**
     * Utility class to help writing marsahlled documents.
     */
    /* default */static class DocumentDescriptor implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * One descriptor per exported page, in the order of sourcePages; the imported placeholder
         * pages follow the same order.
         */
        private final List<PageDescriptor>         pageDescriptors;

        // we use a list for streams so we can easily send them later in the
        // correct order.
        private final List<StreamDescriptor>       streams;
        /**
         * Document-level properties, metadata and name. importInto applies them only when the
         * caller asks for them; importLightweight always applies them.
         */
        private final PropertiesDescriptor    properties;
        private final MetadataDescriptor      metadata;
        private final String                  name;

        DocumentDescriptor(Document sourceDocument, List<Page> sourcePages,
            MarshallingControls ctls, PageSegmentMarshallerRegistry registry)
            throws IOException {

            // Shared across all pages, so each distinct stream or pack is sent once.
            Map<Object, StreamDescriptor> streamDescriptors = new HashMap<>();
            this.pageDescriptors = new ArrayList<>(sourcePages.size());
            populatePageDescriptors(sourcePages, streamDescriptors, ctls, registry);

            // Sorted by index, so the send order matches the offsets the importer computes by
            // summing lengths.
            this.streams = new ArrayList<>(streamDescriptors.values());
            Collections.sort(this.streams, new Comparator<StreamDescriptor>() {
                @Override
                public int compare(StreamDescriptor o1, StreamDescriptor o2) {
                    // Indices are small non-negative values, so this subtraction cannot overflow.
                    return (o1).getIndex() - (o2).getIndex();
                }
            });

            // Fixes every stream's length, which also reads every pack into memory, before the
            // descriptor is written.
            for (final StreamDescriptor streamDescriptor : this.streams) {
                streamDescriptor.initLength();
            }

            this.properties = new PropertiesDescriptor(sourceDocument);
            this.metadata = new MetadataDescriptor(sourceDocument.getMetadata());
            this.name = sourceDocument.getName();
        }

        private void populatePageDescriptors(List<Page> sourcePages,
            Map<Object, StreamDescriptor> streams,
            MarshallingControls ctls, PageSegmentMarshallerRegistry registry) {

            for (final Page sourcePage : sourcePages) {
                this.pageDescriptors.add(new PageDescriptor(sourcePage, streams,
                    ctls, registry));
            }
        }

        /**
         * in must be positioned at the start of the stream payload, right after this descriptor.
         * Pages are inserted at atIndex first; properties, metadata and name are merged only when
         * their flag is set.
         */
        void importInto(Document document, InputStream in, int atIndex,
            boolean withProps, boolean withMeta, boolean includeName, ReaderControls ctls)
            throws IOException, JadiceException {

            importPages(document, in, atIndex, ctls);

            if (null != this.properties && withProps) {
                this.properties.mergeInto(document);
            }

            if (null != this.metadata && withMeta) {
                this.metadata.mergeInto(document);
            }

            if (includeName) {
                document.setName(this.name);
            }
        }

        /**
         * Applies properties, metadata and name without reading any pages or stream bytes.
         */
        void importLightweight(Document document) throws IOException {
            if (null != this.properties) {
                this.properties.mergeInto(document);
            }

            if (null != this.metadata) {
                this.metadata.mergeInto(document);
            }

            document.setName(this.name);
        }

        private void importPages(Document document, InputStream in,
            int atIndex, ReaderControls ctls) throws IOException, JadiceException {

            final List<Page> pages = new ArrayList<Page>(this.pageDescriptors.size());

            // set up pad pages
            for (int i = 0; i < this.pageDescriptors.size(); i++) {
                // Each page descriptor gets an empty placeholder page. The page carries the
                // document's properties map, metadata and name as page properties, so these remain
                // available even when the caller does not merge them into the document.
                final Page page = new BasicPage();

                if (null != this.properties) {
                    page.getProperties().put("importedDocumentUserProperties", this.properties.properties);
                }

                if (null != this.metadata && null != this.metadata.getMetadata()) {
                    page.getProperties().put("importedDocumentMetaData", this.metadata.getMetadata());
                }

                if (null != this.name) {
                    page.getProperties().put("importedDocumentName", this.name);
                }

                pages.add(page);
            }

            final EventList<Page> docPages = document.getPages();
            boolean completed = false;

            try {
                // Placeholders are inserted before any stream is read; if anything below fails,
                // the finally block removes them again.
                addPages(atIndex, pages, docPages);

                List<SeekableInputStream> imports = new ArrayList<SeekableInputStream>(this.streams.size());

                // set up input streams
                {
                    // The payload is wrapped once as a seekable stream and drained before any
                    // slice is read; every slice views this one stream.
                    final SeekableInputStream stream = IOUtils.wrap(in);
                    IOUtils.drainSynchronously(stream);

                    // Each stream occupies the next length bytes. With lengths 100 and 250, the
                    // slices are [0,100) and [100,350).
                    long offset = 0;

                    for (StreamDescriptor streamDescriptor : streams) {
                        final SubfileSeekableInputStream input = new SubfileSeekableInputStream(
                            stream, offset, streamDescriptor.length);
                        imports.add(input);
                        offset += streamDescriptor.length;
                    }
                }

                final List<Document> documents = new ArrayList<Document>(imports.size());

                // Slices are read in stream-index order, so documents.get(i) is the document for
                // stream index i.
                for (int i = 0; i < imports.size(); i++) {
                    final Reader reader = new Reader();
                    reader.setReaderControls(ctls);
                    // The metadata and properties exported for this stream are given to the reader
                    // before it reads.
                    final Metadata metadata = this.streams.get(i)
                        .getMetadata();
                    reader.setMetadata(metadata);
                    this.streams.get(i).mergeInto(reader);

                    final String mimeType = this.streams.get(i)
                        .getFormatMimeType();
                    // A registered MIME type fixes the reader's format. An unregistered one leaves
                    // the format to autodetection, and an unparseable one aborts the import.
                    if (null != mimeType) {
                        try {
                            final MimeType mime = new MimeType(mimeType);
                            final Format format = FormatRegistry.getFormat(mime);
                            if (null != format) {
                                reader.setFormat(format);
                            } else {
                                LOGGER.info("MIME-type " + mime
                                            + " for stream #" + i
                                            + " isn't known. Falling back to autodetection.");
                            }
                        } catch (final MimeTypeParseException e) {
                            throw new IOException(
                                "Can't parse MIME-type for stream #" + i);
                        }
                    } else {
                        LOGGER.info("No MIME-type for stream #" + i
                                    + " specified. Relying on autodetection.");
                    }

                    reader.read(imports.get(i));
                    documents.add(reader.getDocument());
                }

                // Fills each placeholder page from its page descriptor, using the documents just
                // read.
                for (int i = 0; i < this.pageDescriptors.size(); i++) {
                    this.pageDescriptors.get(i).importInto(pages.get(i),
                        documents);
                }
                // Set only after every page has been filled; if it stays false, the placeholders
                // are rolled back.
                completed = true;
            } finally {
                if (!completed) {
                    rollbackImport(pages, docPages);
                }
            }
        }

        /**
         * Insertion here and removal in rollbackImport both change the page list under its write
         * lock.
         */
        private void addPages(int index, List<Page> pages, EventList<Page> docPages) {
            docPages.getReadWriteLock().writeLock().lock();
            try {
                docPages.addAll(index, pages);
            } finally {
                docPages.getReadWriteLock().writeLock().unlock();
            }
        }

        /**
         * Removes the placeholder pages that this import added.
         */
        private void rollbackImport(List<Page> pages, EventList<Page> docPages) {
            docPages.getReadWriteLock().writeLock().lock();
            try {
                docPages.removeAll(pages);
            } finally {
                docPages.getReadWriteLock().writeLock().unlock();
            }
        }

        int getPageCount() {
            return this.pageDescriptors.size();
        }

        /**
         * Writes every stream's bytes back to back in index order, reusing one 65535-byte buffer.
         * The importer finds the stream boundaries only through the recorded lengths.
         */
        private void sendStreams(OutputStream out) throws IOException {
            final byte[] buffer = new byte[65535];

            for (final StreamDescriptor desc : this.streams) {
                desc.copyTo(out,buffer);
            }
        }
    }

    /**
     * Supplies the BaseMarshallingSettings that decide which layers are exported.
     * getMarshallingControls exposes it, so callers can adjust it before marshal.
     */
    private final MarshallingControls marshallingControls     = new DefaultMarshallingControls();

    /**
     * {@inheritDoc}
     */
    @Override
    public void marshal(Document source, List<Page> pages, OutputStream out)
        throws IOException {
        // Building the descriptor also reads every pack into memory and measures every stream.
        final DocumentDescriptor desc = new DocumentDescriptor(source, pages,
            this.marshallingControls, PageSegmentMarshallerRegistry.create());

        final long startTime = System.currentTimeMillis();
        LOGGER.info("Exporting " + pages.size() + " pages from "
                    + desc.streams.size() + " streams into a transfer bundle");

        // The descriptor and then the raw stream bytes are both written through this one
        // ObjectOutputStream, so the unmarshaller must read the payload from the ObjectInputStream
        // it used for the descriptor.
        final ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(desc);
        // Flushes the serialized descriptor before the raw stream bytes are appended.
        oos.flush();
        desc.sendStreams(oos);
        // Closing the ObjectOutputStream also closes out.
        oos.close();

        final long duration = System.currentTimeMillis() - startTime;
        LOGGER.info("Export done in " + duration + "ms");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUnmarshallerClassName() {
        // Names the class that reads bundles written by marshal.
        return SerializationDocumentUnmarshaller.class.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MarshallingControls getMarshallingControls() {
        return this.marshallingControls;
    }
}
