package com.belsatro.util.swing.internal.image.compositing;

/**
 * How the colours of what is drawn mix with those already there (see the {@code pdf} and
 * {@code simple} blend modes).
 */
public interface BlendMode {
}
