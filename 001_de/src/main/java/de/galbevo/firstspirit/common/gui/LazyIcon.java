package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingWorker;

/**
 * A lazy icon implementation that delays expensive icon rendering operations.
 */
public class LazyIcon implements Icon
{
  private static final Class<?> LOGGER = LazyIcon.class;
  
  /**
   * The raw loading icon to be used until the real icon is ready.
   */
  public static final ImageIcon PROGRESS_ICON = IconLibrary.loaderProgressSmallGrey;
  
  private static final Set<LoadingIconObserver> ACTIVE_OBSERVERS = new CopyOnWriteArraySet<LoadingIconObserver>();
  private static ImageObserver _origObserver;
  private static final ImageObserver SHARED_OBSERVER = new ImageObserver()
  {
    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
    {
      for(LoadingIconObserver observer : ACTIVE_OBSERVERS)
      {
        observer.imageUpdate(img, infoflags, x, y, width, height);
      }
      return (infoflags & (ABORT | ALLBITS)) == 0;
    }
  };
  
  private final SwingWorker<Icon, Object> _worker;
  /**
   * Until production is done, the reported size is the progress icon's, so any layout made earlier
   * uses that size.
   */
  private volatile int _width = PROGRESS_ICON.getIconWidth();
  private volatile int _height = PROGRESS_ICON.getIconHeight();
  private volatile Icon _producedIcon;
  
  /**
   * Constructs a new lazy icon instance.
   * 
   * @param iconProducer
   *          The producer used to create the real icon and to handle the different states.
   */
  public LazyIcon(final IconProducer iconProducer)
  {
    final LoadingIconObserver imageObserver = new LoadingIconObserver(iconProducer);
    // Forward update notifications of the progress icon to the producer while the real icon
    // is being produced; the original observer is restored when all pending productions are done.
    synchronized(ACTIVE_OBSERVERS)
    {
      if(ACTIVE_OBSERVERS.isEmpty())
      {
        _origObserver = PROGRESS_ICON.getImageObserver();
        PROGRESS_ICON.setImageObserver(SHARED_OBSERVER);
      }
      ACTIVE_OBSERVERS.add(imageObserver);
    }
    _worker = new SwingWorker<Icon, Object>()
    {
      @Override
      protected Icon doInBackground() throws Exception
      {
        // Runs on a background thread, not the event dispatch thread.
        return iconProducer.create();
      }
      
      @Override
      protected void done()
      {
        try
        {
          synchronized(ACTIVE_OBSERVERS)
          {
            ACTIVE_OBSERVERS.remove(imageObserver);
            if(ACTIVE_OBSERVERS.isEmpty())
            {
              PROGRESS_ICON.setImageObserver(_origObserver);
            }
          }
          imageObserver.tearDown();
          _producedIcon = get();
          if(_producedIcon != null)
          {
            _width = _producedIcon.getIconWidth();
            _height = _producedIcon.getIconHeight();
          }
          else
          {
            // A null icon yields a 0x0 size, and paintIcon then draws nothing.
            _width = 0;
            _height = 0;
          }
          // Called after the size fields are updated, so the producer sees the final dimensions.
          iconProducer.done(LazyIcon.this);
        }
        catch(InterruptedException e)
        {
          // On failure the producer's done() is skipped. The size stays at the progress icon's and
          // nothing is painted.
          Logging.logDebug("Lazy icon production failed", e, LOGGER);
        }
        catch(ExecutionException e)
        {
          Logging.logDebug("Lazy icon execution failed", e, LOGGER);
        }
      }
    };
    _worker.execute();
  }
  
  /**
   * Paints the loading icon until the icon producer has finished and the real icon is ready. It
   * never paints anything when the icon producer has returned a {@code null} icon.
   */
  @Override
  public void paintIcon(final Component c, final Graphics g, final int x, final int y)
  {
    if(!_worker.isDone())
    {
      PROGRESS_ICON.paintIcon(c, g, x, y);
    }
    else if(_producedIcon != null)
    {
      _producedIcon.paintIcon(c, g, x, y);
    }
  }
  
  @Override
  public int getIconWidth()
  {
    return _width;
  }
  
  @Override
  public int getIconHeight()
  {
    return _height;
  }
  
  /**
   * Watches the process of producing the real icon and runs specified 'actions' at the described
   * points in time.
   */
  public static interface IconProducer
  {
    
    void loading();
    
    Icon create();
    
    void done(Icon icon);
    
  }
  
  /**
   * Makes it easier to create an {@link IconProducer}. It implements the individual methods and the
   * inheriting class only have to override the methods it is interested in.
   */
  public static class IconProducerAdapter implements IconProducer
  {
    
    @Override
    public void loading()
    {
      // do nothing
    }
    
    @Override
    public Icon create()
    {
      return null;
    }
    
    @Override
    public void done(final Icon icon)
    {
      // do nothing
    }
    
  }
  
  private static class LoadingIconObserver implements ImageObserver
  {
    private IconProducer _producer;
    
    private LoadingIconObserver(IconProducer producer)
    {
      _producer = producer;
    }
    
    /** @see java.awt.image.ImageObserver#imageUpdate(java.awt.Image, int, int, int, int, int) */
    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
    {
      final IconProducer producer = _producer;
      // Only frame or complete-image updates trigger loading(). Any other update stops forwarding
      // permanently.
      if(producer != null && (infoflags & (FRAMEBITS | ALLBITS)) != 0)
      {
        producer.loading();
      }
      else
      {
        // stop forwarding as soon as a notification without frame data arrives
        _producer = null;
      }
      // Keep receiving updates until the image is complete or aborted
      return (infoflags & (ABORT | ALLBITS)) == 0;
    }
    
    private void tearDown()
    {
      // After teardown, later image updates no longer reach the producer.
      _producer = null;
    }
  }
}
