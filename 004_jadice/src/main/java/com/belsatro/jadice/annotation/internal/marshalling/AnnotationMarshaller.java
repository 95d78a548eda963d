/*
 * Collects annotation page segments into one shared export document and writes that document in
 * the configured annotation export format. The marshalling framework asks getQualification how
 * well this marshaller suits a segment and then calls enlist. Each accepted AnnotationPageSegment
 * becomes a new page of the single pack, and the returned enlistment records the page index it
 * landed on. Marshalling controls must be set before enlist or the pack methods run, because the
 * settings are read from them on each call.
 */
package com.belsatro.jadice.annotation.internal.marshalling;

import com.belsatro.jadice.annotation.AnnotationPageSegment;
import com.belsatro.jadice.document.BasicDocument;
import com.belsatro.jadice.document.BasicPage;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.internal.Qualification;
import com.belsatro.jadice.document.internal.marshalling.MarshallingControls;
import com.belsatro.jadice.document.internal.marshalling.PageSegmentMarshaller;
import com.belsatro.jadice.document.write.DefaultWriterControls;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.MimeType;

public class AnnotationMarshaller implements PageSegmentMarshaller {

  private MarshallingControls marshallingControls;

  /**
   * Holds the one export document shared by every enlistment of this marshaller. The MIME type and
   * the writer are read from the current settings at call time, not fixed when the pack is
   * created.
   */
  private final class AnnotationPack implements PageSegmentMarshaller.Enlistment.Pack {
    final Document exportDocument = new BasicDocument();

    @Override
    public MimeType getFormatMimeType() {
      return getMarshallingSettings().getExportFormat().getMimeType();
    }

    @Override
    public void marshal(OutputStream out) throws JadiceException, IOException {
      getMarshallingSettings().getExportFormat().createWriter()
          .write(exportDocument, out, new DefaultWriterControls());
    }

    /**
     * Adds the given segment as a new page to the export document
     */
    void add(final AnnotationPageSegment ps) {
      // Each segment gets its own fresh page that holds only that segment on the annotation layer,
      // so the page count equals the number of segments added.
      final Page normalizedPage = new BasicPage();
      normalizedPage.add(DocumentLayer.ANNOTATIONS, ps);
      exportDocument.getPages().add(normalizedPage);
    }
  }

  private final AnnotationPack pack = new AnnotationPack();

  @Override
  public Qualification getQualification(final PageSegment ps) {
    // BETTER only for annotation segments; any other segment gets NONE.
    if (ps instanceof AnnotationPageSegment)
      return Qualification.BETTER;

    return Qualification.NONE;
  }

  @Override
  public Enlistment enlist(final PageSegment ps) {
    if (ps instanceof AnnotationPageSegment) {
      final AnnotationPageSegment aps = (AnnotationPageSegment) ps;

      // A native source exists so do not handle this in the general case
      if (getMarshallingSettings().isPreserveOriginalSource() &&
          aps.getSource().getStream() != null)
        return null;

      // The index is read before adding. With two segments already enlisted the count is 2, and
      // add then appends the new page at index 2.
      final int idx = pack.exportDocument.getPageCount();
      pack.add(aps);
      // The enlistment captures idx and shares the single pack, so every segment enlisted here is
      // written together by one marshal call.
      return new PageSegmentMarshaller.Enlistment() {
        @Override
        public Pack getPack() {
          return AnnotationMarshaller.this.pack;
        }

        @Override
        public int getPageIndex() {
          return idx;
        }
      };
    } else {
      return null;
    }
  }

  @Override
  public void setMarshallingControls(MarshallingControls controls) {
    this.marshallingControls = controls;
  }

  private AnnotationMarshallingSettings getMarshallingSettings() {
    return marshallingControls.getSettings(AnnotationMarshallingSettings.class);
  }

}
