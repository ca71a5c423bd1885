/*
 * Carries one selection change on a thumbnail: either a selected flag or a selection kind,
 * depending on which constructor made it, with the displayed element reachable through the
 * thumbnail.
 */
package de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser;

import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Bildet ein ThumbNailSelectionEvent ab.
 * Beinhaltet neben dem ausgelösten Event auch das ThumbNail und den Status der Selection.
 */
public class ThumbNailSelectionEvent
{
    private final ThumbNail _thumbNail;
    private boolean _selected;
    private EventType _eventType;

    /**
     * Leaves the event type null.
     */
    public ThumbNailSelectionEvent(final ThumbNail thumbNail, final boolean selected){
        this._thumbNail = thumbNail;
        this._selected = selected;
    }
    
    /**
     * Leaves the selected flag false.
     */
    public ThumbNailSelectionEvent(final ThumbNail thumbNail, final EventType eventType){
        this._thumbNail = thumbNail;
        this._eventType = eventType;
    }

    public ThumbNail getThumbNail(){
        return _thumbNail;
    }

    public boolean isSelected(){
        return _selected;
    }

    /**
     * Goes through the thumbnail's ThumbNailInfo, so for a snippet picture it returns the medium
     * that replaced the original element.
     */
    public IDProvider getElement(){
        return getThumbNail().getThumbNailInfo().getIDProvider();
    }
    
    public EventType getEventType(){
        return this._eventType;
    }
    
    @SuppressWarnings("javadoc")
	public static enum EventType {
    	MULTI_SELECT, MULTI_SELECT_INTERVAL, SINGLE_SELECT, RECTANGLE_SELECTION;
    }
}
