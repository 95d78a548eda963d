package com.belsatro.jadice.annotation;

import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * This annotation represents a rotatable stamp image. To get the image use
 * {@link ImageAnnotation#getContentStream()}.
 * 
 * <p>The stamp core consists of a simple rectangle which receives the
 * annotation image.</p>
 * If no contentstream is set, this annotation uses a default image.
 * 
 * @see StampAnnotation
 */
public class StampImageAnnotation extends ImageAnnotation {

   /** The angle of the rotation in degrees. */
   private int rotation = 0;

   /** Which {@link Point}s shall be used to define location/orientation of the stampImage. */
   private boolean useCenterAsOrigin = false;
   
   /** Is the user/caller/viewer allowed to rotate the annotation? */
   private boolean allowRotation = true;

   private Logger LOG = LoggerFactory.getLogger(StampImageAnnotation.class);

   public boolean isUseCenterAsOrigin() {
      return useCenterAsOrigin;
   }

   /**
    * Controls, which location/orientation translation points shall be used (default need not
    * be the center).
    * @param useCenterAsOrigin
    *            <code>true</code> to use the center as origin
    */
   public void setUseCenterAsOrigin(boolean useCenterAsOrigin) {
      this.useCenterAsOrigin = useCenterAsOrigin;
   }

   /**
    * Helper method to determine the translation vector of the rectangle used to
    * represent the {@link StampImageAnnotation}.
    * 
    * <p>The returned vector is the location of the unrotated upper left corner
    * of the shape in relation to the upper left corner of the rotated bounding
    * box.</p> 
    * 
    * @return The translation vector of the shape in user space.
    */
   private Point2D getTranslation() {
      Rectangle2D bounds = getBounds();
      Rectangle2D shape = (Rectangle2D) this.shape;
      // Same relation as in StampAnnotation: the unrotated corner minus the corner of the rotated
      // bounding box.
      return new Point2D.Double(shape.getX() - bounds.getX(), shape.getY() - bounds.getY());
   }

   /**
    * Returns a path iterator over the shape, rotated by {@link #getRotation()}
    * degrees about the center of the shape.
    */
   public PathIterator getPathIterator() {

      Rectangle2D rec = (Rectangle2D) shape;

      AffineTransform at = new AffineTransform();
      // The angle is negated and the rotation is about the rectangle's center, so the center stays
      // fixed for any angle.
      at.setToRotation((Math.PI * -rotation) / 180, rec.getCenterX(), rec.getCenterY());

      return shape.getPathIterator(at);
   }

   @Override
   public void setSize(double w, double h) {
      StampImageAnnotation oldState = this.clone();
      
      // The old size is taken from the unrotated shape before the shape is replaced.
      Dimension size = shape.getBounds().getSize();
      if (useCenterAsOrigin) {
         // The new rectangle is placed from super.getBounds(), not from the rotated box. For
         // example, a center at (100, 100) with w=40 and h=20 gives (80, 90, 40, 20).
         shape = new Rectangle2D.Double(super.getBounds().getCenterX() - w / 2, super.getBounds().getCenterY() - h / 2,
               w, h);
      } else {
         shape = new Rectangle2D.Double(super.getBounds().getX(), super.getBounds().getY(), w, h);
      }
      setModified();
      
      fireAnnotationChange(oldState, AnnotationPageSegmentEvent.EventType.PROPERTY_SIZE, size, shape.getBounds().getSize());
   }

   @Override
   public void setLocation(double x, double y) {
      // In center mode, (x, y) becomes the center of the unrotated shape. Otherwise it is the
      // corner of the rotated bounding box.
      if (useCenterAsOrigin) {
         Rectangle2D transformed = shape.getBounds2D();
         super.setLocation(x - transformed.getWidth() / 2, y - transformed.getHeight() / 2);
      } else {
         Point2D p = getTranslation();
         super.setLocation(x + p.getX(), y + p.getY());
      }
   }

   @Override
   public Rectangle2D getBounds() {
      PathIterator pti = getPathIterator();
      Point min = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
      Point max = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);

      // The first four path segments of a rectangle are its corners; the casts truncate each
      // coordinate to an int.
      for (int i = 0; i < 4; i++) {
         double[] coords = new double[2];
         pti.currentSegment(coords);

         int x = (int) coords[0];
         int y = (int) coords[1];

         min.x = Math.min(x, min.x);
         min.y = Math.min(y, min.y);
         max.x = Math.max(x, max.x);
         max.y = Math.max(y, max.y);

         pti.next();
      }

      return new Rectangle(min.x, min.y, max.x - min.x, max.y - min.y);
   }

   /**
    * Returns the rotation in degrees (i.e. 90 degree, and so on).
    * 
    * @return the rotation
    */
   public int getRotation() {
      return rotation;
   }

   /**
    * Sets the StampAnnotations rotation in degrees.
    * 
    * <p>If the current rotation is changed an 
    * {@link AnnotationPageSegmentEvent} of type {@link AnnotationPageSegmentEvent.EventType#PROPERTY_ROTATION}
    * is fired.</p>
    * 
    * @param rotation
    *            the rotation to set in degree
    */
   public void setRotation(int rotation) {
      if (this.rotation != rotation) {
         StampImageAnnotation oldState = this.clone();

         int oldRot = this.rotation;
         // The rotated box has to be read before the rotation changes, because it is the reference
         // for the shift below.
         Rectangle oldBox = getBounds().getBounds();

         this.rotation = rotation;
         setModified();

         fireAnnotationChange(oldState, AnnotationPageSegmentEvent.EventType.PROPERTY_ROTATION, new Integer(oldRot), new Integer(rotation));
         // Rotation is about the center, so the center already stays put and no move is needed.
         if (useCenterAsOrigin) {
            return;
         } else {
            // Shift the shape so that the upper-left corner of the rotated box stays where it was
            // before the rotation.
            Rectangle newBox = getBounds().getBounds();

            Rectangle2D curLoc = shape.getBounds2D();
            super.setLocation(curLoc.getX() + (oldBox.x - newBox.x), curLoc.getY() + (oldBox.y - newBox.y));
         }
      }
   }

   /** {@inheritDoc} */
   @Override
   public SeekableInputStream getContentStream() {
      SeekableInputStream localContentStream = super.getContentStream();
      
      // The default image is loaded from the classpath once and stored, so later calls reuse it.
      // If loading fails, the error is logged and null is returned.
      if (null == localContentStream) {
         try {
            localContentStream = new MemoryInputStream(this.getClass().getResourceAsStream(
                  "/com/belsatro/jadice/annotation/image-annotation.jpg"));
            this.setContentStream(localContentStream);
         } catch (Exception e) {
            LOG.error("Loading default image failed", e);
         }
      }
      return localContentStream;
   }

   /** {@inheritDoc} */
   @Override
   public StampImageAnnotation clone() {
      StampImageAnnotation ap = new StampImageAnnotation();
      this.copyAttributesTo(ap);
      // The clone keeps the source's modification time.
      ap.setModifyTimestamp(this.getLastModifiedAt());

      return ap;
   }

   /** {@inheritDoc} */
   @Override
   protected void copyAttributesTo(Annotation ann) {
      super.copyAttributesTo(ann);

      StampImageAnnotation sa = (StampImageAnnotation) ann;
      sa.useCenterAsOrigin = this.useCenterAsOrigin;
      sa.rotation = this.rotation;
      sa.allowRotation = this.allowRotation;
   }

  /**
    * Translates the annotation along the X and Y axis.
    * 
    * <p>If after the translation the annotations bounds have changed, an 
    * {@link AnnotationPageSegmentEvent} of type {@link AnnotationPageSegmentEvent.EventType#PROPERTY_LOCATION}
    * is fired.</p>
    * 
    * @param newX
    * 	 The relative translation in X direction
    * @param newY
    *   The relative translation in Y direction
   */
   @Override
   public void translate(double newX, double newY) {
      // A zero offset leaves the shape unchanged and fires no event.
      if (newX != 0 || newY != 0) {
         StampImageAnnotation oldState = this.clone();

         Rectangle2D curRec = shape.getBounds2D();
         shape.setFrame(curRec.getX() + newX, curRec.getY() + newY, shape
               .getWidth(), shape.getHeight());
         setModified();
         fireAnnotationChange(oldState, AnnotationPageSegmentEvent.EventType.PROPERTY_LOCATION, curRec.getBounds().getLocation(), shape.getBounds()
               .getLocation());
      }
   }

   public boolean isAllowRotation() {
      return allowRotation;
   }

   public void setAllowRotation(boolean allowRotation) {
      this.allowRotation = allowRotation;
   }
}
