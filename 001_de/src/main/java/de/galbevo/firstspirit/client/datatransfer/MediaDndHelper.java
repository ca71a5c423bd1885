package de.galbevo.firstspirit.client.datatransfer;

import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;

import java.awt.datatransfer.Transferable;
import java.util.List;

import javax.swing.JComponent;

/**
 * Helper class for drag and dropping of Media objects.
 */
public class MediaDndHelper extends DndHelper<Media> {

  /**
   * Private constructor for this singleton
   */
  private MediaDndHelper() {
  }

  /**
   * singleton instance
   */
  private final static MediaDndHelper INSTANCE = new MediaDndHelper();

  /**
   * @return a singleton instance of this type
   */
  public static MediaDndHelper getInstance() {
    // Returns the one shared instance created when the class loads.
    return INSTANCE;
  }

  /**
   * Creates a drop handler for a target component
   * 
   * @param dropTargetComponent The component to be made drag-and-drop enabled
   * @param actions The available actions (see {@link java.awt.dnd.DnDConstants})
   * @param callback A TransferDataHandler implementation which performs the actual data transfer
   * @return a drop handler
   */
  public static StoreElementDropHandler createDropHandler(final JComponent dropTargetComponent, int actions, TransferDataHandler callback) {
    return new StoreElementDropHandler(dropTargetComponent, actions, callback);
  }

  @SuppressWarnings("rawtypes")
  @Override
  public boolean isAssignableFrom(Class<?> clazz) {
    // Accepts any class implementing Media, so the media flavor matches all Media subtypes.
    return Media.class.isAssignableFrom(clazz);
  }

  @Override
  public List<TransferDataItem<Media>> getDraggedElements(Transferable transferable) {
    // Uses the media flavor rather than the IDProvider flavor, so only media drags are returned.
    return super.getDraggedElements(transferable, MEDIA_DATA_FLAVOR);
  }

  /**
   * Checks if the transferEvent is valid and has a supported data flavor.
   * 
   * @param transferEvent the TransferEvent to check
   * @param mediaType the required media type
   * @return whether the data flavor is supported
   */
  public static boolean isDataFlavorSupported(TransferEvent transferEvent, int mediaType) {
    // Reads the dragged Media and compares its type; a drag without a Media element or of another
    // type is rejected.
    final Media element = getInstance().getDraggedElement(transferEvent.getTransferable(), MEDIA_DATA_FLAVOR);
    // The flavor check comes last, so it is only tested when a matching Media element was found.
    return element != null && element.getType() == mediaType && isDataFlavorSupported(transferEvent);
  }


  /**
   * checks whether a data flavor is supported
   * 
   * @param event The transferEvent to be checked
   * @return true if the transferEvent has the available MediaDndHelper Flavors
   */
  public static boolean isDataFlavorSupported(TransferEvent event) {
    return event.isDataFlavorSupported(MEDIA_DATA_FLAVOR);
  }

}
