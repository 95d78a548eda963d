/*
 * Names the compression variants distinguished for CCITT fax data.
 */
package com.belsatro.jadice.document.internal.codec.ccitt;

public enum CompressionType
{
  CCITT_T4, CCITT_T6, MMR, RLE, CCITT_T4_2D;
}
