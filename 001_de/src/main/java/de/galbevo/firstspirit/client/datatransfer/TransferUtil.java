package de.galbevo.firstspirit.client.datatransfer;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaElement;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.agency.ClipboardAgentImpl;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgentImpl;
import de.galbevo.firstspirit.client.DelegatingSecurityManager;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.clipboard.ClipboardTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.InvalidTransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.UriList;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferTypeImpl;

import java.awt.AWTPermission;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Icon;

import static java.awt.dnd.DnDConstants.ACTION_COPY;
import static java.awt.dnd.DnDConstants.ACTION_MOVE;

/**
 * Utility class for data transfer.
 */
public class TransferUtil {

  private TransferUtil() { }

  /**
   * Checks whether the {@link Transferable} data object has the {@link DataFlavor} requested.
   * Corrects a possible {@link NullPointerException} at the <code>isDataFlavorSupported(dataFlavor)</code> method of the {@link Transferable} object.
   *
   * @param transferable the data object
   * @param dataFlavor   the data flavor to ask for
   *
   * @return true if the flavor is supported
   */
  public static boolean isDataFlavorSupported(final Transferable transferable, final DataFlavor dataFlavor) {
    try {
      return transferable.isDataFlavorSupported(dataFlavor);
    } catch (final NullPointerException ignore) {
      return false;
    }
  }


  /**
   * Creates and returns a list of {@link TransferDataItem}s for all possible data flavors
   * of the given transferable.
   *
   * @param fsTransferable the FirstSpirit transferable to investigate
   *
   * @return a list of all {@link TransferDataItem} instances, that can be created from the
   * {@link FsTransferable} argument
   */
  public static List<TransferDataItem<?>> getTransferItemForAllFlavors(final FsTransferable<?> fsTransferable) {
    final DataFlavor[] dataFlavors = fsTransferable.getTransferDataFlavors();

    final List<TransferDataItem<?>> result = new ArrayList<TransferDataItem<?>>();

    // Each flavor's items are added only if not all of them are already present, so a flavor that
    // repeats the same items adds nothing; a partial overlap still adds the whole list, duplicates
    // included.
    for (final DataFlavor dataFlavor : dataFlavors) {
      // A flavor that fails to deliver its data is skipped, so the result holds only what the
      // readable flavors produced; no flavors gives an empty list.
      try {
        final List<? extends TransferDataItem<?>> transferDataAsList = fsTransferable.getTransferDataAsList(dataFlavor);

        if (!result.containsAll(transferDataAsList)) {
          result.addAll(transferDataAsList);
        }
      } catch (final UnsupportedFlavorException | IOException ignored) {
        // nothing to do
      }
    }
    return result;
  }


  /**
   * This method checks, if the clipboard list contains the fslist.
   *
   * @param cliplist the clipboard list
   * @param fslist   the FirstSpirit list
   *
   * @return true, if ok, otherwise false
   */
  public static boolean containsAll(final ClipboardTransferable<?> cliplist, final FsTransferable<?> fslist) {
    final List<TransferDataItem<?>> items = getTransferItemForAllFlavors(fslist);
    return cliplist.getAllTransferItems().containsAll(items);
  }


  /**
   * Replaces all {@link TransferDataItem} objects in the {@code items} Collection
   * that have a different projectname than the local project,
   * with {@link InvalidTransferDataItem} objects.
   *
   * @param broker the project store broker
   * @param items  the list of TransferDataItem objects
   *
   * @return list with the edited items
   */
  public static List<TransferDataItem<?>> validateAndClean(final SpecialistsBroker broker, final List<TransferDataItem<?>> items) {
    final List<String> remoteProjectNames = getRemoteProjectNames(broker);
    return validateAndClean(broker, remoteProjectNames, items);
  }

