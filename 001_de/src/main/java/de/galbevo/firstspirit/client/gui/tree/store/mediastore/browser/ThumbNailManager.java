package de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * ThumbNailManager dient der Kommunikation mit dem ThumbNailQueue.
 * Die ThumbNails werden über die Queue verzögert nachgeladen.
 */
public class ThumbNailManager {
	
	
    /** Default-Kapazität der ThumbNailQueue */
    public static final int DEFAULT_QUEUE_CAPACITY = 150;

    /**
     * Lazily created and not synchronized; getInstance should only be called from one thread.
     */
    private static ThumbNailManager _instance;

    /** Queue für das verzögerte Laden der ThumbNails */
    private ThumbNailQueue _thumbNailQueue;


    /**
     * Each manager starts its own loader thread through the new queue.
     */
    private ThumbNailManager(){
        _thumbNailQueue = new ThumbNailQueue( DEFAULT_QUEUE_CAPACITY );
    }


    /**
     * Returns a initialized ThumbNailManager.
     * @return the initialized ThumbNailManager
     */
    public static ThumbNailManager getInstance(){
    	
    	// neu anlegen, wenn noch nicht gesetzt
        if( _instance==null ||
        // neu anlegen, wenn thumbnailqueue nicht mehr existiert.
        	!_instance.isAlive() )
        { _instance = new ThumbNailManager(); }
        return _instance;
    }


    /**
     * Hängt das ThumbNail an die ThumbNailQueue und erlaubt somit
     * den verzögerten Lazy Load.
     */
    public void putThumbNail( final ThumbNailInfo thumbNailInfo ){
        // Loading happens asynchronously; the icon reaches the info later through
        // setIconThreadSafe.
        _thumbNailQueue.putThumbNail( thumbNailInfo );
    }

    /**
     * Ist die _thumbNailQueue nicht  <code>null</code> und alive?
     * @return <code>true</code> die _thumbNailQueue existiert und ist alive.
     */
    public boolean isAlive(){
        return _thumbNailQueue != null && _thumbNailQueue.isAlive();
    }

    /**
     * Ermittelt ein Images aus dem Store-Element.
     * @param media Datenbankeintrag, aus dem die ThumbNail berechnet wird.
     * @param lang Editorsprache, f&uuml;r die die ThumbNail berechnet wird.
     * @return image, welches f&uuml;r das cmsStoreElement berechnet wird.
     */
    @Deprecated
    public Image getImage(final IDProvider media, final Language lang) {
    	// Constructing the ThumbNailInfo resolves the icon synchronously, so the broker has to
    	// come from the element's own user service.
    	SpecialistsBroker broker = UserServiceDelegatingSpecialistsBroker.from( media.getStore().getUserService() );
        final ThumbNailInfo thumbNailInfo = new ThumbNailInfo(media, lang, broker);
        Icon image = thumbNailInfo.getIcon();
        if (image instanceof ImageIcon) return ((ImageIcon) image).getImage();
        if (image != null && image.getIconWidth() > 0 && image.getIconHeight() > 0) return ImageUtil.iconToImage(image);
        if(image == null) {
        	final Picture picture = thumbNailInfo.getPicture();
            if(picture != null) {
                try {
                    byte[] preview = picture.getPreview();
                    if (preview != null) return Toolkit.getDefaultToolkit().createImage(preview);
                }
                catch(IOException e){
                    Logging.logError("error loading preview for picture '" 
                                    + picture.getParent().getName() +
                                     " (ID:" + ((Media)picture.getParent()).getId() + ")", 
                                     e, 
                                     ThumbNailManager.class );
                }
            }
        }
        // Without an icon or a picture preview the unknown image is returned.
        return IconLibrary.thumbnailUNKNOWN.getImage();
    }
}
