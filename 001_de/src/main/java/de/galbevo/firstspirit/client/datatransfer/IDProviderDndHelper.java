package de.galbevo.firstspirit.client.datatransfer;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.GuiMediaStoreRoot;
import de.galbevo.firstspirit.client.wizard.drop.flavors.MediaFolderTransferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;

/**
 * Helper class for drag and dropping of StoreElements
 */
public class IDProviderDndHelper extends DndHelper<IDProvider> {

  /**
   * DataFlavor for the transfer of {@link de.galbevo.firstspirit.access.store.IDProvider} objects.
   * The class of the transfer object is defined by the {@link DndHelper} using this DataFlavor
   * by calling DndHelper#isAssignableFrom
   */
  public final static DataFlavor IDPROVIDER_DATA_FLAVOR = DndHelper.IDPROVIDER_DATA_FLAVOR;

  /**
   * singleton instance
   */
  public final static IDProviderDndHelper INSTANCE = new IDProviderDndHelper();

  /**
   * Private constructor
   */
  private IDProviderDndHelper() {
  }

  /**
   * @return a singleton instance of this type
   */
  public static IDProviderDndHelper getInstance() {
    // Returns the same instance as the public INSTANCE field, so both ways of access see one
    // shared helper.
    return INSTANCE;
  }

  /**
   * Creates a drop handler for a target component
   *
   * @param dropTargetComponent The component to be made drag-and-drop enabled
   * @param callback            A TransferDataHandler implementation which performs the actual data
   *                            transfer
   * @return a drop handler
   */
  public static StoreElementDropHandler createDropHandler(final JComponent dropTargetComponent, TransferDataHandler callback) {
    return new StoreElementDropHandler(dropTargetComponent, callback);
  }

  /**
   * Creates a drop handler for a target component
   *
   * @param dropTargetComponent The component to be made drag-and-drop enabled
   * @param actions             The available actions (see {@link java.awt.dnd.DnDConstants})
   * @param callback            A TransferDataHandler implementation which performs the actual data
   *                            transfer
   * @return a drop handler
   */
  public static StoreElementDropHandler createDropHandler(final JComponent dropTargetComponent, int actions, TransferDataHandler callback) {
    return new StoreElementDropHandler(dropTargetComponent, actions, callback);
  }

  /**
   * Creates a drag handler that allows move and copy, the default of the two-argument
   * StoreElementDragHandler constructor.
   */
  public static StoreElementDragHandler<IDProvider> createDragHandler(JComponent draggableComponent, TransferDataProvider<IDProvider> callback) {
    return new StoreElementDragHandler<IDProvider>(draggableComponent, callback);
  }


  /**
   * Note the argument order differs from the handler's constructor: actions comes last there.
   */
  public static StoreElementDragHandler<IDProvider> createDragHandler(JComponent draggableComponent, int actions, TransferDataProvider<IDProvider> callback) {
    return new StoreElementDragHandler<IDProvider>(draggableComponent, callback, actions);
  }

  @SuppressWarnings("rawtypes")
  @Override
  public boolean isAssignableFrom(Class<?> clazz) {
    // Accepts any subtype of IDProvider, so flavors carrying more specific store elements also
    // match this helper.
    return IDProvider.class.isAssignableFrom(clazz);
  }

  public IDProvider getDraggedElement(Transferable transferable) {
    return getDraggedElement(transferable, IDPROVIDER_DATA_FLAVOR);
  }

  /**
   * Gets all dragged StoreElements from a Transferable if possible. If not an empty List is
   * returned.
   *
   * @param transferable The Transferable to be used
   * @return The list of StoreElements dragged
   */
  @Override
  public List<TransferDataItem<IDProvider>> getDraggedElements(Transferable transferable) {
    return getDraggedElements(transferable, IDPROVIDER_DATA_FLAVOR);
  }

  /**
   * checks whether a data flavor is supported
   *
   * @param transferEvent The transferEvent to be checked
   * @return true if the transferEvent has one of the available IDProviderDndHelper Flavors
   */
  public static boolean isDataFlavorSupported(TransferEvent transferEvent) {
    return transferEvent.isDataFlavorSupported(IDPROVIDER_DATA_FLAVOR);
  }