  public static List<TransferDataItem<?>> validateAndClean(final SpecialistsBroker broker, final Collection<String> remoteProjectNames, final List<TransferDataItem<?>> items) {
    final String localProjectName = broker.requireSpecialist(ProjectAgent.TYPE).getName();
    // The map is keyed by the original index, and a TreeMap iterates keys in ascending order,
    // which the re-insertion loop below relies on.
    final Map<Integer, TransferDataItem<?>> toAdd = new TreeMap<Integer, TransferDataItem<?>>(); // remove and add must not be performed in one step so that we prevent the iterator from throwing a ConcurrentModificationException:
    final Iterator<TransferDataItem<?>> iterator = items.iterator();

    // Counts positions in the list as it was before any removal, so each invalid item goes back
    // exactly where the original item stood.
    int i = 0;
    while (iterator.hasNext()) {
      final TransferDataItem<?> item = iterator.next();

      final String projectName = item.getProjectname();

      // A null project name is kept as is; an item is only replaced when it names neither the
      // local project nor any remote project of the session.
      if (projectName != null && !projectName.equals(localProjectName) && !remoteProjectNames.contains(projectName)) {
        iterator.remove();
        toAdd.put(i, new InvalidTransferDataItem(item, broker));
      }

      i++;
    }

    // add the invalid items in ascending index order:
    for (final Map.Entry<Integer, TransferDataItem<?>> entry : toAdd.entrySet()) {
      // Inserting in ascending index order keeps the indices right: when index 3 is re-inserted,
      // indices 0 to 2 are already back in place. For example, with items at 1 and 3 removed from
      // [a,b,c,d], the list [a,c] becomes [a,B',c] and then [a,B',c,D'].
      items.add(entry.getKey(), entry.getValue());
    }

    // The given list is changed in place and returned, so it must be modifiable and support
    // removal through its iterator.
    return items;
  }


  /**
   * Returns a {@link List} of the project names of all remote projects of the current session.
   *
   * @param broker the project store broker
   *
   * @return the {@link List} of remote project names
   */
  public static List<String> getRemoteProjectNames(final SpecialistsBroker broker) {
    // The result is built from the configuration values, so it holds project names rather than the
    // map keys.
    final Map<String, RemoteProjectConfiguration> remoteProjectConfigurations = broker.requireSpecialist(ProjectAgent.TYPE).getRemoteProjectConfigurations(null);
    final List<String> result = new ArrayList<String>();
    for (final Map.Entry<String, RemoteProjectConfiguration> remoteProjectConfiguration : remoteProjectConfigurations.entrySet()) {
      result.add(remoteProjectConfiguration.getValue().getProjectName());
    }
    return result;
  }


  /**
   * Returns a {@link List} of the symbolic names of all remote projects of the current session.
   *
   * @param broker the project store broker
   *
   * @return the {@link List} of remote project symbolic names
   */
  public static List<String> getRemoteProjectSymNames(final SpecialistsBroker broker) {
    final Map<String, RemoteProjectConfiguration> remoteProjectConfigurations = broker.requireSpecialist(ProjectAgent.TYPE).getRemoteProjectConfigurations(null);
    final List<String> result = new ArrayList<String>();
    for (final Map.Entry<String, RemoteProjectConfiguration> remoteProjectConfiguration : remoteProjectConfigurations.entrySet()) {
      // The map keys are used here as the symbolic names, unlike getRemoteProjectNames which reads
      // the name from each value.
      result.add(remoteProjectConfiguration.getKey());
    }
    return result;
  }


  /**
   * Returns the distinguished string data of the given transferable.
   *
   * @param charsetDataFlavor the char set data flavor, e.g. a plain text or HTML text flavor.
   * @param transferable      the transferable to read the string data from
   *
   * @return the string data
   */
  @findbugs.SuppressWarnings("REC_CATCH_EXCEPTION")
  public static String readTextElement(final DataFlavor charsetDataFlavor, final Transferable transferable) {
    // A flavor with charset "unicode" is only read when it is the standard plain-text unicode
    // flavor; any other such flavor returns null without being read.
    if (("unicode".equals(getCharsetParameter(charsetDataFlavor)) && !DataFlavor.getTextPlainUnicodeFlavor().equals(charsetDataFlavor))) {
      return null;
    }
    try {
      final Reader r = charsetDataFlavor.getReaderForText(transferable);
      final Writer w = new CharArrayWriter();
      // Copies the text in chunks of 128 chars until read() reports end of stream with -1.
      final char[] buffer = new char[128];
      for (; ; ) {
        final int len = r.read(buffer);
        if (len == -1) {
          break;
        }
        w.write(buffer, 0, len);
      }
      // The reader is not closed here.
      return w.toString();
    } catch (final UnsupportedFlavorException e) {
      Logging.logTrace("Failed reading transferable data for flavor='" + charsetDataFlavor + "' - " + e, TransferUtil.class);
    } catch (final RuntimeException e) {
      Logging.logTrace("Failed reading transferable data for flavor='" + charsetDataFlavor + "' - " + e, TransferUtil.class);
    } catch (final IOException e) {
      Logging.logDebug("Failed reading transferable data for flavor='" + charsetDataFlavor + "' - " + e, e, TransferUtil.class);
    }
    // Every failure ends here, so callers must handle null as "no text available".
    return null;
  }

