/*
 * Keeps one shared handler that moves GUI store elements between cut, copy and paste and drag and
 * drop, by way of the clipboard agent the broker supplies. setSource wraps a value and its action
 * in an IDProviderTransferable and pushes it to the clipboard agent. getSource peeks at the
 * clipboard agent and turns either of the two nested transferable kinds back into an (action,
 * source) pair. The drop and drag checks decide from data flavors and the target which transfers
 * are accepted. CutCopyTransferable adds flavors to one static set that all its instances share,
 * while IDProviderTransferable fixes its own flavor set when it is built and hands store-element
 * data to a StoreElementTransferable.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.Disposable;
import de.galbevo.common.util.ArrayUtil;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.ClipboardAgent;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.MediaConstraintsAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.locale.Localizables;
import de.galbevo.firstspirit.client.datatransfer.DndHelper;
import de.galbevo.firstspirit.client.datatransfer.IDProviderDndHelper;
import de.galbevo.firstspirit.client.datatransfer.TransferUtil;
import de.galbevo.firstspirit.client.datatransfer.clipboard.ClipboardTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.DragExporter;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.GuiStoreElementTransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.IDProviderTransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.IDProviderTransferDataItems;
import de.galbevo.firstspirit.client.datatransfer.io.StoreElementTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProviderAdapter;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.store.access.mediastore.MediaConstraintsException;

import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.tree.TreePath;

/**
 * Handles drag'n drop functions.
 */
public class GuiHostDragAndDropFunctions extends DndHelper<GuiStoreElement> implements DragAndDropFunctions
{
  /**
   * Passed to Logging.logDebug as the log category when reading clipboard data fails.
   */
  private static final Class<?> LOGGER                = GuiHostDragAndDropFunctions.class;

  /**
   * Flavor whose transfer data is the (action, source) pair of a CutCopyTransferable; getSource
   * and the superclass fallback in getDraggedElements read it.
   */
  public static final DataFlavor INTERNAL_DATA_FLAVOR = DataFlavorUtil.createDataFlavor(CutCopyTransferable.class);
  /**
   * Shared by every CutCopyTransferable: each new instance adds the flavors of its source
   * elements, and nothing here ever removes them, so the set only grows.
   */
  private static final Set<DataFlavor> DATA_FLAVORS = new HashSet<DataFlavor>();

  /**
   * Seeds the shared set with the three flavors every CutCopyTransferable offers whatever its
   * source is.
   */
  static
  {
    DATA_FLAVORS.add(INTERNAL_DATA_FLAVOR);
    DATA_FLAVORS.add(DataFlavor.stringFlavor);
    DATA_FLAVORS.add(FsTransferable.FS_DATA_FLAVOR);
  }

  /**
   * Used to look up the clipboard, media constraints and localization agents, and handed on to
   * every transferable created here.
   */
  private final SpecialistsBroker _broker;

  private GuiHostDragAndDropFunctions(final SpecialistsBroker broker)
  {
    _broker = broker;
  }

  /**
   * Holds the single instance; it stays empty until the first getInstance call.
   */
  private static AtomicReference<DragAndDropFunctions> _instance = new AtomicReference<DragAndDropFunctions>();

  /**
   * Returns the singleton instance.
   *
   * @param broker the broker.
   *
   * @return the singleton instance.
   */
  public static DragAndDropFunctions getInstance(SpecialistsBroker broker)
  {
    // The first broker seen wins and later brokers are ignored. If two threads race, compareAndSet
    // stores only one new object, and both callers then read that stored object.
    if (_instance.get() == null)
    {
      _instance.compareAndSet(null, new GuiHostDragAndDropFunctions(broker));
    }

    return _instance.get();
  }

  @Override
  @Deprecated
  public boolean isDropAllowed(final int dropAction, final DataFlavor[] dataFlavors, final Object target)
  {
    // Any supported flavor is enough to accept a drop; otherwise acceptance depends on the target.
    if (isFlavourSupported(dataFlavors))
    {
      return true;
    }
    else
    {
      return checkDragEnabled(target, dataFlavors);
    }
  }

