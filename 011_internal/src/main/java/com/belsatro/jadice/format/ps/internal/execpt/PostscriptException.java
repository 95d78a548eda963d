package com.belsatro.jadice.format.ps.internal.execpt;

/**
 * A PostScript error, named by its {@link Type}. Unchecked, so operators raise it without
 * declaring it.
 */
public class PostscriptException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /**
   * The PostScript error names (PLRM 3rd ed., section 3.11), plus EXTERNALFONTLOADERROR for a font
   * that refers to a font not defined in the same file.
   */
  public enum Type {
    DICTFULL, DICTSTACKUNDERFLOW, EXTERNALFONTLOADERROR, INVALIDACCESS, INVALIDFILEACCESS, IOERROR,
    NOCURRENTPOINT, RANGECHECK, STACKUNDERFLOW, SYNTAXERROR, TYPECHECK, UNDEFINED, UNDEFINEDRESOURCE,
    UNDEFINEDRESULT, UNMATCHEDMARK, UNREGISTERED;

    @Override
    public String toString() {
      return name().toLowerCase();
    }
  }

  private final Type type;

  public PostscriptException(Type type) {
    this(type, null, null);
  }

  public PostscriptException(Type type, String message) {
    this(type, message, null);
  }

  public PostscriptException(Type type, Throwable cause) {
    this(type, null, cause);
  }

  public PostscriptException(Type type, String message, Throwable cause) {
    super(message != null ? type + ": " + message : type.toString(), cause);
    this.type = type;
  }

  public Type getType() {
    return type;
  }
}
