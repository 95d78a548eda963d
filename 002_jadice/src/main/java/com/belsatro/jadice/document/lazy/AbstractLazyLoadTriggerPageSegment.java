package com.belsatro.jadice.document.lazy;

import com.belsatro.jadice.document.AbstractPageSegment;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.Format;
import com.belsatro.jadice.document.FormatReader;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.PageSegmentSource;
import com.belsatro.jadice.document.SourceID;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.jadice.document.internal.model.RenderRoot;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.metadata.Metadata;
import com.belsatro.jadice.document.read.Reader;
import com.belsatro.jadice.document.util.ImmutableMimeType;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.Dimension;
import java.awt.geom.Dimension2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.activation.MimeType;

/**
 * This page segment implements a lazy loading mechanism for page content. The
 * content of the given layer is read on demand, when the rendering is first
 * created.
 * 
 * Failure during loading is logged and results in an empty rendering.
 */
public abstract class AbstractLazyLoadTriggerPageSegment extends AbstractPageSegment {
   private static final Logger log                               = LoggerFactory.getLogger(AbstractLazyLoadTriggerPageSegment.class);

   // By default we use the DIN A4 portrait format.
   private static final Dimension SIZE                                = new Dimension(59527, 84188);

   /**
    * Placeholder source. Only getFormat() works; every other accessor throws, so code that needs a
    * real stream or metadata must not use it.
    */
   private static class LazyPageSegmentSource implements PageSegmentSource {
      
    @Override
      public Format getFormat() {
         // Reads LAZY_FORMAT at call time. LAZY_SOURCE is created before LAZY_FORMAT is assigned,
         // so capturing the field during construction would capture null.
         return LAZY_FORMAT;
      }

    @Override
      public SeekableInputStream getStream() {
         throw new UnsupportedOperationException("Not supported for lazy load page segments");
      }

    @Override
      public Metadata getMetadata() {
         throw new UnsupportedOperationException("Not supported for lazy load page segments");
      }

    @Override
    public Map<String, Object> getProperties() {
       throw new UnsupportedOperationException("Not supported for lazy load page segments");
    }

    @Override
      public SourceID getSourceID() {
         throw new UnsupportedOperationException("Not supported for lazy load page segments");
      }
   }
   
   private static final PageSegmentSource LAZY_SOURCE = new LazyPageSegmentSource();
   
   private static final Format LAZY_FORMAT = new Format() {
      
    @Override
      public String[] getDefaultExtensions() {
         return new String[0];
      }

    @Override
      public String getDescription() {
         return "lazy load format";
      }

    @Override
      public String getName() {
         return "lazy format";
      }

    @Override
      public String getVersion() {
         return "unknown";
      }

    @Override
      public MimeType getMimeType() {
         return new ImmutableMimeType("unknown/unknown");
      }

    @Override
      public boolean matches(final SeekableInputStream stream) throws IOException {
         // Never claims a stream, so format detection never selects this format.
         return false;
      }

    @Override
      public FormatReader createReader() {
         throw new UnsupportedOperationException();
      }
   };
   
   private final DocumentLayer layer;
   private final Page page;
   
   public AbstractLazyLoadTriggerPageSegment(final Page page) {
      this(page, DocumentLayer.DEFAULT);
   }

   public AbstractLazyLoadTriggerPageSegment(final Page page, final DocumentLayer layer) {
      if(null == page) {
         throw new IllegalArgumentException("Page must not be null");
      }
      if(null == layer) {
         throw new IllegalArgumentException("Layer must not be null");
      }
      this.page = page;
      this.layer = layer;
      setSource(LAZY_SOURCE);
      // mark the page as being lazily loaded
      page.getProperties().put("LazyLoading", Boolean.TRUE);             
   }  
   
   /**
    * Configures the reader which reads the lazy page segment content. The default
    * implementation does nothing. Subclasses may override this method to provide
    * the needed configuration.
    * 
    * @param reader the reader to configure
    */
   protected void configureReader(final Reader reader) {
   }
   
   /**
    * Volatile so isInitialized() and createRendering() see the flag set inside doLoad() without
    * taking the lock.
    */
   private volatile boolean initialized = false;
   
   @Override
   public boolean isInitialized() {
      return initialized;
   }
   
   @Override
   public RenderElement createRendering() {
      // Always returns an empty Container; loaded content reaches the page as a separate segment
      // added in doLoad().
      if(!isInitialized()) {
         doLoad();
      }
      return new Container();
   }
   
   /**
    * Actually performs loading the layer content.
    */
   protected void doLoad() {
      // The flag is set before loading starts, so only one thread ever loads. Others return at
      // once, even while loading is still running, and a failed load is never retried.
      synchronized(this) {
         if(initialized) {
            return;
         }
         initialized = true;
      }
      
      final Reader reader = new Reader();
      // For a non-default layer, the loaded document's default layer is mapped onto the target
      // layer, so getPageSegment(layer) below finds the content.
      if(layer != DocumentLayer.DEFAULT) {
         if(reader.getLayerMapping() == null) {
            reader.setLayerMapping(new HashMap<DocumentLayer, DocumentLayer>(2));
         }
         reader.getLayerMapping().put(DocumentLayer.DEFAULT, layer);
      }
      // Called after the layer mapping is set, so subclasses can adjust or replace it.
      configureReader(reader);
      try {
         reader.read(getPageStream());
         // Only the first page of the read document is used; a stream without pages throws here
         // and is logged below.
         final Page page = reader.getDocument().getPage(0);
         final PageSegment pageSegment = page.getPageSegment(layer);
         // Render roots are rendered right away, inside this call.
         if (pageSegment instanceof RenderRoot){
             ((RenderRoot)pageSegment).createRendering();
         }
         
         this.page.getProperties().remove("LazyLoading");
         this.page.add(layer, pageSegment);
      } catch (final Exception e) {
         log.fatal("Failed to lazily load a page.", e);
      }
   }

   /**
    * Retrieves the stream for the page segment. If you do not have a stream
    * instance for reading the page segment, you may retrieve it now.
    * Construction of the stream might cause exceptions - they are handled
    * by the abstract implementation.
    */
   protected abstract InputStream getPageStream() throws Exception;
   
   @Override
   public Dimension2D getSize() {
      return getInitialSize();
   }
   
   /**
    * getSize() always returns this value, before and after loading; subclasses override it to
    * report a different page size.
    */
   protected Dimension getInitialSize(){
      return SIZE;
   }
   
}
