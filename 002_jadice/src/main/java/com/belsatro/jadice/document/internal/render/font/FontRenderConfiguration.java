/*
 * Declares no fields or methods, so an instance carries no settings.
 */
package com.belsatro.jadice.document.internal.render.font;

public class FontRenderConfiguration {
}
