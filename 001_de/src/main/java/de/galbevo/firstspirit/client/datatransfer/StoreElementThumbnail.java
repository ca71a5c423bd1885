package de.galbevo.firstspirit.client.datatransfer;

import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.access.store.IDProvider;

import java.awt.image.BufferedImage;

/**
 * Bundles an StoreElement and a Thumbnail. This class is used to transfer tuples of IDProvider and
 * Images as one object.
 */
public class StoreElementThumbnail {
  private final IDProvider _element;
  private final BufferedImage _thumbnail;

  /**
   * Creates a tuple of StoreElement and Thumbnail
   *
   * @param element The StoreElement to be transported
   * @param thumbnail The Thumbnail to be transported
   */
  public StoreElementThumbnail(IDProvider element, BufferedImage thumbnail) {
    super();
    _element = element;
    // Stores a converted image from ImageUtil, not the image passed in, so later changes to the
    // argument do not reach the stored thumbnail.
    _thumbnail = ImageUtil.createNIOBufferedImage(thumbnail);
  }

  /**
   * Getter for the StoreElement
   */
  public IDProvider getElement() {
    return _element;
  }

  /**
   * Getter for the thumbnail
   */
  public BufferedImage getThumbnail() {
    return _thumbnail;
  }
}
