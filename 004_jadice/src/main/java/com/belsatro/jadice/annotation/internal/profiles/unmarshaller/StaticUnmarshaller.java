/*
 * The Unmarshaller handed out by StaticJAXBContext. Every supported input form is parsed by
 * MetadataBuilder into a MutableMetadataNode tree, and the root is given to the TypeUnmarshaller
 * registered for the root element name. Each unmarshal call creates a fresh UnmarshalContext
 * holding this instance and the context, and finishes it in a finally block. The declared-type
 * overloads and getUnmarshallerHandler throw UnsupportedOperationException. The setters store
 * configuration that the matching getters return.
 */
package com.belsatro.jadice.annotation.internal.profiles.unmarshaller;

import com.belsatro.jadice.document.metadata.MetadataBuilder;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.PropertyException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.UnmarshallerHandler;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.attachment.AttachmentUnmarshaller;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.stax.StAXSource;
import javax.xml.validation.Schema;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

class StaticUnmarshaller implements Unmarshaller
{
    private static final Logger LOGGER = LoggerFactory.getLogger(StaticUnmarshaller.class);

    /**
     * A shared registry owned by the context that created this unmarshaller.
     */
    private final StaticJAXBContext jaxbContext;
    /**
     * Keyed by the class passed in, or by the adapter's runtime class for the one-argument
     * setAdapter.
     */
    private final Map<Class<?>, XmlAdapter<?, ?>> adapters;
    private boolean validating;
    private ValidationEventHandler validationEventHandler;
    private Schema schema;
    private AttachmentUnmarshaller attachmentUnmarshaller;
    private Listener listener;
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public StaticUnmarshaller(final StaticJAXBContext jaxbContext)
    {
        super();
        this.adapters = new HashMap<Class<?>, XmlAdapter<?, ?>>();
        this.jaxbContext = jaxbContext;
        // The default handler logs every event. It returns true for warnings and errors, so
        // processing may go on, and false for fatal errors and any other severity.
        this.validationEventHandler = new ValidationEventHandler()
        {
            @Override
            public boolean handleEvent(final ValidationEvent event)
            {
                switch (event.getSeverity())
                {
                    // The default label is listed first, but Java still matches the ERROR and
                    // WARNING cases before it, so only other severities, such as FATAL_ERROR, land
                    // here.
                    default:
                        LOGGER.fatal(event.getMessage() + " at " + event.getLocator());
                        return false;
                    case ValidationEvent.ERROR:
                        LOGGER.error(event.getMessage() + " at " + event.getLocator());
                        return true;
                    case ValidationEvent.WARNING:
                        LOGGER.warn(event.getMessage() + " at " + event.getLocator());
                        return true;
                }
            }
        };

    }

    @Override
    public Object unmarshal(final File f) throws JAXBException
    {
        // Every input overload parses with the same false flag, so all input forms go through the
        // same parsing.
        MutableMetadataNode node = MetadataBuilder.from(f, false);
        return unmarshal(node);
    }

    private Object unmarshal(final MutableMetadataNode node) throws JAXBException
    {
        // A new context is created per call, so state held by the context does not carry over from
        // one document to the next.
        UnmarshalContext ctx = new UnmarshalContext(this, this.jaxbContext);
        try
        {
            // The root element name picks the unmarshaller; a root "range" goes to
            // RangeProperty_Unmarshaller, and an unknown name throws JAXBException.
            return ctx.getUnmarshaller(node.getName()).unmarshal(ctx, node);
        }
        finally
        {
            // finish runs on success and on failure; if finish itself throws, that exception
            // replaces any exception thrown by the unmarshal call.
            ctx.finish();
        }
    }

    @Override
    public Object unmarshal(final InputStream is) throws JAXBException
    {
        MutableMetadataNode node = MetadataBuilder.from(is, false);
        return unmarshal(node);
    }

    @Override
    public Object unmarshal(final Reader reader) throws JAXBException
    {
        MutableMetadataNode node = MetadataBuilder.from(reader, false);
        return unmarshal(node);
    }

    @Override
    public Object unmarshal(final URL url) throws JAXBException
    {
        MutableMetadataNode node = MetadataBuilder.from(url, false);
        return unmarshal(node);
    }

    @Override
    public Object unmarshal(final InputSource source) throws JAXBException
    {
        MutableMetadataNode node = MetadataBuilder.from(source, false);
        return unmarshal(node);
    }

