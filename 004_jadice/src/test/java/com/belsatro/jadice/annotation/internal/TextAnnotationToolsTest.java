/*
 * Checks how annotation text is split into rows: word wrap in a narrow rectangle keeps paragraph
 * words in order and keeps empty lines, and a leading CRLF counts as one break.
 */
package com.belsatro.jadice.annotation.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsatro.jadice.annotation.TextAnnotation;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TextAnnotationToolsTest {

  @Test
  public void swingWordWrapYieldsThePaintedRowsKeepingEmptyLines() {
    final String paragraph = "one two three four five six seven eight nine ten";
    final TextAnnotation annotation = new TextAnnotation();
    annotation.setText(paragraph + "\n\nlast");
    annotation.setFontSize(12);

    // one inch wide, ten inches high
    final List<String> rows = TextAnnotationTools.adjustTextToJTextAreaWordWrapLayout(annotation.getText(),
        annotation, new Rectangle2D.Double(0, 0, 7200, 72000));

    assertTrue(rows.size() > 3);
    // Joins every row except the last two, collapses runs of spaces and trims, so the check
    // depends only on word order, not on where the wrap fell.
    assertEquals(paragraph, String.join(" ", rows.subList(0, rows.size() - 2)).replaceAll(" +", " ").trim());
    assertEquals("", rows.get(rows.size() - 2));
    assertEquals("last", rows.get(rows.size() - 1));
  }

  @Test
  public void leadingWindowsLineBreakGivesAnEmptyFirstLine() {
    // "\r\n" must count as one break, giving exactly one empty line before "x".
    assertEquals(Arrays.asList("", "x"), TextAnnotationTools.getTextLines("\r\nx"));
  }
}
