package de.galbevo.firstspirit.client.datatransfer;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.ArrayUtil;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.agency.TransferAgentImpl;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.GuiStoreElementTransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.IDProviderTransferDataItems;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class is the abstract base class for all helper classes for drag and drop operations in GUI
 * elements. Subclasses for particular object types may be used as parameter to the drag handler and
 * the drop handler.
 *
 * @see StoreElementDragHandler
 * @see StoreElementDropHandler
 * @see DatasetDndHelper
 */
@findbugs.SuppressWarnings({"BC_UNCONFIRMED_CAST", "MS_SHOULD_BE_FINAL", "MS_MUTABLE_ARRAY"})
public abstract class DndHelper<T>
{
  // Only used as the logging category for this class.
  private static final Class<?> LOGGER = DndHelper.class;

  /**
   * A datastructure containing a list of files and directories is sometimes referred to as a file list.
   */
  public static final DataFlavor FILE_LIST_DATA_FLAVOR = DataFlavor.javaFileListFlavor;

  /**
   * Transferring of images is supported.
   */
  public static final DataFlavor IMAGE_DATA_FLAVOR = DataFlavor.imageFlavor;

  /**
   * Self defined flavor.
   */
  public static final DataFlavor ENHANCED_IMAGE_DATA_FLAVOR = TransferAgentImpl.get().getExternalType().getDataFlavor();

  /**
   * This flavor represents a string.
   * This string can either be inserted into text or used as an URL.
   */
  public static final DataFlavor STRING_DATA_FLAVOR = DataFlavor.stringFlavor;

  /**
   * This flavor represents a flavor to transfer URIs via drag&drop.
   */
  public static final DataFlavor URI_LIST_DATA_FLAVOR = createUriListDataFlavor();

  // Runs during static initialization; a failure here must not abort class loading, so it logs and
  // yields null.
  private static DataFlavor createUriListDataFlavor()
  {
    try
    {
      // The class named in the MIME type is java.lang.String, which is always present, so the
      // catch branch is not expected to run.
      return new DataFlavor( "text/uri-list;class=java.lang.String" );
    }
    catch ( ClassNotFoundException e )
    {
      Logging.logDebug( "Could not initialized UriList.URI_LIST_DATA_FLAVOR", e, LOGGER );
      // A null here ends up as an entry in EXTERNALIZABLE_DATA_FLAVORS, so code scanning that
      // array must tolerate a null element.
      return null;
    }
  }

  /**
   * DataFlavor for {@link Media} instances, needed for drag&drop
   */
  public static final DataFlavor MEDIA_DATA_FLAVOR = TransferAgentImpl.get().getType( Media.class ).getDataFlavor();

  /**
   * DataFlavor for {@link MediaFolder} instances, needed for drag&drop
   */
  public static final DataFlavor MEDIAFOLDER_DATA_FLAVOR = TransferAgentImpl.get().getType( MediaFolder.class ).getDataFlavor();

  /**
   * DataFlavor for {@link IDProvider} instances, needed for drag&drop
   */
  static final DataFlavor IDPROVIDER_DATA_FLAVOR = TransferAgentImpl.get().getType( IDProvider.class ).getDataFlavor();

  /**
   * Array of the data flavors that can be used to export data and can be imported in external
   * applications.
   *
   * @see de.galbevo.firstspirit.client.datatransfer.DndHelper#STRING_DATA_FLAVOR
   * @see de.galbevo.firstspirit.client.datatransfer.DndHelper#FILE_LIST_DATA_FLAVOR
   * @see de.galbevo.firstspirit.client.datatransfer.DndHelper#ENHANCED_IMAGE_DATA_FLAVOR
   * @see de.galbevo.firstspirit.client.datatransfer.DndHelper#IMAGE_DATA_FLAVOR
   * @see de.galbevo.firstspirit.client.datatransfer.DndHelper#URI_LIST_DATA_FLAVOR
   */
  public static final DataFlavor[] EXTERNALIZABLE_DATA_FLAVORS = {
                                                                  STRING_DATA_FLAVOR,
                                                                  FILE_LIST_DATA_FLAVOR,
                                                                  URI_LIST_DATA_FLAVOR,
                                                                  ENHANCED_IMAGE_DATA_FLAVOR,
                                                                  IMAGE_DATA_FLAVOR
  };