    @Override
    public Object unmarshal(final Node node) throws JAXBException
    {
        MutableMetadataNode n = MetadataBuilder.from(node, false);
        return unmarshal(n);
    }

    @Override
    public <T> JAXBElement<T> unmarshal(final Node node, final Class<T> declaredType) throws JAXBException
    {
        // Declared-type unmarshalling is not offered; callers use the untyped overloads and cast
        // the result.
        throw new UnsupportedOperationException();
    }

    @Override
    public Object unmarshal(final Source source) throws JAXBException
    {
        MutableMetadataNode node = MetadataBuilder.from(source, false);
        return unmarshal(node);
    }

    @Override
    public <T> JAXBElement<T> unmarshal(final Source source, final Class<T> declaredType) throws JAXBException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object unmarshal(final XMLStreamReader reader) throws JAXBException
    {
        // The stream reader is wrapped as a StAXSource so it can reuse MetadataBuilder's Source
        // path.
        MutableMetadataNode node = MetadataBuilder.from(new StAXSource(reader), false);
        return unmarshal(node);
    }

    @Override
    public <T> JAXBElement<T> unmarshal(final XMLStreamReader reader, final Class<T> declaredType) throws JAXBException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object unmarshal(final XMLEventReader reader) throws JAXBException
    {
        try
        {
            // The StAXSource constructor for an event reader declares XMLStreamException, which is
            // why this overload alone needs the try; the exception is rethrown as JAXBException.
            MutableMetadataNode node = MetadataBuilder.from(new StAXSource(reader), false);
            return unmarshal(node);
        }
        catch (XMLStreamException e)
        {
            throw new JAXBException(e);
        }
    }

    @Override
    public <T> JAXBElement<T> unmarshal(final XMLEventReader reader, final Class<T> declaredType) throws JAXBException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public UnmarshallerHandler getUnmarshallerHandler()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setValidating(final boolean validating) throws JAXBException
    {
        this.validating = validating;
    }

    @Override
    public boolean isValidating() throws JAXBException
    {
        return this.validating;
    }

    @Override
    public void setEventHandler(final ValidationEventHandler handler) throws JAXBException
    {
        // Null is rejected, so getEventHandler never returns null.
        if (null == handler)
        {
            throw new IllegalArgumentException("The handler must not be null");
        }
        this.validationEventHandler = handler;
    }

    @Override
    public ValidationEventHandler getEventHandler() throws JAXBException
    {
        return this.validationEventHandler;
    }

    @Override
    public void setProperty(final String name, final Object value) throws PropertyException
    {
        // Any name is accepted and nothing is checked, so no PropertyException is thrown;
        // getProperty returns null for names that were never set.
        this.properties.put(name, value);
    }

    @Override
    public Object getProperty(final String name) throws PropertyException
    {
        return this.properties.get(name);
    }

    @Override
    public void setSchema(final Schema schema)
    {
        this.schema = schema;
    }

    @Override
    public Schema getSchema()
    {
        return this.schema;
    }

    @Override
    public void setAdapter(final XmlAdapter adapter)
    {
        // Keyed by the runtime class, so getAdapter finds this adapter only when asked with
        // exactly that class.
        this.adapters.put(adapter.getClass(), adapter);
    }

    @Override
    public <A extends XmlAdapter> void setAdapter(final Class<A> type, final A adapter)
    {
        // Under the explicit type key, a later adapter for the same type replaces the earlier one.
        this.adapters.put(type, adapter);
    }

    @Override
    public <A extends XmlAdapter> A getAdapter(final Class<A> type)
    {
        return (A) this.adapters.get(type);
    }

    @Override
    public void setAttachmentUnmarshaller(final AttachmentUnmarshaller attachmentUnmarshaller)
    {
        this.attachmentUnmarshaller = attachmentUnmarshaller;
    }

    @Override
    public AttachmentUnmarshaller getAttachmentUnmarshaller()
    {
        return this.attachmentUnmarshaller;
    }

    @Override
    public void setListener(final Listener listener)
    {
        this.listener = listener;
    }

    @Override
    public Listener getListener()
    {
        return this.listener;
    }

    /**
     * A callback that receives the UnmarshalContext to do its work and may throw JAXBException.
     */
    interface DeferredUnmarshalTask
    {
        void perform(UnmarshalContext ctx) throws JAXBException;
    }
}
