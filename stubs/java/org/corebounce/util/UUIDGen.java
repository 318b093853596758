// Stand-in for the maker's org.corebounce library: UUIDs from and to their 16 bytes.
package org.corebounce.util;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class UUIDGen {

  private UUIDGen() {}

  /** The 16 bytes as they are, big-endian, unhashed. */
  public static UUID createUUIDfromBytes(final byte[] bytes) {
    final ByteBuffer bb = ByteBuffer.wrap(bytes);
    return new UUID(bb.getLong(), bb.getLong());
  }

  public static byte[] asBytes(final UUID uuid) {
    return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
  }
}