  /**
   * Array of the data flavors that contain store data and cannot be exported.
   */
  private static final DataFlavor[] INTERNAL_DATA_FLAVORS = {
                                                             IDPROVIDER_DATA_FLAVOR,
                                                             MEDIA_DATA_FLAVOR
  };


  /**
   * @param clazz the class to check
   * @return {@code true} if the given class (or an interface it implements) is assignable from
   * the super type
   */
  public abstract boolean isAssignableFrom( final Class<?> clazz );

  /**
   * Returns the element list of the first flavor of the transferable whose representation class
   * is assignable to the supported type.
   *
   * @param transferable the transferable object
   * @return the element list, or an empty list if no flavor matches
   */
  public List<TransferDataItem<T>> getDraggedElements( final FsTransferable<T> transferable )
  {
    // Flavors are tried in the order the transferable offers them; the first matching one wins.
    for ( DataFlavor dataFlavor : transferable.getTransferDataFlavors() )
    {
      if ( null != dataFlavor )
      {
        Class<?> represClass = dataFlavor.getRepresentationClass();
        List<TransferDataItem<T>> itemList;

        try
        {
          // The data is fetched before the type check, so a flavor whose data cannot be read is
          // skipped even if its class would match.
          itemList = transferable.getTransferDataAsList( dataFlavor );
        }
        catch ( UnsupportedFlavorException | IOException ignore )
        {
          // skip flavors whose data cannot be received
          continue;
        }

        if ( isAssignableFrom( represClass ) )
        {
          return itemList;
        }
      }
    }

    // Returns an empty list, never null, when no flavor matches.
    return Collections.emptyList();
  }

  /**
   * Returns the trans- ferred element depending of the requestFlavor that was
   * used during the drag or drop operation. Useful only on single-selection trees. After test of
   * {@link #isAssignableFrom(Class)} for <tt>useListItem</tt> cast to the suitable type needed.
   *
   * @param event       a DropTargetDragEvent {@link DropTargetDragEvent}
   * @param requestFlavor the flavor to request
   * @return the element depending on the requestFlavor
   */
  public T getDraggedElement( final DropTargetDragEvent event, final DataFlavor requestFlavor )
  {
    return getDraggedElement( event.getTransferable(), requestFlavor );
  }

  /**
   * Returns the trans- ferred element depending of the requestFlavor that was
   * used during the drag or drop operation. Useful only on single-selection trees. After test of
   * {@link #isAssignableFrom(Class)} for <tt>useListItem</tt> cast to the suitable type needed.
   *
   * @param transferable the transferable
   * @param requestFlavor the flavor to request; if {@code null}, no element is returned
   * @return the element depending on the requestFlavor
   */
  public T getDraggedElement( final Transferable transferable, final DataFlavor requestFlavor )
  {
    // Only the flavor equal to requestFlavor is read; the other flavors only take part in the
    // loop.
    for ( DataFlavor dataFlavor : transferable.getTransferDataFlavors() )
    {
      Class<?> represClass;
      if ( null != dataFlavor )
      {
        represClass = dataFlavor.getRepresentationClass();
        try
        {
          // match data flavor - only if requested
          if ( requestFlavor != null && dataFlavor.equals( requestFlavor ) )
          {
            // transfer data
            final Object data = transferable.getTransferData( dataFlavor );
            // The type test uses the representation class of the flavor, not the runtime class of
            // the data.
            if ( isAssignableFrom( represClass ) )
            {
              // check for a IDProvider or (TransferDataItem<?> because of d&d from GuiStoreElements
              final T element = getInnerElement( data );

              // found a valid drag object
              return element != null ? element : (T)data;
            }
          }
        }
        catch ( UnsupportedFlavorException | IOException ignore )
        {
          // drag data for unsupported flavor can be requested, but not received
        }
      }
    }

    // in that case the flavor is not supported
    return null;
  }

