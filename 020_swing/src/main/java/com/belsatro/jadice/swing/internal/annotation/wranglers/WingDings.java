package com.belsatro.jadice.swing.internal.annotation.wranglers;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * The charset of the Wingdings symbol font: byte b is the character 0xF000 + b, where the font
 * has its symbols; encoding takes them back, and the characters 0x00-0xFF as they are.
 */
public class WingDings extends Charset {

  public WingDings() {
    super("x-wingdings", null);
  }

  @Override
  public boolean contains(Charset cs) {
    return cs instanceof WingDings;
  }

  @Override
  public CharsetDecoder newDecoder() {
    return new CharsetDecoder(this, 1, 1) {
      @Override
      protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
        while (in.hasRemaining()) {
          if (!out.hasRemaining()) {
            return CoderResult.OVERFLOW;
          }
          out.put((char) (0xF000 | (in.get() & 0xFF)));
        }
        return CoderResult.UNDERFLOW;
      }
    };
  }

  @Override
  public CharsetEncoder newEncoder() {
    return new CharsetEncoder(this, 1, 1) {
      @Override
      protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
        while (in.hasRemaining()) {
          final char c = in.get(in.position());
          if (c > 0xFF && (c & 0xFF00) != 0xF000) {
            return CoderResult.unmappableForLength(1);
          }
          if (!out.hasRemaining()) {
            return CoderResult.OVERFLOW;
          }
          out.put((byte) c);
          in.position(in.position() + 1);
        }
        return CoderResult.UNDERFLOW;
      }
    };
  }
}