  /**
   * Returns the charset parameter of the given data flavor.
   *
   * @param charsetDataFlavor the data flavor
   *
   * @return the char set parameter
   */
  public static String getCharsetParameter(final DataFlavor charsetDataFlavor) {
    return charsetDataFlavor.getParameter("charset");
  }


  /**
   * Returns whether the calling agent thread is allowed to access the system clipboard.
   *
   * @return true if system clipboard access is allowed
   */
  public static boolean canAccessSystemClipboard() {
    final SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      try {
        // The delegating security manager has its own clipboard check; any other manager is asked
        // for the standard AWT clipboard permission.
        if (sm instanceof DelegatingSecurityManager) {
          ((DelegatingSecurityManager) sm).checkSystemClipboardAccess();
        } else {
          sm.checkPermission(new AWTPermission("accessClipboard"));
        }
        return true;
      } catch (final SecurityException e) {
        Logging.logError("The calling thread is not allowed to access the system clipboard." + e, e, TransferUtil.class);
        return false;
      }
    }
    // Without a security manager there is nothing to check, so access is allowed.
    return true;
  }


  @SuppressWarnings("PMD.AvoidLiteralsInIfCondition")
  /**
   * Returns whether the given data flavor is a plain text flavor.
   * Always false on linux.
   *
   * @param dataFlavor the data flavor
   *
   * @return whether the given data flavor is a plain text flavor
   */
  public static boolean isPlainTextFlavor(final DataFlavor dataFlavor) {
    // Returns false on Linux and for the URI list flavor, even when the MIME type is text/plain.
    return "text".equalsIgnoreCase(dataFlavor.getPrimaryType()) && "plain".equalsIgnoreCase(dataFlavor.getSubType()) &&
        !OsUtil.isLinux() && !DndHelper.URI_LIST_DATA_FLAVOR.equals(dataFlavor);
  }


  /**
   * Returns whether the given data flavor is a text flavor of any type.
   *
   * @param dataFlavor the data flavor
   *
   * @return whether the given data flavor is a text flavor of any type
   */
  public static boolean isAnyTextFlavor(final DataFlavor dataFlavor) {
    // Any text subtype counts except one that contains the URI list subtype.
    return "text".equalsIgnoreCase(dataFlavor.getPrimaryType()) && !dataFlavor.getSubType().contains(DndHelper.URI_LIST_DATA_FLAVOR.getSubType());
  }


  /**
   * Returns whether the given transferable contains a (cmp) flavor, which has a valid URI list that contains at least one url.
   *
   * @param transferable the transferable to check
   *
   * @return whether the given transferable contains a (cmp) flavor, which has a valid URI list that contains at least one url
   */
  public static boolean isValidUriList(final Transferable transferable) {
    // Unlike isDataFlavorSupported above, this call does not guard against a NullPointerException
    // from the transferable.
    if (transferable.isDataFlavorSupported(DndHelper.URI_LIST_DATA_FLAVOR)) {
      try {
        final Object transferData = transferable.getTransferData(DndHelper.URI_LIST_DATA_FLAVOR);

        final String strings = String.valueOf(transferData);
        final UriList uriList = new UriList(strings);
        for (final URI uri : uriList) {
          try {
            // One URI that cannot be turned into a URL makes the whole list invalid.
            uri.toURL();
          } catch (final Exception ignored) {
            return false;
          }
        }
        // A list whose URIs all convert but which is empty still counts as invalid.
        return !uriList.asList().isEmpty();
      } catch (final UnsupportedFlavorException ignored) {
        // do nothing
      } catch (final IOException ignored) {
        // do nothing
      }
    }
    return false;
  }


  /**
   * Retrieves a transferable from the system clipboard. In order to try to avoid
   * inconsistencies due to potential background operations on the clipboard,
   * this method will check the system clipboard up to three times in a short
   * succession until a transferable wrapper is retrieved successfully.
   *
   * @param requestor the requestor of the clipboard contents
   *
   * @return the transferable, or {@code null} if it was not possible to
   * retrieve it successfully after three attempts
   */
  public static Transferable getSystemClipboardContents(final Object requestor) {
    // Runs privileged so the clipboard can be read even when the calling code lacks the permission
    // itself.
    return AccessController.doPrivileged(new PrivilegedAction<Transferable>() {
      @Override
      public Transferable run() {
        final Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Up to three attempts, with a 50 ms pause between them but not after the last one.
        for (int shot = 0, maxshots = 3; shot < maxshots; ++shot) {
          try {
            return systemClipboard.getContents(requestor);
          } catch (final ThreadDeath td) {
            // never swallow ThreadDeath
            throw td;
          } catch (final Throwable e) {
            if (shot + 1 < maxshots) {
              try {
                Thread.sleep(50);
              } catch (InterruptedException ignored) {
                // ignore interruption and continue processing
              }
            }
            continue;
          }
        }
        // Reached only when all three attempts threw.
        return null;
      }
    });
  }


  /**
   * Puts the given transferable as content on the system clipboard. In order to
   * try to avoid inconsistencies due to potential background operations on the
   * clipboard, this method will attempt to set the transferable up to three
   * times in a short succession. Failures are silently ignored.
   *
   * @param contents the contents to put on the system clipboard
   */
  public static void setSystemClipboardContents(final Transferable contents) {
    final Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    // Three attempts; the 50 ms pause comes before the second and third, so a first success waits
    // nothing.
    for (int shot = 0, maxshots = 3; shot < maxshots; ++shot) {

      // sleep a bit after failed attempts to wait for clipboard update:
      if (shot > 0) {
        try {
          Thread.sleep(50);
        } catch (InterruptedException ignored) {
          // ignore interruption and continue processing
        }
      }

      try {
        // The clipboard agent singleton is registered as clipboard owner.
        systemClipboard.setContents(contents, ClipboardAgentImpl.INSTANCE);
        return;
      } catch (final ThreadDeath td) {
        // never swallow ThreadDeath
        throw td;
      } catch (final Throwable e) {
        // If all three attempts fail, the method returns without signalling it.
        continue;
      }
    }
  }


  /**
   * Returns all classes necessary to be represented as {@link de.galbevo.firstspirit.access.transfer.TransferType} in order to fully transfer the {@link java.util.List}.
   *
   * @param elements The list of elements for which the corresponding Flavors will be determined.
   *
   * @return a Collection containing all received classes, without repetition.
   *
   * @throws IllegalArgumentException If a list element is of class {@link Media} and is of a type other than
   *                                  file (0) or picture (1).
   * @see #createDataFlavors(Iterable)
   */
  public static Iterable<Class<? extends StoreElement>> determineTransferTypes(final List<IDProvider> elements) {

    // collect all representation classes for the items to be transferred
    final Collection<Class<? extends StoreElement>> representationClasses = new LinkedHashSet<Class<? extends StoreElement>>();
    // A LinkedHashSet keeps the first-seen order and drops repeats, so mixing several files yields
    // Media and File once each.
    for (final StoreElement data : elements) {
      final Class<? extends StoreElement> clazz = data.getClass();

      // handle media specially
      if (Media.class.isAssignableFrom(clazz)) {
        representationClasses.add(Media.class);
        // Media type 0 is treated as a file and 1 as a picture; any other value throws and stops
        // the whole collection.
        switch (((Media) data).getType()) {
          case Media.FILE: // file
            representationClasses.add(File.class);
            break;
          case Media.PICTURE: // picture
            representationClasses.add(Picture.class);
            break;
          default:
            throw new IllegalArgumentException("Unknown media type=" + ((Media) data).getType());
        }
      } else {
        // When a definition type is found it replaces the concrete class, otherwise the class
        // itself is used.
        final Class<? extends StoreElement> type = StoreElements.findDefinitionType(clazz);
        if (type != null) {
          representationClasses.add(type);
        } else {
          representationClasses.add(clazz);
        }
      }

      // Every IDProvider also adds the IDProvider class, so flavors for the generic type are
      // offered too.
      if (IDProvider.class.isAssignableFrom(clazz)) {
        representationClasses.add(IDProvider.class);
      }
    }

    return representationClasses;
  }


  /**
   * Returns all classes necessary to be represented as {@link java.awt.datatransfer.DataFlavor} in order to fully transfer
   * a {@link Iterable}. The computed Flavors relate to those required for data transfer to places
   * which are not within Firstspirit.
   *
   * @param transferableDataItems The list would like to get represented by the corresponding Flavors.
   * @param <T>                   The Type of elements stored in the list, having to extend {@link StoreElement}.
   *
   * @return A List containing all necessary Flavors to represent the given list.
   *
   * @throws IllegalArgumentException If a list element is of class {@link Media} and is of a type other than
   *                                  file (0) or picture (1).
   */
  public static <T extends StoreElement> List<DataFlavor> determineExternalFlavors(final Iterable<TransferDataItem<? extends T>> transferableDataItems) {
    final List<DataFlavor> dataFlavors = new ArrayList<DataFlavor>();
    for (final TransferDataItem<? extends T> dataItem : transferableDataItems) {
      final T data = dataItem.getData();
      final Class<? extends StoreElement> clazz = data.getClass();

      // Unlike the set-based methods, this list adds the file and URI list flavors once per item,
      // so it repeats them for several items.
      dataFlavors.add(DndHelper.FILE_LIST_DATA_FLAVOR);
      dataFlavors.add(DndHelper.URI_LIST_DATA_FLAVOR);

      if (Media.class.isAssignableFrom(clazz)) {
        switch (((Media) data).getType()) {
          case Media.FILE: // file
            break;
          case Media.PICTURE: // picture
            dataFlavors.add(DndHelper.IMAGE_DATA_FLAVOR);
            dataFlavors.add(DndHelper.ENHANCED_IMAGE_DATA_FLAVOR);
            break;
          default:
            throw new IllegalArgumentException("Unknown media type=" + ((Media) data).getType());
        }
      } else if (String.class.isAssignableFrom(clazz)) {
        dataFlavors.add(DndHelper.STRING_DATA_FLAVOR);
        dataFlavors.add(TransferAgentImpl.get().getPlainTextType().getDataFlavor());
        dataFlavors.add(TransferAgentImpl.get().getAllTextsType().getDataFlavor());

        final String s = String.valueOf(data);
        // Only text beginning with a fragment or html tag also gets the HTML flavor.
        if (s.startsWith("<fragment>") || s.startsWith("<html>")) {
          dataFlavors.add(TransferAgentImpl.get().getHtmlTextType().getDataFlavor());
        }
      }
    }
    return dataFlavors;
  }


  /**
   * Returns all classes necessary to be represented as {@link de.galbevo.firstspirit.access.transfer.TransferType} in order to fully transfer
   * a {@link Iterable}.
   *
   * @param transferableDataItems The list would like to get represented by the corresponding classes.
   * @param <T>                   The Type of elements stored in the list, having to extend {@link StoreElement}.
   *
   * @return A Collection containing all necessary classes needed to represent the given list.
   *
   * @throws IllegalArgumentException If a list element is of class {@link Media} and is of a type other than
   *                                  file (0) or picture (1).
   * @see #createDataFlavors(Iterable)
   */
  public static <T extends StoreElement> Iterable<Class<? extends StoreElement>> determineTransferTypes(final Iterable<TransferDataItem<? extends T>> transferableDataItems) {
    // collect all representation classes for the items to be transferred
    final Collection<Class<? extends StoreElement>> representationClasses = new LinkedHashSet<Class<? extends StoreElement>>();
    for (final TransferDataItem<? extends T> dataItem : transferableDataItems) {
      final T data = dataItem.getData();
      final Class<? extends StoreElement> clazz = data.getClass();

      // handle media specially
      if (Media.class.isAssignableFrom(clazz)) {
        representationClasses.add(Media.class);
        switch (((Media) data).getType()) {
          case Media.FILE: // file
            representationClasses.add(File.class);
            break;
          case Media.PICTURE: // picture
            representationClasses.add(Picture.class);
            break;
          default:
            throw new IllegalArgumentException("Unknown media type=" + ((Media) data).getType());
        }
      } else {
        final Class<? extends StoreElement> type = StoreElements.findDefinitionType(clazz);
        if (type != null) {
          representationClasses.add(type);
        } else {
          representationClasses.add(clazz);
        }
      }

      if (IDProvider.class.isAssignableFrom(clazz)) {
        representationClasses.add(IDProvider.class);
      }
    }

    return representationClasses;
  }


  /**
   * Creates flavors for the classes to be represented.
   *
   * @param representationClass the set of representation classes, where the DataFlavors should get create for
   *
   * @return the created data flavors
   */
  public static Collection<DataFlavor> createDataFlavors(final Iterable<Class<? extends StoreElement>> representationClass) {
    final Collection<DataFlavor> dataFlavors = new LinkedHashSet<DataFlavor>();

    for (final Class<? extends StoreElement> clazz : representationClass) {
      // Null classes are skipped rather than failing.
      if (clazz != null) {
        final TransferAgentImpl transferAgent = TransferAgentImpl.get();
        TransferTypeImpl<?> type;
        // Media classes get a media type; all other classes map to an FS type keyed by the class
        // for both arguments.
        if (MediaElement.class.isAssignableFrom(clazz)) {
          type = transferAgent.getMediaType(clazz.asSubclass(MediaElement.class));
        } else {
          type = transferAgent.getFsType(clazz, clazz);
        }

        final DataFlavor flavor = type.getDataFlavor();
        dataFlavors.add(flavor);
      }
    }

    // The FS flavor and the primary type flavor are always added last, even for an empty input.
    dataFlavors.add(FsTransferable.FS_DATA_FLAVOR);
    dataFlavors.add(TransferAgentImpl.get().getPrimaryType().getDataFlavor());

    return dataFlavors;
  }


  /**
   * Returns the Icon for a StoreType and an Object.
   *
   * @param storeType the store type
   * @param item      the item (data object)
   * @param <T>       the class type of the data object.
   *
   * @return the Icon
   */
  public static <T> Icon getTypeIcon(final Store.Type storeType, final T item) {
    Icon typeIcon = IconLibrary.clipboard;

    // A string without a store type keeps the clipboard icon.
    if (item instanceof String && storeType == null) {
      return typeIcon;
    } else if (item instanceof StoreElement) {
      typeIcon = StoreElementIcons.getSimpleIcon(((StoreElement) item).getClass());
    } else if (storeType != null) {
      switch (storeType) {
        case PAGESTORE:
          typeIcon = IconLibrary.getIcon("Page-Store-Paragraph-Simple");
          break;
        case CONTENTSTORE:
          typeIcon = IconLibrary.getIcon("Content-Store-Paragraph-Simple");
          break;
        case MEDIASTORE:
          typeIcon = item instanceof String ? IconLibrary.getIcon("Global-Store-Paragraph-Simple") : IconLibrary.getIcon("Media-Store-Leaf");
          break;
        case SITESTORE:
          typeIcon = item instanceof String ? IconLibrary.getIcon("Global-Store-Paragraph-Simple") : IconLibrary.getIcon("Site-Store-Leaf");
          break;
        case TEMPLATESTORE:
          typeIcon = item instanceof String ? IconLibrary.getIcon("Global-Store-Paragraph-Simple") : IconLibrary.getIcon("Template-Store-Paragraph-Template-Simple");
          break;
        case GLOBALSTORE:
          typeIcon = IconLibrary.getIcon("Global-Store-Paragraph-Simple");
          break;
        default:
          typeIcon = item instanceof String ? IconLibrary.getIcon("Global-Store-Paragraph-Simple") : GUIResources.getStoreIcon(storeType, true);
      }
    }
    return typeIcon;
  }

  /**
   * Encloses a HtmlFragment with Markers for FirstSpirit. <br>
   * FirstSpirit identifies HtmlFragment by their markers.
   *
   * @param fragment the Text which should become the Fragment
   *
   * @return the encoded String with Tags
   */
  public static String encloseHtmlFragmentMark(final String fragment) {
    // Text that already starts with an html tag gets only the fragment markers; other text is also
    // wrapped in html and body tags.
    if (fragment.startsWith("<html>")) {
      return ("<!--StartFragment-->" + fragment + "<!--EndFragment-->");
    }

    return ("<html><body><!--StartFragment-->" + fragment + "<!--EndFragment--></body></html>");
  }


  /**
   * Inverts the drop action of the communicated {@link TransferEvent} if the drop happens outside of the drag origin
   * and the drag source allows moving.
   * {@link java.awt.dnd.DnDConstants#ACTION_MOVE} and {@link java.awt.dnd.DnDConstants#ACTION_COPY} are reversed.
   * The other standard actions like {@link java.awt.dnd.DnDConstants#ACTION_COPY_OR_MOVE} or {@link java.awt.dnd.DnDConstants#ACTION_LINK} are not changed.
   */
  public static void invertDefaultAction(final TransferEvent transferEvent) {
    invertDefaultAction(transferEvent, null);
  }


  public static void invertDefaultAction(final TransferEvent transferEvent, final ActionType defaultFallback) {
    final Component component = transferEvent.getComponent();
    // Nothing changes when the drop happens on the component the drag started from.
    if (component != transferEvent.getDragOrigin()) {
      final int sourceActions = transferEvent.getDragSourceAction();
      // Inversion only happens when the source allows move alone or exactly copy plus move.
      if (sourceActions == (ACTION_COPY | ACTION_MOVE) || sourceActions == ACTION_MOVE) { // move is allowed by the drag source

        int transferEventAction = transferEvent.getAction();
        if (transferEventAction == ACTION_COPY) {
          // ACTION_COPY is 1 and ACTION_MOVE is 2, so adding one turns copy into move and
          // subtracting one turns move into copy.
          transferEventAction++;
        } else if (transferEventAction == ACTION_MOVE) {
          transferEventAction--;
        }// else return action unchanged

        TransferContext.getInstance().setAction(transferEventAction);
      } else { // move is not allowed, so the action cannot be inverted

        // With no fallback given the current action stays as it is.
        if (defaultFallback != null) {
          TransferContext.getInstance().setAction(defaultFallback.intValue());

        }
      }
    }
  }


  /**
   * Tests whether the HTML flavor contains Microsoft Office XML tags.
   *
   * @param transferable the transferable to test
   *
   * @return whether the HTML flavor contains Microsoft Office XML tags
   */
  public static boolean containsMsOfficeHtml(final Transferable transferable) {
    final String transferData = TransferUtil.readTextElement(TransferAgentImpl.get().getHtmlTextType().getDataFlavor(), transferable);
    return containsMsOfficeHtml(transferData);
  }


  /**
   * Tests whether the given String contains Microsoft Office XML tags (e.g. when copying stuff from an MS Word Document)
   *
   * @param html text to test
   *
   * @return whether the input text contains Microsoft Office XML tags
   */
  public static boolean containsMsOfficeHtml(final String html) {
    // A null input, as returned by readTextElement on failure, counts as not Office HTML.
    return html != null && html.contains("xmlns:o=\"urn:schemas-microsoft-com:office:office");
  }


  /**
   * Tests if the given String contains the &lt;HTML tags
   *
   * @param text text to test
   *
   * @return true if the tag is contained somewhere in the input string, otherwise false
   * @see StringUtil#containsIgnoreCase(String, String)
   */
  public static boolean containsHtmlTag(final String text) {
    // The search ignores case, so "<html" matches as well.
    return StringUtil.containsIgnoreCase(text, "<HTML");
  }
}