  /**
   * Get the first element from the list.
   *
   * @param data the list or any other object
   * @return the element which is represented by the data
   */
  protected T getInnerElement( final Object data )
  {
    // A List is taken to hold TransferDataItems; an empty list makes get(0) throw.
    if ( data instanceof List )
    {
      @SuppressWarnings( "unchecked" )
      final List<TransferDataItem<T>> items =
          (List<TransferDataItem<T>>)data;

      // Only the first item is used; the rest of a multi-selection is ignored.
      T element = items.get( 0 ).getData();
      if ( element instanceof GuiStoreElement )
      {
        // converts a GuiStoreElement into an IDProvider
        GuiStoreElement guiStoreElement = ((GuiStoreElement)element);
        // Tree nodes are swapped for their store element, so callers get the IDProvider instead of
        // the GUI wrapper.
        element = (T)guiStoreElement.getStoreElement();
      }

      return element;
    }
    else if ( data instanceof IDProvider )
    {
      return (T)data;
    }

    // Null tells the caller to fall back to the raw transfer data.
    return null;
  }

  /**
   * Returns the element list transported by the transferable object of the event.
   *
   * @param transferEvent the event containing the transferable object
   * @return the element list transported by the transferable object
   */
  public List<TransferDataItem<T>> getDraggedElements( final TransferEvent transferEvent )
  {
    return getDraggedElements( transferEvent.getTransferable() );
  }

  /**
   * Returns the element list transported by the transferable object.
   *
   * @param transferable the transferable object
   * @return the element list transported by the transferable object
   */
  @SuppressWarnings( "unchecked" )
  public List<TransferDataItem<T>> getDraggedElements( final Transferable transferable )
  {
    for ( DataFlavor dataFlavor : transferable.getTransferDataFlavors() )
    {
      if ( null != dataFlavor && isAssignableFrom( dataFlavor.getRepresentationClass() ) )
      {
        final List<TransferDataItem<T>> itemList = getDraggedElements( transferable, dataFlavor );
        if ( !itemList.isEmpty() )
        {
          return itemList;
        }
      }
    }
    return Collections.emptyList();
  }

