// Stand-in for the maker's org.corebounce library: byte access on ints.
package org.corebounce.util;

public final class IntegerUtilities {

  private IntegerUtilities() {}

  public static int bits24_31(final int value) {
    return (value >>> 24) & 0xFF;
  }

  public static int bits16_23(final int value) {
    return (value >>> 16) & 0xFF;
  }

  public static int bits8_15(final int value) {
    return (value >>> 8) & 0xFF;
  }

  public static int bits0_7(final int value) {
    return value & 0xFF;
  }

  /** Big-endian: b0 is the most significant byte. */
  public static int bytesToInt(final byte b0, final byte b1, final byte b2, final byte b3) {
    return (b0 & 0xFF) << 24 | (b1 & 0xFF) << 16 | (b2 & 0xFF) << 8 | (b3 & 0xFF);
  }

  public static int byteByteToU32(final byte b0, final byte b1) {
    return (b0 & 0xFF) << 8 | (b1 & 0xFF);
  }
}