  /**
   * Checks whether a drop is allowed
   *
   * @param source The source StoreElement
   * @param destination The destination StoreElement
   * @param dropAction The type of dragAction (move, copy or link)
   * @return true if the drop is allowed
   */
  public static boolean isDropAllowed(GuiStoreElement source, GuiStoreElement destination, int dropAction) {
    // A null source means the IDProvider had no GUI counterpart, so the drop is refused rather
    // than passing null to the destination.
    return (source != null && destination.isDropAllowed(source, dropAction));
  }

  /**
   * Checks whether a drop is allowed
   *
   * @param host the GUI host
   * @param source The source StoreElement
   * @param destination The destination StoreElement
   * @param dropAction The type of dragAction (move, copy or link)
   * @return true if the drop is allowed
   */
  public static boolean isDropAllowed(GuiHost host, IDProvider source, GuiStoreElement destination, int dropAction) {
    // Resolves the IDProvider to its GUI element through the host; a missing element ends up as a
    // refused drop in the overload above.
    return isDropAllowed(host.getGuiStoreElement(source), destination, dropAction);
  }

  /**
   * Checks whether the drop is allowed
   *
   * @param sources The source StoreElements
   * @param destination The destination StoreElement
   * @param dropAction The type of drag action (move, copy or link)
   * @return true if the drop is allowed
   */
  public static boolean isDropAllowed(List<GuiStoreElement> sources, GuiStoreElement destination, int dropAction) {
    // An empty source list yields true, so callers must not rely on this method to reject a drag
    // with nothing in it.
    boolean dropAllowed = true;
    for (GuiStoreElement source : sources) {
      // Every source is checked even after one fails; the result is only true when all sources are
      // allowed.
      if (!isDropAllowed(source, destination, dropAction)) {
        dropAllowed = false;
      }
    }
    return dropAllowed;
  }

  /**
   * Checks whether the drop is allowed
   *
   * @param host the GUI host
   * @param sources The source StoreElements
   * @param destination The destination StoreElement
   * @param dropAction The type of drag action (move, copy or link)
   * @return true if the drop is allowed
   */
  public static boolean isDropAllowed(GuiHost host, Collection<TransferDataItem<IDProvider>> sources, StoreElement destination, int dropAction) {
    return isDropAllowed(GuiHostDelegatingSpecialistsBroker.from(host), sources, destination, dropAction);
  }

  /**
   * Checks whether the drop is allowed
   *
   * @param broker the specialists broker
   * @param sources The source StoreElements
   * @param destination The destination StoreElement
   * @param dropAction The type of drag action (move, copy or link)
   * @return true if the drop is allowed
   */
  public static boolean isDropAllowed(SpecialistsBroker broker, Collection<TransferDataItem<IDProvider>> sources, StoreElement destination, int dropAction) {
    // Throws instead of returning null when no UIStoreAgent is available, so a missing agent
    // aborts the check.
    UIStoreAgent uiStoreAgent = broker.requireSpecialist(UIStoreAgent.TYPE);
    List<GuiStoreElement> result = new ArrayList<GuiStoreElement>(sources.size());
    for (TransferDataItem<IDProvider> source : sources) {
      Object data = source.getData();
      // Items may already carry a GUI element; only plain store elements need a lookup.
      if (data instanceof GuiStoreElement) {
        result.add((GuiStoreElement) data);
      } else {
        final GuiStoreElement guiStoreElement = uiStoreAgent.getUiElement((StoreElement) data);
        // Sources without a GUI element are dropped from the list rather than refusing the whole
        // drop, so only the resolvable ones are checked.
        if (guiStoreElement != null) {
          result.add(guiStoreElement);
        }
      }
    }
    final GuiStoreElement guiStoreElement = uiStoreAgent.getUiElement(destination);
    // A destination that has no GUI element refuses the drop outright.
    return guiStoreElement != null && isDropAllowed(result, guiStoreElement, dropAction);
  }