  /**
   * Returns the element list transported by the transferable object.
   *
   * @param transferable the transferable object
   * @param requestFlavor the requested flavor
   * @return the element list transported by the transferable object
   */
  public List<TransferDataItem<T>> getDraggedElements( final Transferable transferable, final DataFlavor requestFlavor )
  {
    // With a null requestFlavor nothing is read, and a matching flavor returns an empty list.
    DataFlavor[] dataFlavors = transferable.getTransferDataFlavors();
    for ( DataFlavor dataFlavor : dataFlavors )
    {
      Class<?> represClass;
      if ( null != dataFlavor )
      {
        represClass = dataFlavor.getRepresentationClass();
        // Stays empty unless the requested flavor yields a List or an IDProvider.
        List<TransferDataItem<T>> itemList = Collections.emptyList();

        try
        {
          // The data is read for requestFlavor, while the type match below uses the flavor being
          // looped over; the loop only decides whether the result is returned.
          if ( requestFlavor != null && transferable.isDataFlavorSupported( requestFlavor ) )
          {
            final Object transferData = transferable.getTransferData( requestFlavor );
            if ( transferData instanceof List )
            {
              List<?> transferDataList = (List<?>)transferData;
              // Only the first element is checked to decide how the whole list is converted; an
              // empty list makes get(0) throw.
              if ( transferDataList.get( 0 ) instanceof GuiStoreElementTransferDataItem )
              {
                // converts list of GuiStoreElements into list of TransferDataItem
                itemList = new ArrayList<>( transferDataList.size() - 1 );
                for ( Object object : transferDataList )
                {
                  if ( object instanceof GuiStoreElementTransferDataItem )
                  {
                    // Each entry is taken to wrap a GuiStoreElement; the cast fails for any other
                    // payload.
                    IDProvider idProvider = ((GuiStoreElement)((GuiStoreElementTransferDataItem)object).getData()).getStoreElement();
                    // Entries without a store element are left out, so the result can be shorter
                    // than the input.
                    if ( null != idProvider )
                    {
                      // Items are built in the project's master language, with the user service of
                      // that project.
                      TransferDataItem<?> dataItem = IDProviderTransferDataItems.create(
                          idProvider, idProvider.getProject(), idProvider.getProject().getMasterLanguage(),
                          UserServiceDelegatingSpecialistsBroker.from( idProvider.getProject().getUserService() )
                      );
                      itemList.add( (TransferDataItem<T>)dataItem );
                    }
                  }
                }
                // Returned without the isAssignableFrom check, because conversion already produced
                // store items.
                return itemList;
              }
              else
              {
                // get direct data from store
                itemList = (List<TransferDataItem<T>>)transferDataList;
              }
            }
            else if ( transferData instanceof IDProvider )
            {
              IDProvider idProvider = (IDProvider)transferData;
              TransferDataItem<?> dataItem = IDProviderTransferDataItems.create(
                  idProvider, idProvider.getProject(), idProvider.getProject().getMasterLanguage(),
                  UserServiceDelegatingSpecialistsBroker.from( idProvider.getProject().getUserService() )
              );
              // A single IDProvider is wrapped into a one-element list.
              itemList = Collections.singletonList( (TransferDataItem<T>)dataItem );
            }
          }
        }
        catch ( UnsupportedFlavorException | IOException ignore )
        {
          // drag data for unsupported flavor can be requested, but not received
          continue;
        }

        // match data flavor
        if ( isAssignableFrom( represClass ) )
        {
          // If this flavor's class does not match, the loop goes on and the data is read again for
          // the next flavor.
          return itemList;
        }
      }
    }

    // in that case the flavor is not supported
    return Collections.emptyList();
  }

  /**
   * Returns a list of data flavors.
   *
   * @param dataFlavorArray data flavors
   * @return data flavor list
   */
  private static List<DataFlavor> getDataFlavorsAsList( final DataFlavor[] dataFlavorArray )
  {
    // Read-only view used only for contains() lookups.
    return Collections.unmodifiableList( Arrays.asList( dataFlavorArray ) );
  }

  /**
   * Returns true if the specified {@linkplain DataFlavor}-Objekt is one of the
   * {@link DndHelper#INTERNAL_DATA_FLAVORS}.
   *
   * @param dataFlavor the finding dataflavor
   * @return true, if and only if the data flavor is an intern data flavor and should not exported
   */
  public static boolean isInternalDataFlavor( final DataFlavor dataFlavor )
  {
    // Checks the same two flavors as INTERNAL_DATA_FLAVORS, written out again here; update both
    // together.
    return ArrayUtil.contains( dataFlavor, new Object[] { IDPROVIDER_DATA_FLAVOR, MEDIA_DATA_FLAVOR } );
  }

  /**
   * Returns true if the specified {@linkplain Transferable}-Objekt has an transferred data flavor that is defined in the
   * {@link DndHelper#INTERNAL_DATA_FLAVORS} and can not be interpreted as
   * {@link DndHelper#EXTERNALIZABLE_DATA_FLAVORS}.
   *
   * @param transferEvent contains the finding object
   * @return true, if and only if there is an data flavor in the {@link TransferEvent} instance
   *         which is a intern data flavor and should not exported
   * @see #INTERNAL_DATA_FLAVORS
   * @see #EXTERNALIZABLE_DATA_FLAVORS
   */
  public static boolean isInternalDataFlavor( final TransferEvent transferEvent )
  {
    return isInternalDataFlavor( transferEvent.getTransferable() );
  }

