// Stand-in for the maker's org.corebounce library: file helpers.
package org.corebounce.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

public final class IOUtilities {

  private IOUtilities() {}

  public static byte[] readFully(final File file) throws IOException {
    return Files.readAllBytes(file.toPath());
  }

  /** Writes the buffer from 0 to its limit, wherever its position stands, and leaves the position as it is. */
  public static void copy(final ByteBuffer buffer, final File file) throws IOException {
    final ByteBuffer all = buffer.duplicate();
    all.position(0);
    try (FileChannel out = new FileOutputStream(file).getChannel()) {
      while (all.hasRemaining()) {
        out.write(all);
      }
    }
  }
}
