/*
 * Wraps a lexer as a PostScript file object, and every read or positioning call goes through that
 * lexer. A file built without a lexer is invalid, and each such call on it throws
 * invalidfileaccess. readFully and readASCIIHexFully repeat reads until the requested count is
 * filled or input ends, then return the number of bytes actually stored.
 */
package com.belsatro.jadice.format.ps.internal.objects;

import com.belsatro.jadice.document.internal.codec.ASCIIHexInputStream;
import com.belsatro.jadice.format.ps.internal.AbstractPostscriptBasedLexer;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;

import java.io.IOException;

/**
 * PostScript file object that accesses an actual file that new PostScript code can be read from.
 */
public class PSFileObject extends PSObject {
  
  /**
   * Null marks an invalid file; isInvalidFile checks for this.
   */
  private final AbstractPostscriptBasedLexer lexer;
  
  public PSFileObject() {
    this(null);
  }
  
  public PSFileObject(AbstractPostscriptBasedLexer lexer) {
    type = TYPE_FILE;
    this.lexer = lexer;
  }
  
  /**
   * Equality means the same lexer instance, so any two invalid files, whose lexer is null, compare
   * equal.
   */
  public boolean equals(PSObject arg) {
    if (arg != null && arg instanceof PSFileObject) {
      return lexer == ((PSFileObject) arg).getLexer();
    }
    else {
      return false;
    }
  }
  
  public int length() {
    return 1;
  }
  
  public int maxLength() {
    return 1;
  }
  
  public PSStringObject syntacticRepresentation() {
    return PSUtils.getPSStringFromString("current file");
  }
  
  public PSStringObject textRepesentation() {
    return PSStringObject.NOSTRINGVAL;
  }
  
  public PSStringObject typeName() {
    return PSStringObject.FILETYPE;
  }
  
  public PSObject clone() {
    // The clone shares the lexer, so reads through either object move the same read position.
    return new PSFileObject(getLexer());
  }
  
  public String toString() {
    return syntacticRepresentation().toString();
  }
  
  protected AbstractPostscriptBasedLexer getLexer() {
    return lexer;
  }
  
  /**
   * Returns whether this is an invalid file.
   *
   * @return whether this is an invalid file.
   */
  public boolean isInvalidFile() {
    return getLexer() == null;
  }
  
  /**
   * @see java.io.RandomAccessFile#seek(long)
   */
  public void seek(long pos) throws IOException {
    AbstractPostscriptBasedLexer lexer = getLexer();
    if (lexer == null) {
      throw new PostscriptException(PostscriptException.Type.INVALIDFILEACCESS);
    }
    lexer.seek(pos);
    
  }
  
  /**
   * @see java.io.RandomAccessFile#getFilePointer()
   */
  public long getFilePointer() throws IOException {
    AbstractPostscriptBasedLexer lexer = getLexer();
    if (lexer == null) {
      throw new PostscriptException(PostscriptException.Type.INVALIDFILEACCESS);
    }
    return lexer.getCurrentReadPosition();
  }
  
  /**
   * @see java.io.RandomAccessFile#read(byte[], int, int)
   */
  public int read(byte[] b, int off, int len) throws IOException {
    AbstractPostscriptBasedLexer lexer = getLexer();
    if (lexer == null) {
      throw new PostscriptException(PostscriptException.Type.INVALIDFILEACCESS);
    }
    return lexer.read(b, off, len);
  }
  
  public int readFully(byte[] b, int off, int len) throws IOException {
    
    // off + len < 0 catches int overflow when both values are large.
    if (off < 0 || len < 0 || off + len > b.length || off + len < 0) {
      throw new IndexOutOfBoundsException("off < 0 || len < 0 || off + len > b.length!");
    }
    int ret = len;
    
    // read performs the lexer null check. If input ends early, the partial count is returned:
    // asking for 10 bytes and getting 6 and then -1 returns 10 - 4 = 6.
    while (len > 0) {
      int count = read(b, off, len);
      if (count == -1) {
        return ret - len;
      }
      off += count;
      len -= count;
    }
    
    return ret;
  }
  
  public int readASCIIHexFully(byte[] b, int off, int len) throws IOException {
    AbstractPostscriptBasedLexer lexer = getLexer();
    if (lexer == null) {
      throw new PostscriptException(PostscriptException.Type.INVALIDFILEACCESS);
    }
    
    if (off < 0 || len < 0 || off + len > b.length || off + len < 0) {
      throw new IndexOutOfBoundsException("off < 0 || len < 0 || off + len > b.length!");
    }
    
    int ret = len;
    
    // A new decoder wraps the lexer's lookahead stream on each call, so len and the returned count
    // refer to decoded bytes, not to the hex characters consumed.
    ASCIIHexInputStream ascii = new ASCIIHexInputStream(lexer.getLookaheadStream());
    
    while (len > 0) {
      int count = ascii.read(b, off, len);
      if (count == -1) {
        return ret - len;
      }
      off += count;
      len -= count;
    }
    
    return ret;
  }
}