  /**
   * Returns true if the specified {@linkplain Transferable}-Objekt has an transferred data flavor that is defined in the
   * {@link DndHelper#INTERNAL_DATA_FLAVORS} and can not be interpreted as
   * {@link DndHelper#EXTERNALIZABLE_DATA_FLAVORS}.
   *
   * @param transferable contains the finding object
   * @return true, if and only if there is an data flavor in the {@link Transferable} instance
   *         which is a intern data flavor and should not exported
   * @see #INTERNAL_DATA_FLAVORS
   * @see #EXTERNALIZABLE_DATA_FLAVORS
   */
  public static boolean isInternalDataFlavor( final Transferable transferable )
  {
    final DataFlavor[] myFlavors = transferable.getTransferDataFlavors();
    final List<DataFlavor> internalFlavors = getDataFlavorsAsList( INTERNAL_DATA_FLAVORS );
    final List<DataFlavor> externFlavors = getDataFlavorsAsList( EXTERNALIZABLE_DATA_FLAVORS );

    for ( final DataFlavor myFlavor : myFlavors )
    {
      // A flavor that is also externalizable does not count as internal.
      if ( internalFlavors.contains( myFlavor ) && !externFlavors.contains( myFlavor ) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if the specified {@link DropTargetDropEvent}-Object allows a type of
   * {@link #EXTERNALIZABLE_DATA_FLAVORS}.
   *
   * @param dtde contains the finding object
   * @return true, if and only if there is an data flavor in the event which should exported
   */
  public static boolean isExternalizableDataFlavor( final DropTargetDropEvent dtde )
  {
    return isExternalizableDataFlavor( dtde.getTransferable() );
  }

  /**
   * Returns true if the specified {@link DropTargetDragEvent}-Object allows a type of
   * {@link #EXTERNALIZABLE_DATA_FLAVORS}.
   *
   * @param dtde contains the finding object
   * @return true, if and only if there is an data flavor in the event which should exported
   */
  public static boolean isExternalizableDataFlavor( final DropTargetDragEvent dtde )
  {
    return isExternalizableDataFlavor( dtde.getTransferable() );
  }

  /**
   * Returns true if the specified {@link TransferEvent}-Object allows a type of
   * {@link #EXTERNALIZABLE_DATA_FLAVORS}.
   *
   * @param transferEvent contains the finding object
   * @return true, if and only if there is an data flavor in the {@link TransferEvent} instance which should exported
   */
  public static boolean isExternalizableDataFlavor( final TransferEvent transferEvent )
  {
    return isExternalizableDataFlavor( transferEvent.getTransferable() );
  }

  /**
   * Returns true if the specified {@link Transferable}-Object allows a type of
   * {@link #EXTERNALIZABLE_DATA_FLAVORS}.
   *
   * @param transferable contains the finding object
   * @return true, if and only if there is an data flavor in the {@link Transferable} instance which should exported
   */
  protected static boolean isExternalizableDataFlavor( final Transferable transferable )
  {
    // Mirrors isInternalDataFlavor; a flavor in both arrays counts in neither check.
    final DataFlavor[] myFlavors = transferable.getTransferDataFlavors();
    final List<DataFlavor> externFlavors = getDataFlavorsAsList( EXTERNALIZABLE_DATA_FLAVORS );
    final List<DataFlavor> internalFlavors = getDataFlavorsAsList( INTERNAL_DATA_FLAVORS );

    for ( final DataFlavor myFlavor : myFlavors )
    {
      // an external flavor counts only if it is not also an internal one
      if ( externFlavors.contains( myFlavor ) && !internalFlavors.contains( myFlavor ) )
      {
        return true;
      }
    }
    return false;
  }
}
