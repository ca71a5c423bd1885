/*
 * Wraps a URL string as an Image whose source is that string, handing it to any consumer given to
 * supply.
 */
package de.galbevo.firstspirit.agency;

public class UrlBasedImage implements Image<String> {
    private final String _url;

    UrlBasedImage(String url) {
        _url = url;
    }

    @Override
    public String getSource() {
        return _url;
    }

    @Override
    public <O> O supply(final Image.Consumer<O> consumer) {
        return consumer.consume(_url);
    }

}
