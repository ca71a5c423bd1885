/*
 * Wraps a URL string as an Image; get() returns the string given to the constructor unchanged.
 */
package de.galbevo.firstspirit.client.plugin.report;

/**
 * A single image.
 */
public class ImageUrlImpl implements Image<String> {

  private final String _url;

  public ImageUrlImpl(String url) {
    _url = url;
  }

  @Override
  public String get() {
    return _url;
  }

}
