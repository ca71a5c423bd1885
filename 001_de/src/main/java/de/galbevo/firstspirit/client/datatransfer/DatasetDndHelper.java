package de.galbevo.firstspirit.client.datatransfer;

import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.TransferAgentImpl;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDragEvent;
import java.util.List;

import javax.swing.JComponent;

/**
 * <p>This class is a subclass of {@link DndHelper}.</p>
 * <p>It manages Datasets used for drag and drop operations in GUI elements.</p>
 */
public class DatasetDndHelper extends DndHelper<Dataset>
{

  /**
   * DataFlavor for Datasets, needed for drag&drop
   */
  public static final DataFlavor DATASET_FLAVOR = TransferAgentImpl.get().getType( Dataset.class ).getDataFlavor();

  /**
   * Static object for the DatasetDndHelper.
   */
  public static final DatasetDndHelper INSTANCE = new DatasetDndHelper();

  /**
   * Return the singleton instance of {@link DatasetDndHelper}.
   *
   * @return a singleton instance of {@link DatasetDndHelper}
   */
  public static DatasetDndHelper getInstance()
  {
    // The instance is created during class initialization, after DATASET_FLAVOR, so the flavor is
    // already set when callers get it.
    return INSTANCE;
  }

  /**
   * Creates the drop handler for the given components.
   *
   * @param dropTargetComponent the drop target, must not be {@code null}
   * @param callback            the callback
   * @return a new {@link StoreElementDropHandler} instance
   */
  public static StoreElementDropHandler createDropHandler( final JComponent dropTargetComponent, final TransferDataHandler callback )
  {
    // Each call creates a new handler; nothing is cached or shared between components.
    return new StoreElementDropHandler( dropTargetComponent, callback );
  }

  /**
   * Creates the drag handler for the given component.
   *
   * @param draggableComponent the draggable component, must not be {@code null}
   * @param callback           the callback
   * @return the new {@link StoreElementDragHandler} instance
   */
  public static StoreElementDragHandler<Dataset> createDragHandler( final JComponent draggableComponent, final TransferDataProvider<Dataset> callback )
  {
    return new StoreElementDragHandler<>( draggableComponent, callback );
  }

  /*
   * singleton, use INSTANCE or getInstance()
   */
  private DatasetDndHelper()
  {
    // empty
  }

  /**
   * Checks whether the given class is a {@link Dataset} type.
   *
   * @param clazz the class to check
   * @return {@code true} if instances of the given class are {@link Dataset}s
   */
  @Override
  public boolean isAssignableFrom( final Class<?> clazz )
  {
    // A null class makes isAssignableFrom throw a NullPointerException, so callers must pass a
    // real class.
    return Dataset.class.isAssignableFrom( clazz );
  }

  /**
   * Returns the {@link Dataset} transported by the transferable object.
   *
   * @param dte the event containing the transferable object
   * @return the {@link Dataset} transported by the transferable object
   */
  public Dataset getDraggedElement( final TransferEvent dte )
  {
    // Only the Dataset flavor is matched, so a transferable that offers only other store flavors
    // yields null here.
    return getDraggedElement( dte.getTransferable(), DATASET_FLAVOR );
  }

  /**
   * Returns the {@link Dataset} transported by the transferable object.
   *
   * @param transferable the transferable object
   * @return the {@link Dataset} transported by the transferable object
   */
  @SuppressWarnings( "unchecked" )
  @Override
  public List<TransferDataItem<Dataset>> getDraggedElements( final Transferable transferable )
  {
    // Passing DATASET_FLAVOR instead of null matters: the base version with a null flavor never
    // reads data and so returns an empty list at best.
    return getDraggedElements( transferable, DATASET_FLAVOR );
  }

  /**
   * Checks whether there is a data flavor for a {@link Dataset} within the event.
   *
   * @param dtde the event to check for the flavor
   * @return {@code true} if a data flavor is present within the event
   */
  public static boolean isDataFlavorSupported( final DropTargetDragEvent dtde )
  {
    // A pure flavor check; the transfer data is not read, which keeps it cheap enough for
    // drag-over events.
    return dtde.isDataFlavorSupported( DATASET_FLAVOR );
  }

  /**
   * Checks whether there is a data flavor for a {@link Dataset} within the event.
   *
   * @param transferEvent the event to check for the flavor
   * @return {@code true} if a data flavor is present within the event
   */
  public static boolean isDataFlavorSupported( final TransferEvent transferEvent )
  {
    return transferEvent.isDataFlavorSupported( DATASET_FLAVOR );
  }
}