  /**
   * Checks if StoreElement included in list transferDataItemList can be moved or copied to a given
   * StoreElement
   *
   * @param target                The destination StoreElement
   * @param host The GUI host
   * @param action                The type of drag action (move, copy or link).
   * @param transferDataItemList  List to be checked.
   * @return Returns a list of the items being allowed to be dropped on the destination StoreElement
   */
  public static List<TransferDataItem<IDProvider>> isDropAllowed(GuiStoreElement target, GuiHost host, int action, List<TransferDataItem<IDProvider>> transferDataItemList) {
    // Unlike the other overloads this filters instead of answering yes or no: the returned list
    // holds only the items allowed, possibly none.
    final List<TransferDataItem<IDProvider>> result = new ArrayList<TransferDataItem<IDProvider>>();
    for (TransferDataItem<IDProvider> dataItem : transferDataItemList) {
      IDProvider data = dataItem.getData();
      if (isDropAllowed(host, data, target, action)) {
        result.add(dataItem);
      }
    }
    return result;
  }

  public static boolean isExternalDropAllowed(Transferable transferable, GuiStoreElement target) {
    // Both the flavor check and the target check must pass; the target check is skipped when the
    // transferable carries no externalizable flavor.
    return DndHelper.isExternalizableDataFlavor(transferable) &&
        isExternalDropAllowed(target, transferable.getTransferDataFlavors());
  }

  private static boolean isExternalDropAllowed(GuiStoreElement target, DataFlavor[] flavors) {
    // No flavors or no target means nothing can be accepted.
    if (flavors == null || flavors.length < 1 || target == null) {
      return false;
    } else {
      boolean isMediaStoreRoot = target instanceof GuiMediaStoreRoot;
      // The target must be able to create leaves; apart from the media store root, it also needs a
      // transferable representation class.
      if (!target.canCreateLeaf() || target.getTransferableRepresentationClass() == null && !isMediaStoreRoot) {
        return false;
      } else {
        // Only the media store root or a target represented as a media folder accepts external
        // drops.
        return isMediaStoreRoot || MediaFolderTransferable.class
            .equals(target.getTransferableRepresentationClass());
      }
    }
  }

  /**
   * Invokes the drop on the Drop-Target
   *
   * @param broker the specialists broker
   * @param dropAction The selected drop action (copy, move, link)
   * @param sources The source StoreElements (drag source)
   * @param target The destination StoreElement (drop target)
   */
  public static void consumeDrop(SpecialistsBroker broker, int dropAction, List<TransferDataItem<IDProvider>> sources, IDProvider target) {
    // When the target has no GUI element the drop is silently skipped.
    final GuiStoreElement guiStoreElement = broker.requireSpecialist(UIStoreAgent.TYPE).getUiElement(target);
    if (guiStoreElement != null) {
      consumeDrop(broker, dropAction, sources, guiStoreElement);
    }

  }

  /**
   * Invokes the drop on the Drop-Target
   *
   * @param broker the specialists broker
   * @param dropAction The selected drop action (copy, move, link)
   * @param sources The source StoreElements (drag source)
   * @param target The destination StoreElement (drop target)
   */
  public static void consumeDrop(SpecialistsBroker broker, int dropAction, List<TransferDataItem<IDProvider>> sources, GuiStoreElement target) {
    GuiStoreElement[] storeElements = getGuiStoreElements(broker, sources);
    target.executeDrop(storeElements, dropAction);
  }

  public static void consumeExternalDrop(Transferable transferable, GuiStoreElement target) {
    target.executeExternalDrop(transferable);
  }

  /**
   * The result has the same length and order as items; entries whose store element has no GUI
   * element may be left null.
   */
  public static GuiStoreElement[] getGuiStoreElements(final SpecialistsBroker broker, final List<TransferDataItem<IDProvider>> items) {
    final UIStoreAgent storeAgent = broker.requireSpecialist(UIStoreAgent.TYPE);
    final GuiStoreElement[] result = new GuiStoreElement[items.size()];
    final Object[] dataItems = items.toArray();

    // Reads the snapshot array with indexes from 0 up to items.size(), so the list must not change
    // size while this runs.
    for (int i = 0; i < items.size(); i++) {
      Object item = ((TransferDataItem<?>) dataItems[i]).getData();
      if (item instanceof GuiStoreElement) {
        result[i] = (GuiStoreElement) item;
      } else {
        result[i] = storeAgent.getUiElement((StoreElement) item);
      }
    }
    return result;
  }
}
