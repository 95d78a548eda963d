package com.belsatro.jadice.printer;

import com.belsatro.jadice.document.BasicPage;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.printer.internal.TransformedPageSegment;

import java.awt.geom.AffineTransform;
import java.util.Set;

/** A set of routines to perform common manipulations to the document before it is printed. */
public class PrintDecorations {

  /**
   * Prepare the document for printing. The page segments are wrapped using an identity transform.
   * 
   * <p>
   * Implementation notes: This will construct new page segments, each referring to the transformed source
   * page segment. In this way, the document is not changed in place – the responsibility to destroy any
   * temporary document structures lies with the printing job.
   * </p>
   * 
   * @param page
   * @return the prepared page copy
   */
  public static Page prepare(final Page page) {
    // The identity transform leaves the geometry unchanged; the result is a new page whose
    // segments wrap the originals.
    return transform( page, new AffineTransform(), page.getLayers() );
  }

  /**
   * Return a case whereby all page segments in the passed page get transformed with the given affine
   * transform.
   * 
   * @param page
   * @param at
   * @return a case of the passed page.
   */
  public static Page transformAll(Page page, AffineTransform at) {
    return transform( page, at, page.getLayers() );
  }

  /**
   * Return a case whereby all page segments in the passed page get transformed with the given affine
   * transform.
   * 
   * @param page
   * @param at
   * @param ignoredLayers
   * @return a case of the passed page.
   */
  public static Page transform(Page page, AffineTransform at, Set<DocumentLayer> ignoredLayers) {
    // Builds a new BasicPage with one TransformedPageSegment for each layer of the source page,
    // all sharing the transform passed in; the source page is not modified.
    BasicPage bp = new BasicPage();

    for (DocumentLayer layer : (Set<DocumentLayer>) (Set) page.getLayers()) {
      PageSegment pageSegment = page.getPageSegment( layer );
      // Layers without a segment are skipped, so the copy can have fewer layers than the source
      // page.
      if (pageSegment != null)
        bp.add( layer, new TransformedPageSegment( pageSegment, at ) );
    }

    return bp;
  }

  /** Pre-decoration layer */
  public static final DocumentLayer PREDECORATION = DocumentLayer.get( "pre-decoration", 40 );

  /** Post-decoration layer */
  public static final DocumentLayer POSTDECORATION = DocumentLayer.get( "post-decoration", 100 );
}
