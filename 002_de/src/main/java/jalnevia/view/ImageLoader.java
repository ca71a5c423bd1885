package jalnevia.view;

import java.awt.Image;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageLoader {
  /**
   * Weak keys let an image and its handler go once nothing else refers to the image.
   */
  Map m_imgHash = new WeakHashMap();

  public ImageHandler loadImage(Image image) {
    ImageHandler ih;

    if (image == null) {
      return null;
    }
    if ( (ih = (ImageHandler) m_imgHash.get(image)) == null) {
      ih = new ImageHandler(image);
      m_imgHash.put(image, ih);
    }
    return ih;
  }
}
