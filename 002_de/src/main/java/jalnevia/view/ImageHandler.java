/*
 * Tracks the loading of one AWT image as its ImageObserver and passes the image size to the
 * ImageViews showing it. imageUpdate runs on the image loading thread and only queues run on the
 * Swing event thread. run re-reads the size and updates each live client view through its ViewKit.
 * Clients sit in a WeakHashMap until the image is complete, then are dropped.
 */
package jalnevia.view;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

public class ImageHandler implements ImageObserver, Runnable {
  int m_width, m_height;
  boolean m_gotSize, m_complete;
  boolean m_error;
  Image m_image;
  Map m_clients;

  public ImageHandler(Image img) {
    m_image = img;
    m_width = m_image.getWidth(this);
    m_height = m_image.getHeight(this);
    // -1 means the size is not known yet; the calls also register this handler for updates.
    m_gotSize = (m_width != -1 && m_height != -1);
    m_complete = false;
    m_error = false;
  }

  public synchronized void initializeClient(ImageView v) {
    if (!m_complete) {
      if (m_clients == null) {
        m_clients = new WeakHashMap();
      }
      // Only needed while loading; views arriving after completion just get the final size below.
      m_clients.put(v, v);
    }
    v.initialize(m_width, m_height);
  }

  public Image getImage() {
    return m_image;
  }

  public boolean imageUpdate(Image image, int infoflags, int x, int y,
                             int width, int height) {

    if ( (infoflags & ImageObserver.ALLBITS) != 0) {
      m_complete = true;
    }
    if ( (infoflags & ImageObserver.ERROR) != 0) {
      m_error = true;
    }
    if ( (infoflags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0 ||
        (infoflags & (ImageObserver.WIDTH | ImageObserver.HEIGHT)) != 0) {
      SwingUtilities.invokeLater(this);
    }

    // False once the image is complete or has failed, telling AWT to stop sending updates.
    return ( (infoflags & (ImageObserver.ALLBITS | ImageObserver.ERROR)) == 0);
  }

  public synchronized void run() {
    m_width = m_image.getWidth(this);
    m_height = m_image.getHeight(this);
    m_gotSize = (m_width != -1 && m_height != -1);
    if (m_clients != null && m_gotSize) {
      View v;
      for (Iterator i = m_clients.keySet().iterator(); i.hasNext(); ) {
        v = (View) i.next();
        if (v.getState() == View.STATE_DELETED) {
          i.remove();
          continue;
        }
        v.getViewKit().updateView(v, m_width, m_height);
      }
    }
    if (m_complete && m_clients != null) {
      m_clients.clear();
      m_clients = null;
    }
  }

}
