// Stand-in for the maker's org.corebounce library: buffer helpers.
package org.corebounce.util;

import java.nio.ByteBuffer;

public final class BufferUtilities {

  private BufferUtilities() {}

  public static ByteBuffer allocateDirect(final int size) {
    return ByteBuffer.allocateDirect(size);
  }
}
