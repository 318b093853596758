// Stand-in for the maker's org.corebounce library: loads a native library on construction.
package org.corebounce.rcp;

public abstract class LoadLibrary {

  public LoadLibrary(final String libraryName) {
    load(libraryName);
  }

  protected abstract void load(String libraryName);
}
