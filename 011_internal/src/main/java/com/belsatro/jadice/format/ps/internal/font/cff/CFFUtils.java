package com.belsatro.jadice.format.ps.internal.font.cff;

import com.belsatro.jadice.document.io.ByteUtils;

class CFFUtils {
  /**
   * Checks whether the given operator id is an operator.
   * 
   * @param id
   *          the id of the operator to check
   * @return <code>true</code> if the specified id is an operator, <code>false</code> otherwise
   */
  public static final boolean isOperator(final int id) {
    return id >= 0 && id <= 21;
  }
  
  /**
   * Checks whether the given byte is the first byte of the representation of some integer.
   * @see #decodeInt(int, byte[])
   * @param b0
   * @return <code>true</code> if the given byte refers to an integer
   */
  public static final boolean isInt(final int b0) {

    return (b0 >= 32 && b0 <= 254) || /* positiv or negative integer*/
    (b0 == 28) || /* 16-bit integer */
    (b0 == 29) /* 32-bit integer */;
  }

  /**
   * Checks whether the given byte is the first byte of the representation of some real number.
   * @see #decodeReal(int, byte[])
   * @param b0
   * @return <code>true</code> if the given byte refers to a real number
   */
  public static final boolean isReal(final int b0) {
    return (b0 == 30); /* real */
  }
  
  /**
   * Decodes some integer for CFF. The <code>value</code> operand is a number which may be
   * represented in one of several formats.
   * 
   * @param offset
   * @param allBytes
   * @return the encoded integer
   * @see #isInt(int)
   */
  public static final Type2CharStringParser.DecRes decodeInt(final int offset, final byte[] allBytes) {
    int b0 = ByteUtils.signedByteToUnsignedInt(allBytes[offset]);
    
    // positive and negative integer
    if (b0 >= 32 && b0 <= 246) {
      return new Type2CharStringParser.DecRes(1, b0 - 139);
    }
    
    int b1 = ByteUtils.signedByteToUnsignedInt(allBytes[offset + 1]);
    if (b0 >= 247 && b0 <= 250) {
      return new Type2CharStringParser.DecRes(2, ((b0 - 247) * 256) + b1 + 108);
    } 
    
    if (b0 >= 251 && b0 <= 254) {
      return new Type2CharStringParser.DecRes(2, -((b0 - 251) * 256) - b1 - 108);
    }
    
    int b2 = ByteUtils.signedByteToUnsignedInt(allBytes[offset + 2]);
    if (b0 == 28) {
      return new Type2CharStringParser.DecRes(3, (short) ((b1 << 8) | b2));
    }
    
    int b3 = ByteUtils.signedByteToUnsignedInt(allBytes[offset + 3]);
    int b4 = ByteUtils.signedByteToUnsignedInt(allBytes[offset + 4]);
    if (b0 == 29) {
      return new Type2CharStringParser.DecRes(5, (b1 << 24) | (b2 << 16) | (b3 << 8) | (b4));
    }
    
    return null;
  }
  
  /**
   * Do nibble mapping to decode a real number.
   * 
   * @param offset
   * @param allBytes
   * @return The encoded real number.
   */
  public static final Type2CharStringParser.DecRes decodeReal(int offset, final byte[] allBytes) {
    boolean terminated = false;
    
    String result = "";
    int i = 1;
    while (i + offset < allBytes.length && terminated == false) {
      for (int nibPos = 1; nibPos >= 0; nibPos--) { // higher and lower nibble
        int nibble = ((allBytes[offset + i] >> (nibPos * 4)) & 0x0f);
        
        switch (nibble) {
        // decimal values
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
            result += "" + nibble;
            break;
            
          case 10: // decimal point
            result += ".";
            break;
            
          case 11: // exponent
            result += "E";
            break;
            
          case 12: // negative exponent
            result += "E-";
            break;
            
          case 14: // minus sign
            result += "-";
            break;
            
          case 15: // end marker
            terminated = true;
            break;
          
          default:
            // reserved, do nothing.
            break;
        }
      }
      
      i++;
    }

    float realNumber = Float.parseFloat(result);
    return new Type2CharStringParser.DecRes(i, realNumber);
  }
}
