/*
 * Accumulates counts and flags that describe a page's content for print examination. It covers
 * text, shapes, images, patterns and transparency groups with their translucent or transparent
 * variants, plus annotations, blend modes, colour and resolutions. The found methods add one to a
 * counter or set a flag to true, and aggregate folds in a whole DocumentModelStatistics at once,
 * so repeated calls accumulate. The derived queries hasTransparency and getTransparentElementCount
 * combine several counters for DefaultPageExaminer.
 */
package com.belsatro.jadice.printer.internal.render;

import com.belsatro.jadice.document.internal.render.DocumentModelStatistics;

import java.util.Set;

public class PageStatistics {

  /**
   * Stored as given; getFormat lower-cases and trims it, so " PDF " reads back as "pdf".
   */
  protected String format = "";

  protected int textElements = 0;

  protected int transparentTextElements = 0;

  protected int textElementsImage = 0;

  protected int textElementsShape = 0;

  protected int textElementsGlyph = 0;

  protected int images = 0;

  protected int translucentImages = 0;

  protected int transparentImages = 0;

  protected int patterns = 0;

  protected int shapes = 0;

  protected int translucentShapes = 0;

  protected int transparencyGroups;

  /**
   * -1 marks an unknown value. DefaultPageExaminer treats any value of 0 or less as unknown and
   * falls back to the default layer resolution.
   */
  protected int minimumImageResolution = -1;

  protected int maximumImageResolution = -1;

  protected int resolution = 0;

  protected boolean isColored = false;

  protected boolean isAnnotated = false;

  protected boolean hasTransparentAnnotation = false;

  protected boolean hasTextAnnotation = false;

  protected boolean hasBlendModes = false;

  protected boolean hasKnockoutProperty = false;

  /**
   * Whether the page has transparent elements, blend modes or the knockout property.
   */
  public boolean hasTransparency() {
    // Patterns and transparency groups count as transparent, so a single pattern and nothing else
    // already makes this true.
    return (getTransparentElementCount() > 0) || hasBlendModes || hasKnockoutProperty;
  }

