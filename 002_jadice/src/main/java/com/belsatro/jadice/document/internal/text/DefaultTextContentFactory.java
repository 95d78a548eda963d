package com.belsatro.jadice.document.internal.text;

import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.internal.Qualification;
import com.belsatro.jadice.document.internal.text.bbsa.BBSALayoutAssembler;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * The DefaultTextContentFactory is a very simple and basic ContentFactory
 * that always uses the heuristic {@link BBSALayoutAssembler} on a
 * glyph-oriented extract from the {@link PageSegment}.
 * 
 */
public class DefaultTextContentFactory implements TextContentFactory {

  @Override
  public Qualification getQualification(PageSegment origin) {
    // This factory always reports the basic qualification, for any segment.
    return Qualification.BASIC;
  }

  @Override
  public TextContentRequestResult getTextContent(PageSegment origin, Rectangle2D region) {

    // TODO: We might use LayoutParameters controlling the LayoutAssembler?
    final BBSALayoutAssembler assembler = new BBSALayoutAssembler();

    // Glyphs must be fed to the assembler before assembleBlocks is called.
    new TextExtractor().extractGylphs(origin, assembler);

    final List<Block> assembledBlocks = assembler.assembleBlocks();

    // The requested region is passed through unchanged with the assembled blocks.
    return new TextContentRequestResult(assembledBlocks, region);
  }

  @Override
  public boolean isEligible(PageSegment segment, Rectangle2D region, final TextContentServiceInternal.Priority priority) {
    // Accepts every request regardless of segment, region or priority.
    return true;
  }
}
