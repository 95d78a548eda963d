package com.belsatro.jadice.search.internal.util;

import com.belsatro.jadice.document.internal.text.Block;
import com.belsatro.jadice.swing.tool.MouseEditEvent;
import com.belsatro.util.base.AffineTransforms;

import java.awt.Cursor;
import java.awt.geom.AffineTransform;

import javax.swing.UIManager;

/**
 * Hands out cursors from UIManager, chosen by the rotation of the text on screen. Fetched cursors
 * are cached.
 */
public class OrientationAwareTextMouseCursors {

  /**
   * One slot per 22.5 degree step between 0 and 180 degrees.
   */
  private static final Cursor[] textCursors = new Cursor[8];
  private static Cursor copyCursor;

  private OrientationAwareTextMouseCursors() {

  }

  /**
   * Returns the copy mouse cursor.
   */
  public static Cursor getCopyCursor(final MouseEditEvent ev, final Block block) {

    // The event and block are not used. The same copy cursor is returned for every call.
    if (null == copyCursor) {
      copyCursor = fetchCursor("wedgeCopy");
    }

    return copyCursor;
  }

  /**
   * Returns an appropriate mouse cursor for the given edit event and block.
   */
  public static Cursor getCursor(final MouseEditEvent ev, final Block block) {

    final AffineTransform transform = block.getTransform();
    AffineTransform toDisplayTransform = ev.getPageRenderControls()
        .getBaseRenderSettings().getAffineTransform();

    final float totalRotation = (float) ((float) AffineTransforms.getXAxisRotation(transform)
        + AffineTransforms.getXAxisRotation(toDisplayTransform));
    final float quality = 8.0F;
    // The index is degrees / 180 * 8, so each step is 22.5 degrees. For example, 90 degrees gives
    // 4.
    float index = ((float) (totalRotation * 57.29577951308232 /*
                                                        * rad to degree,
                                                        * avoid expensive
                                                        * method call
                                                        */) / 180f);

    index *= quality;

    // The modulo maps step 8 (180 degrees) onto step 0.
    int cursorIndex = Math.round(index) % 8; // round to "nearest quality step"

    return getCursor(cursorIndex);
  }

  private static Cursor getCursor(final int index) {

    if (null == textCursors[index]) {

      // The key holds the step angle in three digits with integer division. For example, index 3
      // gives 3 * 180 / 8 = 67, so "text067".
      String key = "text" + String.format("%03d", index * 180 / 8);
      textCursors[index] = fetchCursor(key);
    }

    return textCursors[index];
  }

  private static Cursor fetchCursor(final String key) {
    // A missing UIManager entry yields null, which leaves the slot empty so it is looked up again
    // next time.
    return (Cursor) UIManager.get("Jadice.cursors.cursor." + key);
  }

  /**
   * @return a default cursor. Depending on the look and feel this may be some sort of letter <code>I</code>
   */
  public static Cursor getDefaultTextCursor() {
    return getCursor(0);
  }
}