  public int getTransparentElementCount() {
    return getTranslucentImageCount() + getTransparentImageCount() + getTranslucentShapeCount() + getTransparentTextCount() + getTransparencyGroupsCount()
        + getPatternCount();
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public String getFormat() {
    return this.format.toLowerCase().trim();
  }

  /**
   * Recorders like this one are package-private; foundPattern is the only public recorder.
   */
  void foundBlendMode() {
    this.hasBlendModes = true;
  }

  public boolean hasBlendModes() {
    return this.hasBlendModes;
  }

  void foundAnnotation() {
    this.isAnnotated = true;
  }

  /**
   * Once this is true, DefaultPageExaminer rasterizes the whole page whenever print fix is on.
   */
  public boolean isAnnotated() {
    return this.isAnnotated;
  }

  void foundColor() {
    this.isColored = true;
  }

  public boolean isColored() {
    return this.isColored;
  }

  void foundTextAnnotation() {
    this.hasTextAnnotation = true;
  }

  public boolean hasTextAnnotation() {
    return this.hasTextAnnotation;
  }

  void foundTransparentAnnotation() {
    this.hasTransparentAnnotation = true;
  }

  /**
   * In AUTO mode a transparent annotation forces print fix even when hasTransparency is false.
   */
  public boolean hasTransparentAnnotation() {
    return this.hasTransparentAnnotation;
  }

  void foundShape() {
    ++this.shapes;
  }

  public int getShapeCount() {
    return this.shapes;
  }

  void foundTranslucentShape() {
    ++this.translucentShapes;
  }

  public int getTranslucentShapeCount() {
    return this.translucentShapes;
  }

  void foundText() {
    ++this.textElements;
  }

  public int getTextCount() {
    return this.textElements;
  }

  /**
   * Counts foundText calls and aggregated glyph vectors; the separate glyph, image and shape text
   * counters do not feed it.
   */
  public boolean hasText() {
    return (getTextCount() > 0);
  }

  public void foundPattern() {
    ++this.patterns;
  }

  public int getPatternCount() {
    return this.patterns;
  }

  public boolean hasPatterns() {
    return (this.patterns > 0);
  }

  void foundImage() {
    ++this.images;
  }

  public int getImageCount() {
    return this.images;
  }

  void foundTranslucentImage() {
    ++this.translucentImages;
  }

  public int getTranslucentImageCount() {
    return this.translucentImages;
  }

  void foundTranparentImage() {
    ++this.transparentImages;
  }

  public int getTransparentImageCount() {
    return this.transparentImages;
  }

  void foundTransparencyGroup() {
    ++this.transparencyGroups;
  }

  public int getTransparencyGroupsCount() {
    return this.transparencyGroups;
  }

  void foundTransparentText() {
    ++this.transparentTextElements;
  }

  public int getTransparentTextCount() {
    return this.transparentTextElements;
  }

  void setMinimumImageResolution(int minimumResolution) {
    this.minimumImageResolution = minimumResolution;
  }

  public int getMinimumImageResolution() {
    return this.minimumImageResolution;
  }

  void setMaximumImageResolution(int maximumResolution) {
    this.maximumImageResolution = maximumResolution;
  }

  public int getMaximumImageResolution() {
    return this.maximumImageResolution;
  }

  void foundTextElementImage() {
    ++this.textElementsImage;
  }

  public int getTextElementsImageCount() {
    return this.textElementsImage;
  }

  void foundShapebasedText() {
    ++this.textElementsShape;
  }

  public int getTextElementsShapeCount() {
    return this.textElementsShape;
  }

  void foundGlyphbasedText() {
    ++this.textElementsGlyph;
  }

  public int getTextElementsGlyphCount() {
    return this.textElementsGlyph;
  }

  /**
   * DefaultPageExaminer starts from this resolution and also uses it when no image resolution is
   * known.
   */
  void setDefaultLayerResolution(int resolution) {
    this.resolution = resolution;
  }

  public int getDefaultLayerResolution() {
    return this.resolution;
  }

  /**
   * Merges one DocumentModelStatistics into these totals; a null argument changes nothing.
   * Counters are added and flags are combined with OR, so several statistics objects can be folded
   * in one after another.
   */
  void aggregate(DocumentModelStatistics statistics) {
    if (statistics == null) {
      return;
    }

    this.shapes += statistics.getNumberOfShapes();
    this.translucentShapes += statistics.getNumberOfShapesWithTranslucency();

    this.textElements += statistics.getNumberOfGlyphVectors();

    this.isColored |= statistics.isColored();

    this.images += statistics.getNumberOfImages();
    this.translucentImages += statistics.getNumberOfImagesWithTranslucency();
    this.transparentTextElements += statistics.getNumberOfGlyphVectorsWithTranslucency();
    // A transparency group container at the root is not counted: 3 containers, one of them the
    // root, add 2.
    this.transparencyGroups += statistics.getNumberOfTransparencyGroupContainers()
        - (statistics.hasTransparencyGroupContainerAsRoot() ? 1 : 0);

    Set allBlendModes = statistics.getAllBlendModes();
    // Combined, so blend modes found earlier or through foundBlendMode are kept.
    this.hasBlendModes |= (allBlendModes != null && !allBlendModes.isEmpty());
  }

  /**
   * Multi-line summary for logging; an empty format prints as unknown.
   */
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder(PageStatistics.class.getSimpleName() + "\n");
    if (getFormat() != null && !getFormat().isEmpty()) {
      result.append(getFormat());
    } else {
      result.append("unknown");
    }
    result.append(" format (");
    if (isColored()) {
      result.append("colored");
    } else {
      result.append("uncolored");
    }
    result.append(")\n");
    result.append(getImageCount() + " image elements\n");
    result.append(getShapeCount() + " shape elements\n");
    result.append(getTextCount() + " text elements\n");
    result.append(getTransparentImageCount() + " image elements with transparency\n");
    result.append(getTranslucentImageCount() + " image elements with translucency\n");
    result.append(getTranslucentShapeCount() + " shape elements with translucency\n");
    result.append(getTransparentTextCount() + " text elements with transparency\n");
    result.append(getTextElementsGlyphCount() + " text elements (glyph)\n");
    result.append(getTextElementsImageCount() + " text elements (image)\n");
    result.append(getTextElementsShapeCount() + " text elements (shape)\n");
    result.append(getTextElementsShapeCount() + " text elements (shape)\n");
    result.append(getTransparencyGroupsCount() + " transparency grounps\n");
    result.append("(" + getTransparentElementCount() + " transparent elements" + (hasBlendModes ? ", found some blend modes" : "") + ")\n");
    return result.toString();
  }

}
