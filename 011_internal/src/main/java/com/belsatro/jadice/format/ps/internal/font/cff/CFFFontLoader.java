/*
 * Lets the font manager recognise and load Compact Font Format streams. supports tries a full
 * header and index parse with CFFReader and accepts the stream only when its first top dictionary
 * names a full, family or PostScript name. load and getFontDescriptor parse again and return only
 * the first font of the set.
 */
package com.belsatro.jadice.format.ps.internal.font.cff;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.fontmgr.load.FontLoader;
import com.belsatro.jadice.document.internal.model.font.FontDescriptor;
import com.belsatro.jadice.document.internal.model.font.IFont;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.util.base.Strings;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;

/**
 * <p>{@link FontLoader} implementation for the Compact Font Format ({@link CFFFont}).</p>
 */
public class CFFFontLoader implements FontLoader {
  private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(CFFFontLoader.class);

  @Override
  public boolean supports(SeekableInputStream fontStream) {
    // Any parse failure, including a wrapper the reader rejects, is logged at debug level and
    // reported as unsupported.
    try {
      CFFReader r = new CFFReader(fontStream);
      TopDictIndex tdi = r.getTopDictIndex();
      if (tdi.getCount() <= 0) {
        return false;
      }

      TopDictIndex.TopDict d = tdi.getDictionary(0);
      if (!Strings.empty(d.getFullName())) {
        return true;
      } else if (!Strings.empty(d.getFamilyName())) {
        return true;
      } else if (!Strings.empty(d.getPostScript())) {
        return true;
      } else {
        return false;
      }

    } catch (Exception e) {
      LOG.debug("Failed to analyse font stream for CFF compliance", e);
      return false;
    }
  }

  @Override
  public FontDescriptor getFontDescriptor(SeekableInputStream fontStream) throws IOException, JadiceException {
    IFont font = load(fontStream);
    return font.getDescriptor();
  }

  @Override
  public IFont load(SeekableInputStream fontStream) throws IOException, JadiceException {
    if (fontStream == null) {
      throw new IllegalArgumentException("fontStream must not be null");
    }
    
    // Only the font at top dictionary 0 is returned; the reader builds every font of the set on
    // this first request.
    return new CFFReader(fontStream).getFontData(0);
  }
}
