package de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.ImageIcon;

/**
 * Diese Queue nimmt die Anfragen zum Laden von ThumbNails auf. Die Vorschaubilder werden
 * über den LoaderThread im Hintergrund erzeugt und an das jeweilige ThumbNailInfo übergeben.
 */
public class ThumbNailQueue
{
    public static final int DEFAULT_CAPACITY = 150;
    private static final Class<?> LOGGER = ThumbNailQueue.class;

    /**
     * Maximale Anzahl der Einträge in der Queue.
     */
    private int _capacity;
    /**
     * Ordered oldest to newest; the loader works from the newest end, and the oldest entry is
     * dropped when the capacity is exceeded.
     */
    private LinkedList<ThumbNailInfo> queue;
    /**
     * Staging list for new requests, which the loader thread moves into the queue. Duplicates are
     * ignored until the next drain.
     */
    private List<ThumbNailInfo> dummy = new ArrayList<ThumbNailInfo>();

    private LoaderThread _loaderThread;

    public ThumbNailQueue( final int capacity ){
        super();
        this._capacity = capacity;
        this.queue = new LinkedList<ThumbNailInfo>();
        this._loaderThread = new LoaderThread();
        this._loaderThread.setName( ThumbNailQueue.class.getSimpleName() + '.' + LoaderThread.class.getSimpleName() );
        this._loaderThread.start();
    }

    /**
     * Is there a thumbnailInfo to this store element in this queue?
     * @param thumbNailInfo to check
     * @return true if we already have it, otherwise false
     */
    public boolean containsThumbNail( final ThumbNailInfo thumbNailInfo ){
        synchronized( queue )
        {
            return queue.contains( thumbNailInfo );
        }
    }

    /**
     * Fügt das ThumbNailInfo an die Queue an.
     * Da das ThumbNail im Lazy-Load nachgeladen werden kann, ist es etwas aufwändiger
     * als man es erwarten würde.
     */
    public void putThumbNail( final ThumbNailInfo thumbNailInfo ){
        // The queue serves as the lock for both lists, shared with the loader thread.
        synchronized( queue )
        {
            if ( thumbNailInfo == null || dummy.contains( thumbNailInfo ) )
            { return; }
            dummy.add( thumbNailInfo );
        }
    }


    /**
     * Ist der dahinterliegende LoaderThread noch lebendig?
     * Dient der Lebenserhaltung der Queue.
     * @return Entspricht dem Aufruf des LoaderThread#isAlive.
     */
    public boolean isAlive(){
        return _loaderThread.isAlive();
    }

    /**
     * Der Thread lädt Images aus dem Hintergrund nach.
     **/
    private class LoaderThread
        extends Thread
    {

        @Override
        public void run(){
            while(!interrupted()){
                int qSz = 0;
                ListIterator<ThumbNailInfo> li = null;
                synchronized(queue){ // ThreadSafe-on-Demand
                    // A repeated request moves its entry to the end, so recently requested
                    // thumbnails load first. Only new entries can push the size over the capacity.
                    while(dummy.size()>0){
                        ThumbNailInfo thumbNailInfo = dummy.remove(0);
                        if(queue.remove(thumbNailInfo)){ // Das Element war vorher vorhanden
                            queue.addLast(thumbNailInfo); // hinten dran. In dieser Reihenfolge soll es abgearbeitet werden
                        }
                        else{ // Das Element war nicht vorher vorhanden
                            queue.addLast(thumbNailInfo); // hinten dran. In dieser Reihenfolge soll es abgearbeitet werden
                            if(queue.size()>_capacity){
                                ThumbNailInfo info = queue.removeFirst();
                                // The dropped entry's icon is cleared so it does not hold on to
                                // memory.
                                info.dispose();
                            }
                        }
                    }
                    qSz = queue.size();
                    // Iterating backwards from the end loads the newest requests first.
                    if(queue.size()>0) li = queue.listIterator(qSz);
                }
                if ( qSz > 0 ) { 
                	while ( true ) { 
                		ThumbNailInfo tnInfo = null;
                		// The iterator is only advanced under the lock; the lists are changed only
                		// by this thread, so it stays valid.
                		synchronized ( queue ) {
                			if ( !li.hasPrevious()) break;
                			tnInfo = li.previous();
                		}
                		// Entries with an icon, including those resolved in init, are skipped.
                		if(tnInfo.getIcon()!=null)
                        { continue; }
                		Picture picture = tnInfo.getPicture();
                		if(picture!=null){
		                    try {
		                        final byte[] preview = picture.getPreviewImage();
		                        if(preview!=null){
		                            tnInfo.setIconThreadSafe( new ImageIcon(preview) );
		                        }
		                        else{
		                            tnInfo.setIconThreadSafe(IconLibrary.thumbnailUNKNOWN);
		                        }
		                    }
		                    catch(Exception e){
                                if( picture != null )
                                {
                                    Media media = (Media) picture.getParent();
                                    if(media != null){
                                        Logging.logError("error loading preview image for picture '" + media.getUid() + "(ID:" + media.getId() + ")'", e, LOGGER);
                                    }else{
                                        Logging.logError("error loading preview image", e, LOGGER);
                                    }
                                }
                                else
                                {
                                    Logging.logError("error loading preview image '" + tnInfo +"'", e, LOGGER );
                                }
                                tnInfo.setIconThreadSafe(IconLibrary.thumbnailUNKNOWN);
                            }
                		}
                	}
                }
                // Short pause between passes; an interrupt during the pause sets the flag again so
                // the loop ends.
                try{ sleep(100);} catch(final InterruptedException ie){ interrupt();}
            }
        }
    }
}
