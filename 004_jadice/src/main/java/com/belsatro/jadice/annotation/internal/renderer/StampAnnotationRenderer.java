/*
 * Renders a stamp annotation as its rotated frame plus multi-line text centered in its bounds, and
 * produces matching positioned text blocks for text extraction. Text is measured with AWT glyph
 * vectors in coordinates a hundredth of annotation coordinates. Those coordinates are mapped back
 * by a scale of 100 combined with a rotation about the text block's center. createRendering
 * assembles frame and text, and iterator rebuilds that rendering whenever the annotation's mod
 * count differs from the one last rendered. The text structure is built on the Swing event
 * dispatch thread, through TGASwingUtil.invokeAndWait when called from another thread.
 */
package com.belsatro.jadice.annotation.internal.renderer;

import com.belsatro.jadice.annotation.StampAnnotation;
import com.belsatro.jadice.annotation.TextAnnotation;
import com.belsatro.jadice.annotation.internal.TextAnnotationTools;
import com.belsatro.jadice.document.internal.model.AWTShape;
import com.belsatro.jadice.document.internal.model.Container;
import com.belsatro.jadice.document.internal.model.ModelElement;
import com.belsatro.jadice.document.internal.model.Shape;
import com.belsatro.jadice.document.internal.model.font.AWTGlyphVector;
import com.belsatro.jadice.document.internal.text.Block;
import com.belsatro.jadice.document.internal.text.Glyph;
import com.belsatro.jadice.document.internal.text.Line;
import com.belsatro.jadice.document.internal.text.PositionedBlock;
import com.belsatro.jadice.document.internal.text.Word;
import com.belsatro.util.swing.TGASwingUtil;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class StampAnnotationRenderer<T extends StampAnnotation> extends TextAnnotationRenderer<StampAnnotation> {


  /**
   * Each element produced by createRendering is added directly to this renderer.
   */
  public void updateRendering() {
    for (ModelElement element: createRendering()) {
      add(element);
    }
  }

  /**
   * Every call returns a new clone of the annotation, so each method fetches it once and reads all
   * properties from that one copy.
   */
  public StampAnnotation getAnnotationToRender() {
    return (StampAnnotation) getAnnotation().clone();
  }

  @Override
  protected Container getTextRenderStructure() {
    final StampAnnotation annotation = getAnnotationToRender();
    
    final Font font  = annotation.getFont();
    List<String> lines = getText(annotation);
    
    double width = 0;
    double height = 0; 
    // lineCount is taken from the annotation's raw text, while lines comes from the
    // symbol-font-converted text.
    final int lineCount = annotation.getLineCount(annotation.getText());
    
    final FontRenderContext frc = new FontRenderContext(null, true, true);
    for (int i=0; i< lines.size(); i++) {
      final GlyphVector gv = font.createGlyphVector(frc, lines.get(i).toCharArray());
      Rectangle2D shape = gv.getLogicalBounds();
      width = Math.max(width, shape.getWidth());
      height = shape.getHeight() * lineCount;
    }

    final Container container = new Container();
    

    // Glyph coordinates are a hundredth of annotation coordinates; this scale maps them back.
    AffineTransform af   = AffineTransform.getScaleInstance(100, 100);
    // Centers the text block inside the bounds in the scaled-down space: bounds x 1000 and width
    // 5000 with text width 30 give xmin = 10 + (50 - 30) / 2 = 20, so after the scale of 100 the
    // text spans 2000 to 5000, centered on 3500 like the bounds.
    double          xmin = annotation.getBounds().getX() / 100d + (annotation.getBounds().getWidth() / 100d - (float) width)/2d;
    double          ymin = annotation.getBounds().getY() / 100d + (annotation.getBounds().getHeight() / 100d - (float) height)/2d;
    // The pivot xmin + width/2 scales to the bounds center, the same point createRendering rotates
    // the frame about, so text and frame turn together. The following translate moves the text
    // origin (0,0) to (xmin, ymin) before rotation and scale act on it.
    af.rotate(-annotation.getRotation() * Math.PI / 180d, xmin + width / 2d, ymin + height / 2d);
    af.translate(xmin, ymin);
    container.setTransformation(af);

    Container text = new Container();
    text.setPaints(AnnotationRendererUtils.toJadiceColor(annotation.getTextColor()));
    float currentLineBottom = 0;
    // x1 stays 0, so every line starts at the block's left edge.
    float x1 = 0, y1;
    for (int i = 0; i < lines.size(); i++) {
      float prevLineBottom = currentLineBottom;
      final String string = lines.get(i);
      final GlyphVector gv = font.createGlyphVector(frc, string.toCharArray());
      final Rectangle2D shape = gv.getLogicalBounds();
      // Logical bounds start at a negative y (the ascent above the baseline), so subtracting it
      // puts the baseline that far below the previous line's bottom; e.g. y -9 and height 12 on
      // the first line give baseline 9 and a next-line top of 12.
      y1 = (float) (prevLineBottom - shape.getY());
      currentLineBottom += shape.getHeight();
      
      text.add(new AWTGlyphVector(x1, y1, annotation.getFontSize(), gv, string.toCharArray(), null));
      // draw the underline/strikethrough when annotation.isUnderscored() or
      // annotation.isStrikethrough()is true
      final LineMetrics lineMetrics = font.getLineMetrics(string, frc);
      // Underline and strikethrough are filled rectangles as wide as the line's logical bounds,
      // offset from the baseline and sized by the font's line metrics.
      if (annotation.isUnderscored()) {
        text.add(new AWTShape(new Rectangle2D.Double(x1, y1 + lineMetrics.getUnderlineOffset(), shape.getWidth(), lineMetrics.getUnderlineThickness()), Shape.RenderMode.FILL_PATH));
      }
      if (annotation.isStrikethrough()) {
        text.add(new AWTShape(new Rectangle2D.Double(x1, y1 + lineMetrics.getStrikethroughOffset(), shape.getWidth(), lineMetrics.getStrikethroughThickness()), Shape.RenderMode.FILL_PATH));
      }
    }
    container.add(text);
    
    final Container shape = new Container();
    AffineTransform af2 = AffineTransform.getScaleInstance(1/100d, 1/100d);
    shape.setTransformation(af2);
    container.add(shape);
    
    return container;
  }

  @Override
  protected List<ModelElement> createRendering() {
    // Sized for two entries, but only one root container holding both frame and text is added.
    List<ModelElement> result = new ArrayList<ModelElement>(2);
    final StampAnnotation annotation = getAnnotationToRender();
    
    final Container textRootContainer = new Container();
    
    final Container shapeContainer = new Container();
    // The annotation's shape must be a Rectangle2D; any other shape throws ClassCastException
    // here.
    final Rectangle2D bounds = (Rectangle2D) annotation.getShape();
    // Rotates the frame by the negated rotation in degrees about the bounds center.
    AffineTransform af1 = AffineTransform.getRotateInstance(-annotation.getRotation() * Math.PI / 180d, bounds.getX() + bounds.getWidth() / 2d, bounds.getY() + bounds.getHeight() / 2d);
    shapeContainer.setTransformation(af1);
    shapeContainer.add(getShapeRenderStructure());
    textRootContainer.add(shapeContainer);
    
    
    // the text structure is always built on the event dispatch thread
    if(TGASwingUtil.isEventDispatchThread()){
      textRootContainer.add(this.getTextRenderStructure());
    }else{
      
      // The runnable adds the text structure into textRootContainer itself, which is why that
      // local is declared final.
      TGASwingUtil.invokeAndWait (new Runnable (){

        @Override
        public void  run(){
          textRootContainer.add(StampAnnotationRenderer.this.getTextRenderStructure());

        }
      });
    }

    result.add(textRootContainer);  
    return result;
  }
 
  @Override
  public Iterator<ModelElement> iterator() {
    // lastModCount holds the mod count of the last rebuild; any difference from it, not only a
    // higher count, triggers a rebuild.
    final int modCount = getAnnotation().getModCount();
    if (lastModCount.get() != modCount) {
      // The rendering is built before the lock is taken, so the lock covers only swapping the
      // children; two threads that both see a stale count each rebuild, and the last swap stays.
      List<ModelElement> renders = createRendering();
      synchronized (this) {
        removeAll();
        for (ModelElement element: renders) {
          add(element);
        }
        // Recording the count in the same synchronized block keeps the children and the recorded
        // count in step.
        lastModCount.set(modCount);
      }
    }
    return super.iterator();
  }
  private List<String> getText(StampAnnotation annotation){
    // Drawing and text extraction both split this same converted text, so extracted lines line up
    // with drawn lines.
    String convertedText = TextAnnotationTools.charConversionToSymbolFont(annotation.getText(), annotation.getFont());
    return TextAnnotationTools.getTextLines(convertedText);
  }

  @Override
  public Collection<Block> getTextContent() {
    final StampAnnotation annotation =  getAnnotationToRender();
    FontRenderContext frc = new FontRenderContext(null, true, true);
    Font font = annotation.getFont();

    // Block size, centering and transform repeat getTextRenderStructure's math, so extracted glyph
    // positions fall where the glyphs are drawn.
    double width = 0;
    double height = 0;
    final int lineCount = annotation.getLineCount(annotation.getText());

    List<String> lines = getText(annotation);
    for (int i = 0; i < lines.size(); i++) {
      final GlyphVector gv = font.createGlyphVector(frc, lines.get(i).toCharArray());
      final Rectangle2D shape = gv.getLogicalBounds();
      width = Math.max(width, shape.getWidth());
      height = shape.getHeight() * lineCount;
    }

    final AffineTransform transform = AffineTransform.getScaleInstance(100, 100);

    final double xmin = annotation.getBounds().getX() / 100d + (annotation.getBounds().getWidth() / 100d - (float) width)/2d;
    final double ymin = annotation.getBounds().getY() / 100d + (annotation.getBounds().getHeight() / 100d - (float) height)/2d;
    transform.rotate(-annotation.getRotation() * Math.PI / 180d, xmin + width / 2d, ymin + height / 2d);
    transform.translate(xmin, ymin);


    // this could be any string
    GlyphVector gv = font.createGlyphVector(frc, "X");
    Rectangle2D shape = gv.getLogicalBounds();
    // Every line advances by this one height, whatever characters the line holds.
    final double lineHeight = shape.getHeight();

    final List<Line> linesList = new ArrayList<Line>();
    double currentLineBottom = 0;
    double x1;
    for (String string : lines) {
      final char[] characters = string.toCharArray();

      final List<Glyph> glyphs = new ArrayList<Glyph>();

      x1 = 0;
      for (char c : characters) {
        // Each character is measured on its own, and x1 advances by its logical width, so glyph
        // boxes sit side by side starting at 0 on every line.
        gv = font.createGlyphVector(frc, new char[] { c });
        shape = gv.getLogicalBounds();

        // Each glyph gets its x, the line's top as y, its logical width and height, and its
        // logical y offset.
        final Glyph glyph = new Glyph(c, (float) x1, (float) currentLineBottom, (float) shape.getWidth(), (float) shape.getHeight(), (float) shape.getY());
        x1 += shape.getWidth();

        glyphs.add(glyph);
      }

      // An empty line adds no Line but still advances currentLineBottom, so later lines keep the
      // positions they are drawn at.
      if (glyphs.size() > 0) {
        final List<Word> words = new ArrayList<Word>();
        // All glyphs of a line form a single Word.
        words.add(Word.create(glyphs));
        linesList.add(new Line(words));

      }
      currentLineBottom += lineHeight;
    }

    // The block carries the scale, rotate and translate transform that maps glyph coordinates into
    // annotation space.
    final PositionedBlock block = new PositionedBlock(transform, linesList);

    List <Block> result = new ArrayList<Block>();
    result.add(block);
    return result;
  }


  @Override
  public AdjustMode getAdjustMode() {
    return AdjustMode.NONE;
  }

  @Override
  public boolean isForceTextUpRight() {
    return false;
  }
  
}
