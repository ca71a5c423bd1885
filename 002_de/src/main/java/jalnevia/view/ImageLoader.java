/*
 * Caches one ImageHandler per image under weak keys and weak handler references, so an unused
 * handler is built anew on the next request.
 */
package jalnevia.view;

import java.awt.Image;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageLoader {
  Map m_imgHash = new WeakHashMap();

  public ImageHandler loadImage(Image image) {
    ImageHandler ih;

    if (image == null) {
      return null;
    }
    WeakReference ref = (WeakReference) m_imgHash.get(image);
    if ( (ih = (ref == null ? null : (ImageHandler) ref.get())) == null) {
      ih = new ImageHandler(image);
      m_imgHash.put(image, new WeakReference(ih));
    }
    return ih;
  }
}