  @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
  private static boolean checkDragEnabled(final Object target, final DataFlavor[] flavors)
  {
    // Only the first flavor is checked, and a null or empty array refuses the drop.
    if (flavors == null || flavors.length < 1)
    {
      return false;
    }
    final DataFlavor flavor = flavors[0];

    if (target instanceof GuiStoreElement)
    {
      final GuiStoreElement guiTarget = (GuiStoreElement) target;
      // The target must allow both folders and leaves and must name a representation class, and
      // the flavor's representation class must equal that class exactly, so subclasses are
      // refused.
      if (guiTarget.canCreateFolder() && guiTarget.canCreateLeaf() && guiTarget.getTransferableRepresentationClass() != null)
      {
        return flavor.getRepresentationClass().equals(guiTarget.getTransferableRepresentationClass());
      }
      else
      {
        return false;
      }
    }
    else
    {
      return false;
    }
  }

  /**
   * The array itself must not be null, and null entries in it are skipped; the first matching
   * entry returns true.
   */
  private static boolean isFlavourSupported(DataFlavor[] dataFlavors)
  {
    for (final DataFlavor dataFlavor : dataFlavors)
    {
      if (dataFlavor == null)
      {
        continue;
      }

      if (CutCopyTransferable.class.equals(dataFlavor.getRepresentationClass()))
      {
        return true;
      }

      if (IDProviderTransferable.class.equals(dataFlavor.getRepresentationClass()))
      {
        return true;
      }

      final String mimeType = dataFlavor.getMimeType();
      // Uses prefixes so that MIME types with parameters still match, e.g. "text/plain;
      // charset=unicode" is accepted.
      if (mimeType != null && (mimeType.startsWith("application/x-java-file-list") || mimeType.startsWith("text/plain") || mimeType.startsWith("image/x-java-image")))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public void setSource(final int action, final Object value)
  {
    // A null value leaves the clipboard untouched.
    if (null != value)
    {
      final ClipboardAgent clipboardAgent = _broker.requireSpecialist(ClipboardAgent.TYPE);
      // The action is stored with the value so that getSource can return it later.
      clipboardAgent.push(IDProviderTransferable.create(_broker, value, action));
    }
  }

  @Override
  public Pair<Integer, Object> getSource()
  {
    // Peeks with the flag off, passing false to the clipboard agent.
    return getSource(false);
  }

  @Override
  public Pair<Integer, Object> getSource(final boolean moveLastRecentlyUserToTop)
  {
    ClipboardAgent clipboardAgent = _broker.requireSpecialist(ClipboardAgent.TYPE);
    // The flag goes unchanged to the clipboard agent's peek.
    final ClipboardTransferable<?> transferable = clipboardAgent.peek(moveLastRecentlyUserToTop);

    // A CutCopyTransferable yields the pair directly through the internal flavor; an
    // IDProviderTransferable is unpacked below. An I/O failure is logged at debug level and gives
    // null.
    if (transferable != null && transferable.isDataFlavorSupported(INTERNAL_DATA_FLAVOR))
    {
      try
      {
        return (Pair<Integer, Object>) transferable.getTransferData(INTERNAL_DATA_FLAVOR);
      }
      catch (UnsupportedFlavorException e)
      {
        // checked before, so cannot occur
        return null;
      }
      catch (IOException e)
      {
        Logging.logDebug("Error accessing clipboard contents - " + e, e, LOGGER);
        return null;
      }
    }
    else if (transferable != null && transferable.isDataFlavorSupported(IDProviderTransferable.FLAVOR))
    {
      try
      {
        final IDProviderTransferable internal = (IDProviderTransferable) transferable.getTransferData(IDProviderTransferable.FLAVOR);
        // The pair holds the raw source object given to create, not the filtered element list.
        return Pair.<Integer, Object>create(internal.getAction(), internal.getSource());
      }
      catch (UnsupportedFlavorException e)
      {
        // checked before, so cannot occur
        return null;
      }
      catch (IOException e)
      {
        Logging.logDebug("Error accessing clipboard contents - " + e, e, LOGGER);
        return null;
      }
    }
    // Null when the clipboard is empty or its top item offers neither flavor.
    return null;
  }

  @Override
  public List<EnhancedFile> processMediaFilter(Window owner, List<EnhancedFile> uploadFiles)
  {
    // Keeps the files that pass the media constraints, in input order; every file that fails gets
    // its own error dialog and is left out, and the loop goes on with the next file.
    final MediaConstraintsAgent mediaConstraintsAgent = _broker.requireSpecialist(MediaConstraintsAgent.TYPE);
    List<EnhancedFile> acceptFilesList = new ArrayList<EnhancedFile>();
    for (EnhancedFile file : uploadFiles)
    {
      try
      {
        mediaConstraintsAgent.checkConstraints(file);
        acceptFilesList.add(file);
      }
      catch (MediaConstraintsException e)
      {
        // The localization agent is looked up only when a file is rejected.
        final LocalizationAgent agent = _broker.requireSpecialist(LocalizationAgent.TYPE);
        final String message = Localizables.getExceptionMessage(e, agent);

        // The message joins the localized heading, the file name and the exception text, e.g.
        // "<heading>\nlogo.png: <reason>".
        CMSDialog.showErrorDialog(owner, agent.getMessage("fs.client_CreateMediaErrorMsg") + '\n' + file.getName() + ": " + message);
      }
    }
    return acceptFilesList;
  }

  @Override
  public boolean isAssignableFrom(final Class<?> clazz)
  {
    // Accepts GuiStoreElement and both transferable classes, including their subclasses.
    return GuiStoreElement.class.isAssignableFrom(clazz) || CutCopyTransferable.class.isAssignableFrom(clazz) || IDProviderTransferable.class.isAssignableFrom(clazz);
  }

  @Override
  protected GuiStoreElement getInnerElement(final Object data)
  {
    // The superclass lookup comes first; otherwise a Pair gives its value, which matches the
    // (action, source) shape returned for the internal flavor.
    final GuiStoreElement element = super.getInnerElement(data);
    if (element != null)
    {
      return element;
    }
    else if (data instanceof Pair)
    {
      //noinspection unchecked
      final Pair<Integer, GuiStoreElement> pair = (Pair<Integer, GuiStoreElement>) data;
      return pair.getValue();
    }
    return null;
  }

  @Override
  public List<TransferDataItem<GuiStoreElement>> getDraggedElements(final Transferable transferable)
  {
    List<TransferDataItem<GuiStoreElement>> draggedElements;
    // An IDProviderTransferable gives one item per element, each wrapped with the element's own
    // project.
    if (transferable.isDataFlavorSupported(IDProviderTransferable.FLAVOR))
    {
      try
      {
        final IDProviderTransferable internal = (IDProviderTransferable) transferable.getTransferData(IDProviderTransferable.FLAVOR);
        draggedElements = new ArrayList<TransferDataItem<GuiStoreElement>>();
        for (final GuiStoreElement element : internal.getGuiStoreElements())
        {
          draggedElements.add(new GuiStoreElementTransferDataItem(element, element.getProject(), _broker));
        }
        return draggedElements;
      }
      catch (UnsupportedFlavorException e)
      {
        // checked before, so cannot occur
      }
      catch (IOException e)
      {
        Logging.logDebug("Error accessing clipboard contents - " + e, e, LOGGER);
      }
    }

    // Reached when the IDProvider flavor is absent or reading it failed; falls back to the
    // superclass lookup through the internal flavor.
    return getDraggedElements(transferable, INTERNAL_DATA_FLAVOR);
  }

  /**
   * Holds an action and a raw source, which may be one element, an element array, a TreePath array
   * or another object; flavors, text and items are all derived from that source when asked.
   */
  static class CutCopyTransferable<T extends GuiStoreElement> implements FsTransferable<T>, Serializable
  {
    private static final long serialVersionUID = 1L;

    /**
     * Not final because removeTransferItem replaces it; transient, so it is not serialized with
     * the object.
     */
    private transient Object _source;
    private final int _action;
    private final GuiStoreElementComparator _guiStoreElementComparator;
    private final SpecialistsBroker _broker;

    @SuppressWarnings("unchecked")
    CutCopyTransferable(int action, Object source, final SpecialistsBroker broker)
    {
      _action = action;
      _source = source;
      _broker = broker;
      // Runs before the comparator is created and adds this source's flavors to the static set, so
      // every other instance offers them as well.
      determineFlavors(source);
      _guiStoreElementComparator = new GuiStoreElementComparator(broker);
    }

    private static void determineFlavors(final Object source)
    {
      // Each element's store element contributes its transfer types; sources of any other type add
      // no flavors.
      if (source instanceof GuiStoreElement[])
      {
        for (final GuiStoreElement element : (GuiStoreElement[]) source)
        {
          @SuppressWarnings("unchecked")
          final IDProvider storeElement = element.getStoreElement();
          final Iterable<Class<? extends StoreElement>> types = TransferUtil.<StoreElement>determineTransferTypes(Collections.singletonList(storeElement));
          final Collection<DataFlavor> dataFlavors = TransferUtil.createDataFlavors(types);
          DATA_FLAVORS.addAll(dataFlavors);
        }
      }
      else if (source instanceof GuiStoreElement)
      {
        @SuppressWarnings("unchecked")
        final IDProvider storeElement = ((GuiStoreElement) source).getStoreElement();
        final Iterable<Class<? extends StoreElement>> types = TransferUtil.<StoreElement>determineTransferTypes(Collections.singletonList(storeElement));
        final Collection<DataFlavor> dataFlavors = TransferUtil.createDataFlavors(types);
        DATA_FLAVORS.addAll(dataFlavors);
      }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
      // Returns the shared set, which may include flavors that other instances added.
      return DATA_FLAVORS.toArray(new DataFlavor[DATA_FLAVORS.size()]);
    }

    @Override
    public boolean isDataFlavorSupported(final DataFlavor flavor)
    {
      return flavor != null && DATA_FLAVORS.contains(flavor);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException
    {
      // The checks go in order: the FS flavor returns this object, the internal flavor returns the
      // (action, source) pair, text flavors return a joined string, and registered, media or
      // IDProvider flavors return IDProvider items.
      if (FS_DATA_FLAVOR.equals(flavor))
      {
        return this;
      }
      else if (INTERNAL_DATA_FLAVOR.equals(flavor))
      {
        return Pair.create(_action, _source);
      }
      else if (TransferUtil.isAnyTextFlavor(flavor) || DataFlavor.stringFlavor.equals(flavor))
      {
        if (_source != null)
        {
          StringBuilder sb = new StringBuilder();
          // Tree paths are shown by their last component and other arrays by each entry's
          // toString, joined with ", ", e.g. elements "A" and "B" give "A, B".
          if (_source instanceof TreePath[])
          {
            for (final TreePath path : (TreePath[]) _source)
            {
              if (sb.length() > 0)
              {
                sb.append(", ");
              }
              sb.append(path.getLastPathComponent().toString());
            }
          }
          else if (_source.getClass().isArray())
          {
            for (Object o : (Object[]) _source)
            {
              if (sb.length() > 0)
              {
                sb.append(", ");
              }
              sb.append(o.toString());
            }

          }
          else
          {
            sb.append(_source.toString());
          }
          return sb.toString();
        }
        else
        {
          // A null source gives the literal text "null" rather than null.
          return "null";
        }
      }
      else if (DATA_FLAVORS.contains(flavor) || DndHelper.MEDIA_DATA_FLAVOR.equals(flavor) || IDProviderDndHelper.IDPROVIDER_DATA_FLAVOR.equals(flavor))
      {
        // Only a single element or an element array produces items; any other source gives an
        // empty collection.
        final Collection<TransferDataItem<IDProvider>> items = new ArrayList<TransferDataItem<IDProvider>>();
        if (_source instanceof GuiStoreElement[])
        {
          for (final GuiStoreElement element : (GuiStoreElement[]) _source)
          {
            appendItem(items, element);
          }
        }
        else if (_source instanceof GuiStoreElement)
        {
          appendItem(items, (GuiStoreElement) _source);
        }
        return items;
      }
      else
      {
        // Unknown flavors give an empty list instead of an UnsupportedFlavorException.
        return Collections.emptyList();
      }
    }

    private void appendItem(final Collection<TransferDataItem<IDProvider>> items, final GuiStoreElement element)
    {
      @SuppressWarnings("unchecked")
      final IDProvider storeElement = element.getStoreElement();
      // Elements without a store element are skipped.
      if (storeElement != null)
      {
        // Passes null as the language, whereas IDProviderTransferable passes the project's master
        // language.
        items.add(IDProviderTransferDataItems.<IDProvider> create(storeElement, storeElement.getProject(), null, _broker));
      }
    }

    @Override
    public List<TransferDataItem<T>> getTransferDataAsList(final DataFlavor flavor) throws UnsupportedFlavorException, IOException
    {
      Object object = getTransferData(flavor);
      List<TransferDataItem<T>> childDataItems = new LinkedList<TransferDataItem<T>>();
      // Items are built only for the internal or registered flavors; every other flavor gives an
      // empty list.
      if (object != null && (INTERNAL_DATA_FLAVOR.equals(flavor) || DATA_FLAVORS.contains(flavor)))
      {
        if (_source instanceof GuiStoreElement[])
        {
          for (final GuiStoreElement element : (GuiStoreElement[]) _source)
          {
            childDataItems.add(new GuiStoreElementTransferDataItem(element, element.getProject(), _broker));
          }
        }
        else
        {
          // A source that is not an array is treated as one element of type T.
          T source = (T) _source;
          childDataItems.add(new GuiStoreElementTransferDataItem(source, source.getProject(), _broker));
        }
      }
      return childDataItems;
    }

    @Override
    public void removeTransferItem(final TransferDataItem<T> dataItem)
    {
      // Only array sources are changed; a single-element source stays as it is.
      if (_source instanceof GuiStoreElement[])
      {
        @SuppressWarnings("SuspiciousToArrayCall")
        GuiStoreElement[] source = (GuiStoreElement[]) _source;
        List<GuiStoreElement> guiStoreElements = Arrays.asList(source);
        final Iterator<GuiStoreElement> iterator = guiStoreElements.iterator();
        Collection<GuiStoreElement> result = new ArrayList<GuiStoreElement>();
        while (iterator.hasNext())
        {
          final GuiStoreElement next = iterator.next();
          // Keeps each element that does not equal the item's data, so every match is dropped.
          if (!next.equals(dataItem.getData()))
          {
            result.add(next);
          }
        }
        // Disposes the removed item when it supports Disposable; a failure there is only logged.
        if (dataItem instanceof Disposable)
        {
          try
          {
            ((Disposable) dataItem).dispose();
          }
          catch (IOException ignored)
          {
            Logging.logDebug("Dispose failure.", ignored, getClass());
          }
        }
        // Builds a fresh array, so the array given to the constructor is never modified here.
        _source = result.toArray(new GuiStoreElement[result.size()]);
      }
    }

    @Override
    public FsTransferable<T> copy()
    {
      // The copy shares the same source object and adds its flavors to the static set again.
      return new CutCopyTransferable<T>(_action, _source, _broker);
    }

    @Override
    public DragExporter getDragExporter()
    {
      return null;
    }

    @Override
    public boolean equals(final Object o)
    {
      if (this == o)
      {
        return true;
      }
      if (!(o instanceof CutCopyTransferable))
      {
        return false;
      }

      final CutCopyTransferable<?> that = (CutCopyTransferable<?>) o;

      // When both sources are arrays, each is sorted in place with the comparator and then
      // compared entry by entry, so order does not matter but both stored arrays are reordered.
      if (_source instanceof GuiStoreElement[] && that._source instanceof GuiStoreElement[])
      {
        @SuppressWarnings("SuspiciousToArrayCall")
        GuiStoreElement[] source = (GuiStoreElement[]) _source;
        @SuppressWarnings("SuspiciousToArrayCall")
        GuiStoreElement[] source1 = (GuiStoreElement[]) that._source;

        Arrays.sort(source, _guiStoreElementComparator);
        Arrays.sort(source1, _guiStoreElementComparator);
        return ArrayUtil.equals(source, source1, _guiStoreElementComparator);
      }
      else
      {
        // Other sources are compared through NullSafe.equal.
        return NullSafe.equal(_source, that._source);
      }
    }

    @Override
    public int hashCode()
    {
      // Uses the source's own hashCode, and 0 when there is no source.
      return _source != null ? _source.hashCode() : 0;
    }

    /**
     * Orders elements first by store type and then by display name, ignoring case.
     */
    private static class GuiStoreElementComparator implements Comparator<GuiStoreElement>, Serializable
    {
      private static final long serialVersionUID = 2L;
      /**
       * Transient, so it is not serialized with the comparator.
       */
      private final transient UIAgent _uiAgent;

      public GuiStoreElementComparator(final SpecialistsBroker broker)
      {
        _uiAgent = broker.requireSpecialist(UIAgent.TYPE);
      }

      @Override
      public int compare(final GuiStoreElement elementA, final GuiStoreElement elementB)
      {
        final Store.Type storeA = elementA.getStore().getType();
        final Store.Type storeB = elementB.getStore().getType();
        // Within the same store, e.g. "beta" and "Alpha", compareToIgnoreCase puts "Alpha" first;
        // an element with no name sorts before a named one.
        if (storeA == storeB)
        {
          final String nameA = getName(elementA.getStoreElement());
          final String nameB = getName(elementB.getStoreElement());
          if (nameA != null && nameB != null)
          {
            return nameA.compareToIgnoreCase(nameB);
          }
          else if (nameA == null && nameB == null)
          {
            return 0;
          }
          else
          {
            return nameA == null ? -1 : 1;
          }
        }
        // Elements from different stores are ordered by the store type's natural order, whatever
        // their names.
        return storeA.compareTo(storeB);
      }

      private String getName(final IDProvider element)
      {
        if (element == null)
        {
          // A missing store element has no name, which sends it to the front in compare.
          return null;
        }
        return _uiAgent.getDisplayName(element);
      }
    }

    @Override
    public String toString()
    {
      return "CutCopyTransferable{" +
              "_action=" + _action +
              ", _source=" + _source +
              '}';
    }
  }


  /**
   * The transferable that setSource pushes. It keeps the elements picked out of the source
   * together with the raw source and the action, and serves store-element flavors through a
   * StoreElementTransferable built over those elements.
   */
  static class IDProviderTransferable implements FsTransferable<IDProvider>, Serializable
  {
    private static final long serialVersionUID = 1L;

    /**
     * Flavor that returns this object; getSource and getDraggedElements test for it.
     */
    static DataFlavor FLAVOR = DataFlavorUtil.createDataFlavor(IDProviderTransferable.class);
    /**
     * Transient fields are not serialized; only the flavor set and the action are.
     */
    private final transient SpecialistsBroker _broker;
    private final transient List<GuiStoreElement> _guiStoreElements;
    private final transient Object                   _source;
    private final transient StoreElementTransferable<IDProvider> _storeElementTransferable;
    /**
     * Fixed when the object is built, unlike the growing static set of CutCopyTransferable.
     */
    private final Set<DataFlavor> _flavors;

    private final int _action;

    /**
     * Takes a single element, an Iterable or an element array and drops entries that are not
     * GuiStoreElement, e.g. [a, "x", b] gives [a, b]. Any other source gives an empty list, but
     * the source itself is still kept.
     */
    public static IDProviderTransferable create(final SpecialistsBroker broker, final Object source, int action)
    {
      List<GuiStoreElement> elements = new ArrayList<GuiStoreElement>();
      if (source instanceof GuiStoreElement)
      {
        elements.add((GuiStoreElement) source);
      }
      else if (source instanceof Iterable)
      {
        for (Object entry : (Iterable) source)
        {
          if (entry instanceof GuiStoreElement)
          {
            elements.add((GuiStoreElement) entry);
          }
        }
      }
      else if (source instanceof GuiStoreElement[])
      {
        for (Object entry : (GuiStoreElement[]) source)
        {
          if (entry instanceof GuiStoreElement)
          {
            elements.add((GuiStoreElement) entry);
          }
        }
      }

      return new IDProviderTransferable(broker, elements, source, action);
    }

    private IDProviderTransferable(final SpecialistsBroker broker, final List<GuiStoreElement> guiStoreElements, final Object source, final int action)
    {
      _broker = broker;
      _guiStoreElements = guiStoreElements;
      _source = source;
      _action = action;

      // The adapter reads the element list each time it is called, so removals made by
      // removeTransferItem show up in later data.
      _storeElementTransferable = new StoreElementTransferable<IDProvider>(new TransferDataProviderAdapter<IDProvider>()
      {
        @Override
        public Collection<? extends TransferDataItem<IDProvider>> getTransferableDataItems()
        {
          List<TransferDataItem<IDProvider>> items = new ArrayList<TransferDataItem<IDProvider>>();
          for (GuiStoreElement guiStoreElement : _guiStoreElements)
          {
            final IDProvider storeElement = guiStoreElement.getStoreElement();
            if (storeElement != null)
            {
              final Project project = storeElement.getProject();
              final Language language = project.getMasterLanguage();
              // Each item gets a broker that delegates to the element's own GUI host, and the
              // project's master language.
              final SpecialistsBroker elementBroker = GuiHostDelegatingSpecialistsBroker.from(guiStoreElement.getHost(), storeElement);
              final IDProviderTransferDataItem<IDProvider> item = IDProviderTransferDataItems.create(storeElement, project, language, elementBroker);
              items.add(item);
            }
          }
          return items;
        }
      });
      _flavors = new HashSet<DataFlavor>();
      _flavors.add(FLAVOR);
      _flavors.add(FS_DATA_FLAVOR);
      _flavors.add(DataFlavor.stringFlavor);
      // The store-element flavors are taken once, here, from the elements present at construction.
      _flavors.addAll(Arrays.asList(_storeElementTransferable.getTransferDataFlavors()));
    }

    public int getAction()
    {
      return _action;
    }

    public Object getSource()
    {
      return _source;
    }

    public List<GuiStoreElement> getGuiStoreElements()
    {
      // Read-only view; the list behind it still changes when removeTransferItem runs.
      return Collections.unmodifiableList(_guiStoreElements);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
      return _flavors.toArray(new DataFlavor[_flavors.size()]);
    }

    @Override
    public boolean isDataFlavorSupported(final DataFlavor flavor)
    {
      return flavor != null && _flavors.contains(flavor);
    }

    @Override
    public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException
    {
      // Returns this object for its own and the FS flavor, and the elements joined by ", " for
      // text flavors. Other flavors go to the store-element transferable, and null data or an
      // unknown flavor throws UnsupportedFlavorException.
      if (FLAVOR.equals(flavor) || FS_DATA_FLAVOR.equals(flavor))
      {
        return this;
      }
      else if (TransferUtil.isAnyTextFlavor(flavor) || DataFlavor.stringFlavor.equals(flavor))
      {
        return StringUtil.implode(_guiStoreElements, ", ");
      }
      else if (_storeElementTransferable.isDataFlavorSupported(flavor))
      {
        Object data = _storeElementTransferable.getTransferData(flavor);
        if (null != data)
        {
          return data;
        }
      }
      throw new UnsupportedFlavorException(flavor);
    }

    @Override
    public List<TransferDataItem<IDProvider>> getTransferDataAsList(final DataFlavor flavor) throws UnsupportedFlavorException, IOException
    {
      return _storeElementTransferable.getTransferDataAsList(flavor);
    }

    @Override
    public void removeTransferItem(final TransferDataItem<IDProvider> dataItem)
    {
      // Removes each element whose store element equals the item's data, then lets the
      // store-element transferable drop the item too.
      for (Iterator<GuiStoreElement> iterator = _guiStoreElements.iterator(); iterator.hasNext(); )
      {
        final GuiStoreElement next = iterator.next();
        final IDProvider storeElement = next.getStoreElement();
        if (storeElement != null && storeElement.equals(dataItem.getData()))
        {
            iterator.remove();
        }
      }
      _storeElementTransferable.removeTransferItem(dataItem);
    }

    @Override
    public FsTransferable<IDProvider> copy()
    {
      // The copy shares the same element list, so a removal in one is seen by the other.
      return new IDProviderTransferable(_broker, _guiStoreElements, _source, _action);
    }

    @Override
    public DragExporter getDragExporter()
    {
      return null;
    }

    @Override
    public boolean equals(final Object o)
    {
      if (this == o)
      {
        return true;
      }
      if (!(o instanceof IDProviderTransferable))
      {
        return false;
      }

      final IDProviderTransferable that = (IDProviderTransferable) o;

      // Equality depends only on the element list, in order; the action and the raw source are
      // ignored.
      return NullSafe.equal(_guiStoreElements, that._guiStoreElements);
    }

    @Override
    public int hashCode()
    {
      return _guiStoreElements != null ? _guiStoreElements.hashCode() : 0;
    }
  }
}
