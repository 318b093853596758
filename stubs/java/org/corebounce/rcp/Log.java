// Stand-in for the maker's org.corebounce library: a log that writes to standard error.
package org.corebounce.rcp;

public final class Log {

  private final String name;

  private Log(final String name) {
    this.name = name;
  }

  public static Log get(final Object owner) {
    return new Log(owner.getClass().getName());
  }

  public void warning(final String message, final Throwable t) {
    System.err.println("WARNING " + name + ": " + message);
    if (t != null) {
      t.printStackTrace();
    }
  }
}
