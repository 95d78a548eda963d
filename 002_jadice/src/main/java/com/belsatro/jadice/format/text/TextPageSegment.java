package com.belsatro.jadice.format.text;

import com.belsatro.jadice.document.AbstractPageSegment;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.Resolution;
import com.belsatro.jadice.document.internal.Qualification;
import com.belsatro.jadice.document.internal.model.RenderElement;
import com.belsatro.jadice.document.internal.read.DefaultPageSegmentSource;
import com.belsatro.jadice.document.internal.text.TextContentFactory;
import com.belsatro.jadice.document.internal.text.TextContentRequestResult;
import com.belsatro.jadice.document.internal.text.TextContentServiceInternal;
import com.belsatro.jadice.document.read.ReaderParameters;
import com.belsatro.jadice.document.util.GraphicsEnvironment;

import java.awt.Dimension;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * This class is responsible for rendering the raw text obtained from a
 * {@link PageSpecifier} - a part of a density-neutral text buffer - onto a
 * graphics context under consideration of the relevant
 * {@link TextReaderSettings}.
 * 
 */
class TextPageSegment extends AbstractPageSegment implements
      TextContentFactory {
   
   /**
    * Static key to identify the {@link PageSpecifier}.
    */
   public static final String PAGE_SPECIFIER_KEY = "pageSpecifier"; //$NON-NLS-1$

   private final TextReaderSettings settings;

   private Dimension pageSize;

   private final transient PageSpecifier pageSpecifier;

   TextPageSegment(ReaderParameters parameters, int pageIndex, TextFormat sourceFormat,
         TextReaderSettings settings, PageSpecifier pageSpecifier) {
      this.setSource(new DefaultPageSegmentSource(parameters, sourceFormat, pageIndex));
      // Work from a snapshot of the settings, so later changes to the shared settings object do
      // not affect a page that already exists.
      this.settings = settings.createSnapshot();
      this.pageSpecifier = pageSpecifier;
   }

   /**
    * Lays out the text of this page in a {@link TextContainer}, records the
    * resulting page size and wraps the container in a cacheable rendering
    * whose estimated size is twice the page's data length.
    * 
    * @return the cacheable rendering holding the text container
    */
   protected CacheableRendering doCreateCacheableRendering() {
      TextContainer tc = new TextContainer(pageSpecifier, this.getSource().getStream(), settings);
      // getSize() reads this value, so it is only valid once a rendering has been created.
      this.pageSize = tc.getRawSize();

      // The estimate is twice the data length; for example, 3000 gives 6000. Negative results are
      // raised to 0.
      return new CacheableRendering(tc, Math.min(Integer.MAX_VALUE, Math.max(0, (int) (2L * pageSpecifier.getDataLength()))), TextContainer.class.getSimpleName());
   }

   /**
    * Since the correct size is not known before creating the rendering we will
    * have to create the rendering, if pageSize is <code>null</code>.
    * 
    * @see com.belsatro.jadice.document.PageSegment#getSize()
    */
   public Dimension2D getSize() {
      // This relies on rendering creation to fill pageSize as a side effect.
      if (null == pageSize)
         createRendering();
      return this.pageSize;
   }

   public Resolution getResolution() {
      // Text has no resolution of its own, so the current screen resolution is reported.
      return new Resolution( GraphicsEnvironment.getScreenResolution() );
   }

   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("TextPageSegment, encoding = "); //$NON-NLS-1$
      sb.append(settings.getCharsetName());
      return sb.toString();
   }

   /*
    * ========================================================================
    * Implementation of TextContentFactory
    * ========================================================================
    */

   public Qualification getQualification(PageSegment ps) {
      // Only preformatted text qualifies as a text source; otherwise this factory declines with
      // NONE.
      return settings.isPreformatted() ? Qualification.BEST : Qualification.NONE;
   }

   public boolean isEligible(PageSegment ps, Rectangle2D aoi, TextContentServiceInternal.Priority priority) {
      // The area of interest and the priority are ignored; only the preformatted flag decides.
      return settings.isPreformatted();
   }

   public TextContentRequestResult getTextContent(PageSegment ps, Rectangle2D aoi) {
      // Any element that is not a TextContainer yields an empty result rather than null.
      RenderElement re = createRendering();

      if (re instanceof TextContainer) {
         final TextContainer container = (TextContainer) re;
         return new TextContentRequestResult(container.getTextContent(), aoi);
      } else {
         return new TextContentRequestResult(new ArrayList<>(), aoi);
      }
   }
}
