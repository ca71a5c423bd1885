/*
 * Defines a typed image whose get() yields either a URL string or a Swing Icon; Factory builds one
 * of each kind.
 */
package de.galbevo.firstspirit.client.plugin.report;

import javax.swing.Icon;

/**
 * A single image.
 */
public interface Image<T> {

  T get();


  class Factory {

    public static Image<String> fromUrl(String url) {
      return new ImageUrlImpl(url);
    }

    public static Image<Icon> fromIcon(Icon icon) {
      return new ImageIconImpl(icon);
    }

  }
}
