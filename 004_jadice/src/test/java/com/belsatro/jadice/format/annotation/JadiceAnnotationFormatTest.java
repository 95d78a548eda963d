/*
 * Checks the default annotation profile's nested toolbar type set, and that annotations written in
 * this format and read back through a Reader keep their type, geometry, text and style. The round
 * trip places a text and an arrow annotation on the second of two pages, writes the document to
 * bytes, confirms the bytes match the format, reads them and compares each property.
 */
package com.belsatro.jadice.format.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.AnnotationPageSegment;
import com.belsatro.jadice.annotation.Annotations;
import com.belsatro.jadice.annotation.ArrowAnnotation;
import com.belsatro.jadice.annotation.TextAnnotation;
import com.belsatro.jadice.annotation.profiles.AnnotationProfile;
import com.belsatro.jadice.annotation.profiles.TypeRef;
import com.belsatro.jadice.annotation.profiles.TypeSet;
import com.belsatro.jadice.document.BasicDocument;
import com.belsatro.jadice.document.BasicPage;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.document.read.Reader;
import com.belsatro.jadice.document.write.DefaultWriterControls;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class JadiceAnnotationFormatTest {

  @Test
  public void defaultProfileHasItsToolbarTypeSet() {
    final AnnotationProfile profile = AnnotationProfile.getDefaultProfile();
    // The toolbar holds TypeRef entries and nested TypeSets: entry 0 refers to the Text type, and
    // entry 3 is a set whose entry 1 refers to Arrow.
    final TypeSet toolbar = profile.getTypeSet("toolbar");

    assertEquals("toolbar", toolbar.getTypeSetName());
    assertEquals(profile.getType("Text"), ((TypeRef)toolbar.getTypes().get(0)).getType());
    final TypeSet lines = (TypeSet)toolbar.getTypes().get(3);
    assertEquals(profile.getType("Arrow"), ((TypeRef)lines.getTypes().get(1)).getType());
  }

  @Test
  public void annotationsWrittenAndReadBackAreEqual() throws Exception {
    final AnnotationProfile profile = AnnotationProfile.getDefaultProfile();
    final Document document = new BasicDocument();
    // Two pages, with annotations only on the second, so reading back must keep them at page index
    // 1.
    document.getPages().add(new BasicPage());
    document.getPages().add(new BasicPage());

    final TextAnnotation text = (TextAnnotation)profile.getType("Text").createNewInstance();
    text.setRectangle(new Rectangle2D.Double(7200, 3600, 14400, 7200));
    // The line break inside the text must survive the round trip.
    text.setText("Checked\nby the test");
    text.setBold(true);
    // An alpha of 40 makes the fill colour translucent, so the comparison also covers the alpha
    // component.
    text.setFillColor(new Color(10, 20, 30, 40));
    final ArrowAnnotation arrow = (ArrowAnnotation)profile.getType("Arrow").createNewInstance();
    arrow.setP1(new Point2D.Double(100, 200));
    arrow.setP2(new Point2D.Double(3000, 4000));
    arrow.setLineWidth(2.5f);
    final AnnotationPageSegment segment = Annotations.getAnnotationPageSegment(document.getPages().get(1), true);
    segment.setAnnotationProfile(profile);
    segment.addAnnotation(text);
    segment.addAnnotation(arrow);

    final ByteArrayOutputStream xml = new ByteArrayOutputStream();
    // The whole document is written to memory, and the same bytes, wrapped in a fresh stream, must
    // be recognised by matches.
    JadiceAnnotationFormat.INSTANCE.createWriter().write(document, xml, new DefaultWriterControls());
    assertTrue(JadiceAnnotationFormat.INSTANCE.matches(new MemoryInputStream(new ByteArrayInputStream(xml.toByteArray()))));

    // The format is set on the reader explicitly, and complete is called before getDocument is
    // used.
    final Reader reader = new Reader();
    reader.setFormat(JadiceAnnotationFormat.INSTANCE);
    reader.read(new ByteArrayInputStream(xml.toByteArray()));
    reader.complete();
    // Copied into a list for indexed access; the text is expected first and the arrow second, the
    // order they were added in.
    final List<Annotation> read = new ArrayList<Annotation>(Annotations.get(reader.getDocument().getPages().get(1)));

    assertEquals(2, read.size());
    final TextAnnotation readText = (TextAnnotation)read.get(0);
    assertEquals(text.getType(), readText.getType());
    assertEquals(text.getRectangle(), readText.getRectangle());
    assertEquals(text.getText(), readText.getText());
    assertEquals(text.isBold(), readText.isBold());
    assertEquals(text.getFillColor(), readText.getFillColor());
    // The font size was never set, so its default value must come back exactly, with a delta of
    // zero.
    assertEquals(text.getFontSize(), readText.getFontSize(), 0f);
    final ArrowAnnotation readArrow = (ArrowAnnotation)read.get(1);
    assertEquals(arrow.getType(), readArrow.getType());
    assertEquals(arrow.getP1(), readArrow.getP1());
    assertEquals(arrow.getP2(), readArrow.getP2());
    assertEquals(arrow.getLineWidth(), readArrow.getLineWidth(), 0f);
    // The stroke colour was never set either, so this compares its default.
    assertEquals(arrow.getStrokeColor(), readArrow.getStrokeColor());
  }
}
