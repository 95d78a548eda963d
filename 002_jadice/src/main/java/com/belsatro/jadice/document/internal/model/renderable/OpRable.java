/*
 * Base for operations on one source image: the constructor registers that source, and the size,
 * position and dynamic flag are taken from it unless a subclass overrides them.
 */
package com.belsatro.jadice.document.internal.model.renderable;

public abstract class OpRable extends BaseRable {
    public OpRable(Rable source) {
        getSources().add(source);
    }

    public float getHeight() {
        return getFirstSource().getHeight();
    }

    public float getMinX() {
        return getFirstSource().getMinX();
    }

    public float getMinY() {
        return getFirstSource().getMinY();
    }

    public float getWidth() {
        return getFirstSource().getWidth();
    }

    public boolean isDynamic() {
        return getFirstSource().isDynamic();
    }

    /**
     * Reads index 0 of getRables(); the constructor adds its single source through getSources().
     */
    protected Rable getFirstSource() {
        return (Rable) getRables().get(0);
    }
}
