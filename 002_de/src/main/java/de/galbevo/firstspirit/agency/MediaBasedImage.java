/*
 * Image backed by a Media: getSource returns the wrapped media, and supply passes it to the
 * consumer and returns whatever the consumer yields.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.mediastore.Media;

/**
 * {@link de.galbevo.firstspirit.agency.Image} wrapping a {@link Media} as source.
 */
public class MediaBasedImage implements Image<Media> {
  private final Media _media;

  public MediaBasedImage(Media media) {
    _media = media;
  }

  @Override
  public Media getSource() {
    return _media;
  }

  @Override
  public <O> O supply(Consumer<O> consumer) {
    return consumer.consume(_media);
  }
}
