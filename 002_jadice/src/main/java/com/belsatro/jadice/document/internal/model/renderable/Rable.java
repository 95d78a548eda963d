/*
 * Renderable image that lists its source images as Rables and can produce a snapshot of itself.
 */
package com.belsatro.jadice.document.internal.model.renderable;

import java.awt.image.renderable.RenderableImage;
import java.util.List;

public interface Rable extends RenderableImage {
    public List<? extends Rable> getRables();

    public Rable createSnapshot();
}
