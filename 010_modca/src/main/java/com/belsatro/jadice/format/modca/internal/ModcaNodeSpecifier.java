/*
 * Points to one MO:DCA structure by stream and offset and reads it only when loadStructure is
 * called, applying a default code page when the structure names none. Two specifiers with equal
 * stream, offset, code and encoding compare equal and hash alike.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.io.SubfileSeekableInputStream;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStructInfo;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;

public final class ModcaNodeSpecifier {

  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(ModcaNodeSpecifier.class);

  private SeekableInputStream seekableInputStream = null;
  private long offset = 0;

  private int code = -1;
  /**
   * Every constructor overwrites this default.
   */
  private int encoding = 500;

  public ModcaNodeSpecifier(
      final SeekableInputStream si,
      final long offset,
      final ModcaStruct structure,
      final int encoding) {
    this.seekableInputStream = si;
    this.offset = offset;
    // Only the structure's code is kept, not the structure itself.
    this.code = structure.getCode();
    this.encoding = encoding;
  }

  public ModcaNodeSpecifier(
      final SeekableInputStream si,
      final long offset,
      final int code,
      final int encoding) {
    this.seekableInputStream = si;
    this.offset = offset;
    this.code = code;
    this.encoding = encoding;
  }

  int getModcaCode() {
    return code;
  }

  /**
   * Both load methods lock the instance, so concurrent loads through one specifier run one at a
   * time.
   */
  public synchronized ModcaStruct loadStructure() {
    return loadStructure(true);
  }

  public synchronized ModcaStruct loadStructure(final boolean fullStructure) {
    ModcaStruct ms = null;
    try {
      // The sub-stream starts at the structure's offset, so reading begins at its header; its
      // length caps it at 0x7FFFFFFF bytes.
      final SubfileSeekableInputStream ssis =
          new SubfileSeekableInputStream(seekableInputStream, offset, 0x7FFFFFFFL); // 2GB

      ms = ModcaStruct.loadStruct(ms, ssis);
      // The default encoding applies only when the structure has no triplet 0x01 of its own.
      if (ms.getTripletID(0x01) == null) {
        ms.setCodePage(encoding);
      }

      if (fullStructure) {
        // Children are read from the same sub-stream, continuing after the header.
        ms.loadChildren(ssis);
      }
    } catch (final IOException e) {
      if (log.isErrorEnabled()) {
        log.error(ModcaLogMessages.MODCANODESPECIFIER_ERROR_LOADING_MODCA_STRUCTURE, e);
      }
    }
    return ms;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append("ModcaNodeSpecifier[");
    sb.append("Code=");
    sb.append(ModcaStructInfo.getNameByID(code));
    sb.append(" Offset=");
    sb.append(Long.toHexString(offset));
    sb.append("]");

    return sb.toString();
  }

  public long getOffset() {
    return offset;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + code;
    result = prime * result + encoding;
    // Folds the 64-bit offset into an int by XOR-ing its high and low halves.
    result = prime * result + (int) (offset ^ (offset >>> 32));
    result =
        prime * result +
            ((seekableInputStream == null) ? 0 : seekableInputStream.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    final ModcaNodeSpecifier other = (ModcaNodeSpecifier) obj;
    if (code != other.code) return false;
    if (encoding != other.encoding) return false;
    if (offset != other.offset) return false;
    if (seekableInputStream == null) {
      if (other.seekableInputStream != null) return false;
    } else if (!seekableInputStream.equals(other.seekableInputStream)) return false;
    return true;
  }

}
