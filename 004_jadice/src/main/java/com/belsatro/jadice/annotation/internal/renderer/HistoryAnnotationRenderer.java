/*
 * Renders a history annotation by copying its properties into a new TextAnnotation. The inherited
 * text renderer then draws that copy, so the history annotation is never drawn directly.
 */
package com.belsatro.jadice.annotation.internal.renderer;

import com.belsatro.jadice.annotation.HistoryAnnotation;
import com.belsatro.jadice.annotation.TextAnnotation;

/**
 * No real rendering done here, just a dummy pass through to render the
 * displayed text annotation.
 * 
 */
public class HistoryAnnotationRenderer extends TextAnnotationRenderer<TextAnnotation>
{
  /**
   * Returns the corresponding TextAnnotation that has to rendered.
   * 
   * @return a text annotation copied from the history annotation.
   */
  @Override
  public TextAnnotation getAnnotationToRender()
  {
    // Assumes the rendered annotation is a HistoryAnnotation; any other type throws
    // ClassCastException.
    final HistoryAnnotation historyAnnotation = (HistoryAnnotation) getAnnotation();
    // A new copy is built on every call, so the result is a snapshot of the history annotation at
    // that moment.
    final TextAnnotation textAnnotation = new TextAnnotation();
    // Events stay off while the copy is filled, so the many setters fire no annotation events;
    // they are turned back on further down.
    textAnnotation.setDoFireAnnotationEvents( false );
    textAnnotation.setAllowResize( historyAnnotation.isAllowResize() );
    textAnnotation.setBold( historyAnnotation.isBold() );
    textAnnotation.setCreatedBy( historyAnnotation.getCreatedBy() );
    textAnnotation.setCreationTimestamp( historyAnnotation.getCreatedAt() );
    textAnnotation.setDefaultText( historyAnnotation.getDefaultText() );
    textAnnotation.setEditable( historyAnnotation.isEditable() );
    textAnnotation.setFillColor( historyAnnotation.getFillColor() );
    textAnnotation.setFilled( historyAnnotation.isFilled() );
    textAnnotation.setFontFace( historyAnnotation.getFontFace() );
    textAnnotation.setFontSize( historyAnnotation.getFontSize() );
    textAnnotation.setIconified( historyAnnotation.isIconified() );
    textAnnotation.setID( historyAnnotation.getID() );
    textAnnotation.setItalic( historyAnnotation.isItalic() );
    textAnnotation.setLastModifiedBy( historyAnnotation.getLastModifiedBy() );
    textAnnotation.setLinePainted( historyAnnotation.isLinePainted() );
    textAnnotation.setLineWidth( historyAnnotation.getLineWidth() );
    // Location and size both come from the history annotation's bounds.
    textAnnotation.setLocation( historyAnnotation.getBounds()
        .getX(), historyAnnotation.getBounds()
            .getY() );
    textAnnotation.setMaxCharacters( historyAnnotation.getMaxCharacters() );
    textAnnotation.setScaleText( historyAnnotation.isScaleText() );
    textAnnotation.setSize( historyAnnotation.getBounds()
        .getWidth(), historyAnnotation.getBounds()
            .getHeight() );
    textAnnotation.setStrikethrough( historyAnnotation.isStrikethrough() );
    textAnnotation.setStrokeColor( historyAnnotation.getStrokeColor() );
    textAnnotation.setStrokeResolution( historyAnnotation.getStrokeResolution() );
    // The copy shows the history annotation's entire text.
    textAnnotation.setText( historyAnnotation.getEntireText() );
    textAnnotation.setTextColor( historyAnnotation.getTextColor() );
    textAnnotation.setUnderscored( historyAnnotation.isUnderscored() );
    // This is set after the other setters so that any timestamp change they make is replaced by
    // the copied value.
    textAnnotation.setModifyTimestamp( historyAnnotation.getLastModifiedAt() );
    textAnnotation.setDoFireAnnotationEvents( true );
    // The permission entries are added into the copy's own collection, after events are enabled
    // again.
    textAnnotation.getPermissions()
        .getPermissions()
        .addAll( historyAnnotation.getPermissions()
            .getPermissions() );
    textAnnotation.setType( historyAnnotation.getType() );
    return textAnnotation;
  }

}
