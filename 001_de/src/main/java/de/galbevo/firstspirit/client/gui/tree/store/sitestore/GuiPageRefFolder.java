/*
 * Represents a site-store folder as a tree node and mirrors page-store content into it.
 * Drag-and-drop checks first decide which elements and actions are accepted. Accepted page-store
 * pages and folders then go through transferPageStoreStructure, which rebuilds them as page-ref
 * folders and page refs, with display names taken from getLanguageInfo. executeMove handles drops,
 * link drops go through addLinks into the same path, and appendChild handles direct appends;
 * site-store elements fall back to the superclass move. createChild lets the user pick one page
 * and name a new page ref for it.
 */
package de.galbevo.firstspirit.client.gui.tree.store.sitestore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.pagestore.PageStoreRoot;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.AccessTreeInputDialog;
import de.galbevo.firstspirit.client.dialog.NamingNodeComponent;
import de.galbevo.firstspirit.client.dialog.NamingNodeDialog;
import de.galbevo.firstspirit.client.gui.tree.AccessChildTreeModel;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractGuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractRevertable;
import de.galbevo.firstspirit.client.gui.tree.store.pagestore.GuiPage;
import de.galbevo.firstspirit.client.gui.tree.store.pagestore.GuiPageFolder;
import de.galbevo.firstspirit.client.wizard.drop.flavors.DocumentGroupTransferable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.PageFolderTransferable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.PageRefFolderTransferable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.PageRefTransferable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.PageTransferable;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.service.ppool.gui.PackageHelper;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.awt.dnd.DnDConstants;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

/**
 * Die GUI-Repraesentation des StoreElements PageRefFolder.
 * 
 */
public class GuiPageRefFolder extends AbstractRevertable {
  /**
   * Passed as the context argument to Logging.logError in appendChild, so errors are logged under
   * this class.
   */
  private static final Class<GuiPageRefFolder> LOGGER = GuiPageRefFolder.class;

  /** Alle Transferable-Klassen, die ein GuiPageRefFolder droppen darf beim Kopieren. */
  private static final Class<?>[] COPY_ALLOWED_TRANSFERABLE_CLASSES = {
      PageRefTransferable.class,
      PageRefFolderTransferable.class,
      DocumentGroupTransferable.class
  };

  /** Alle Transferable-Klassen, die ein GuiPageRefFolder droppen darf. */
  private static final Class<?>[] ALLOWED_TRANSFERABLE_CLASSES = {
      PageRefTransferable.class,
      PageRefFolderTransferable.class,
      PageTransferable.class,
      PageFolderTransferable.class,
      DocumentGroupTransferable.class
  };

  /**
   * Erzeugt eine neue GUI-Representation des PageRefFolders.
   *
   * @param storeElement Das entsprechende StoreElement
   * @param icon Das GrundIcon fuer diesen GuiStoreElement
   * @param helpKey Der HelpContext fuer dieses Element
   */
  public GuiPageRefFolder(StoreElement storeElement, Icon icon, String helpKey) {
    super(storeElement, icon, helpKey);
  }

  @Override
  public Icon getIcon() {
    // Uses the icon derived from the underlying store element rather than a fixed icon; the root
    // subclass overrides this.
    return getStoreElementIcon();
  }

  @Override
  public boolean isLockSupported() {
    return true;
  }

  @Override
  public boolean isDropAllowed(final GuiStoreElement guiElement, final int dropType) {
    // The checks run in a fixed order: the general check for this element comes first, and a link
    // drop then depends only on isLinkDropAllowed.
    if (!isDropAllowedOnThisElement(guiElement, dropType)) {
      return false;
    }
    if (dropType == DnDConstants.ACTION_LINK) {
      return isLinkDropAllowed(guiElement);
    }
    // The package-pool restriction applies only when the dragged element's package pool is not
    // changeable. In that case page-store elements may only be moved and site-store folders or
    // leaves may only be copied; any other origin is refused. Example: such a page dragged with
    // ACTION_COPY returns false.
    if (guiElement instanceof AbstractGuiStoreElement &&
        !((AbstractGuiStoreElement) guiElement).isPackagePoolChangeable(false)) {
      final boolean isCopy = dropType == DnDConstants.ACTION_COPY;
      final boolean isMove = dropType == DnDConstants.ACTION_MOVE;
      final IDProvider storeElement = guiElement.getStoreElement();
      final IDProvider.UidType uidType = storeElement.getUidType();
      if (uidType == IDProvider.UidType.PAGESTORE) {
        // aus Pagestore nur move
        if (!isMove) {
          return false;
        }
      } else if (uidType == IDProvider.UidType.SITESTORE_FOLDER || uidType == IDProvider.UidType.SITESTORE_LEAF) {
        // im Sitestore nur copy
        if (!isCopy) {
          return false;
        }
      } else {
        return false;
      }
    }
    // Both the parent-path check and the per-class check must pass; for a copy, the per-class
    // check presumably uses isCopyDropAllowed below.
    return isDropAllowedCheckParentPath(guiElement) && isDropAllowedForClass(guiElement, dropType);
  }

  @Override
  protected boolean isLinkDropAllowed(final GuiStoreElement guiElement) {
    // Only pages can be link-dropped; addLinks then turns them into page refs through executeMove.
    return guiElement instanceof GuiPage;
  }

  @Override
  protected boolean isCopyDropAllowed(final GuiStoreElement guiElement) {
    // Matching uses exact class equality against three entries, so Page and PageFolder
    // transferables are never accepted for a copy even though ALLOWED_TRANSFERABLE_CLASSES lists
    // them.
    final Class<?> transferableClass = guiElement.getTransferableRepresentationClass();
    for (final Class<?> copyAllowedTransferableClass : COPY_ALLOWED_TRANSFERABLE_CLASSES) {
      if (copyAllowedTransferableClass.equals(transferableClass)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Erweiterte Properties fuer Erzeugung und Management des GuiStoreElements.
   * @param key der Propertyname
   * @return Der Propertywert
   */
  @Override
  public Object getProperty(String key) {
    // Leaf and node action keys resolve to resource strings, with text and tooltip sharing the
    // same string; icons and unknown keys fall through to the superclass.
    if("ACTION_NEW_LEAF_TEXT".equals(key)) {
      return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_AddPageRefMsg");
    } else if("ACTION_NEW_LEAF_TOOLTIP".equals(key)) {
      return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_AddPageRefMsg");
    } else if("ACTION_NEW_LEAF_ICON".equals(key)) {
      return IconLibrary.SITESTORE_PAGEREF;
    } else if("ACTION_NEW_NODE_TEXT".equals(key)) {
      return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_AddSiteNodeMsg");
    } else if("ACTION_NEW_NODE_TOOLTIP".equals(key)) {
      return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_AddSiteNodeMsg");
    }
    return super.getProperty(key);
  }

  /**
   * Liefert das SiteStoreFolder-Objekt.
   * @return das SiteStoreFolder-Objekt
   */
  public SiteStoreFolder getPageRefFolder() {
    // Assumes the store element is a SiteStoreFolder; any other element would fail this cast.
    return (SiteStoreFolder) getStoreElement();
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public Class<?>[] getAllowedTransferableClasses() {
    // Returns the shared static array itself, so every instance sees any change a caller makes to
    // it.
    return ALLOWED_TRANSFERABLE_CLASSES;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<?> getTransferableRepresentationClass() {
    return PageRefFolderTransferable.class;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StoreElement createChild() throws LockException, ElementDeletedException {
    // Captured before any dialog opens, because it is needed later for the locked-package check
    // and for creating the page ref.
    final SiteStoreFolder folder = (SiteStoreFolder) getStoreElement();
    // PageStore im Baum nur mit Pages und PageFoldern anzeigen
    final AccessChildTreeModel store = new AccessChildTreeModel(this.getHost(), this.getHost().getPageStoreRoot()) {
      @Override
      public boolean isLeaf(final Object node) {
        StoreElement element = ((GuiStoreElement) node).getStoreElement();
        return super.isLeaf(node) || (element instanceof Page);
      }
    };
    // Shows only pages and page folders, and only those without permissions or whose permission
    // allows seeing them.
    store.setFilter(new StoreElementFilter() {
      @Override
      public boolean accept(final StoreElement storeElement) {
        return (!storeElement.hasPermissions() || storeElement.getPermission().canSee()) &&
          (storeElement instanceof Page || storeElement instanceof PageFolder);
      }
    });
    // A single-selection dialog in which only Page elements can be chosen; folders serve only for
    // navigation.
    final AccessTreeInputDialog tid = AccessTreeInputDialog.getBuilder().host(getHost())
      .treeModel(store)
      .label(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_PageMsg"))
      .title(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_PageStoreMsg"))
      .selectionFilter(StoreElementFilter.create(Page.class))
      .multiSelect(false)
      .build();

    // Any result that is not a GuiPage skips creation, and the method returns null.
    final Object o = tid.getResult();

    if(o != null && o instanceof GuiPage) {
      final Page page = (Page) ((GuiPage) o).getStoreElement();
      String newName = page.getName();
    
      // Turns the page name into a UID suggestion: backslash, slash and pipe become '-', and the
      // other listed characters become '_'. Example: if the replace chain receives "Press/News
      // 2.0", it yields "Press-News_2_0".
      newName = StringUtil.removeSpecialChars(newName);
      newName =
        newName.replace('@', '_').replace('#', '_').replace('*', '_').replace('>', '_').replace('<', '_').replace(':',
        '_').replace(',', '_').replace('.', '_').replace('\\', '-').replace('&', '_').replace('?', '_')
        .replace('/', '-').replace(' ', '_').replace('"', '_').replace('|', '-').replace('(', '_').replace(')', '_');
      NamingNodeDialog dialog =
        new NamingNodeDialog(
          getHost(),
          getHost().getResourceBundle().getString(
            "fs.client.gui.tree.store.sitestore.GuiPageRefFolder_CreatePageRef")
        );

      // Prefills the naming dialog with the sanitized UID and with each display name the page has.
      dialog.setUniqueIdentifier(newName);
      for(Map.Entry<Language, String> displayName : getLanguageInfo(page).entrySet()) {
        dialog.setDisplayName(displayName.getKey(), displayName.getValue());
      }

      // Only a confirmed dialog creates anything, and the UID typed by the user replaces the
      // sanitized suggestion.
      if(dialog.getResult()) {
        NamingNodeComponent.NamingResultProperties resultProps =
          dialog.getResultProperties();
        newName = resultProps.getUidSuggestion();
        // The locked-package check runs after the user has named the element, so the error dialog
        // appears at that point and nothing is created.
        if (PackageHelper.elementIsPartOfLockedPackage(folder, getBroker())) {
          PackageHelper.displayCouldNotBeCreatedErrorDialog(getBroker());
          return null;
        }
        // The page ref takes the user's UID and display names and points at the chosen page.
        return folder.createPageRef(newName, page,
          resultProps.getLanguage2displayNameMapping(), true);

      }
    }
    // Reached when no page was chosen or the naming dialog was declined.
    return null;
  }

  /**
   * Erzeugt einen neuen Seitenbaum-Ordner.
   * 
   * @param uidSuggestion UID
   * @param lang2displayName Displaynamen
   * @return Erzeugter Seitenbaum-Ordner in der GUI
   * @throws LockException ...
   * @throws ElementDeletedException ...
   */
  @Override
  public GuiStoreElement createFolder(final String uidSuggestion, final Map<Language, String> lang2displayName)
    throws LockException, ElementDeletedException {
    // Creates the page-ref folder in the store and returns the GUI node for it.
    return getGuiStoreElement(((SiteStoreFolder) getStoreElement()).createPageRefFolder(uidSuggestion, lang2displayName,
      true));
  }

  @Override
  public boolean hasFolderChildUid() {
    return true;
  }

  @Override
  public boolean appendChild(final StoreElement element) {
    // A single page becomes one page ref named after the page, with no display names. Lock or
    // deletion failures are logged and reported as false.
    if (element instanceof Page) {
      try {
        final SiteStoreFolder siteStoreFolder = (SiteStoreFolder) getStoreElement();
        siteStoreFolder.createPageRef(element.getName(), (Page) element);
        return true;
      } catch (LockException e) {
        Logging.logError("GuiPageRefFolder.appendChild() - " + e, e, LOGGER);
      } catch (ElementDeletedException e) {
        Logging.logError("GuiPageRefFolder.appendChild() - " + e, e, LOGGER);
      }
      return false;
    } else if (element instanceof PageFolder) {
      try {
        // The page-store root itself is not mirrored; each of its children is transferred directly
        // into this folder. With a null set, pages reached twice are not skipped.
        if (element instanceof PageStoreRoot) {
          final SiteStoreFolder siteStoreFolder = (SiteStoreFolder) getStoreElement();
          for (IDProvider child : element.getChildren(IDProvider.class)) {
            transferPageStoreStructure(null, siteStoreFolder, child);
          }
        } else {
          transferPageStoreStructure(null, (SiteStoreFolder) getStoreElement(), (IDProvider) element);
        }
        // After a successful transfer the tree selects this folder.
        getHost().gotoTreeNode(getStoreElement());
        return true;
      } catch (IOException e) {
        Logging.logError("appendChild - " + e, e, LOGGER);
      } catch (LockException e) {
        Logging.logError("GuiPageRefFolder.appendChild() - " + e, e, LOGGER);
      } catch (ElementDeletedException e) {
        Logging.logError("GuiPageRefFolder.appendChild() - " + e, e, LOGGER);
      }
      return false;
    } else {
      return super.appendChild(element);
    }
  }

  @Override
  protected void addLinks(final GuiStoreElement[] elements)
    throws IOException, LockException, ElementDeletedException {
    // Link drops reuse the move logic, so dropped pages become page refs here rather than leaving
    // the page store.
    executeMove(elements);
  }

  @Override
  protected void executeMove(final GuiStoreElement[] elements) {
    final IDProvider storeElement = getStoreElement();
    // Nothing moves into an element that belongs to a locked package; only the error dialog is
    // shown.
    if (PackageHelper.elementIsPartOfLockedPackage(storeElement, getBroker())) {
      PackageHelper.displayCouldNotBeMovedErrorDialog(getBroker());
      return;
    }
    // Confirmation is asked only if at least one element is not a page or page folder, that is,
    // only for real site-store moves.
    boolean doConfirmMove = false;
    for (GuiStoreElement element: elements) {
      if (!(element instanceof GuiPage) && !(element instanceof GuiPageFolder)) {
        doConfirmMove = true;
      }
    }
    // Page folders are sorted first, while Arrays.sort keeps the rest in drag order. Folders
    // therefore record their pages in transferredPages before individually dragged pages are
    // handled. Example: a drag of folder F together with its page P creates P's ref inside F's
    // copy, and the later P is skipped.
    Arrays.sort(elements, new MoveComparator());
    if (!doConfirmMove || confirmMove()) {
      try {
        // The set is created only when the first page-store element appears and is shared across
        // the whole drop.
        Set<Page> transferredPages = null;
        for (GuiStoreElement element : elements) {
          if ((element instanceof GuiPage) || (element instanceof GuiPageFolder)) {
            if (transferredPages == null) {
              transferredPages = new HashSet<Page>();
            }
            transferPageStoreStructure(
              transferredPages, (SiteStoreFolder) getStoreElement(), element.getStoreElement());
          } else {
            // Site-store elements are moved one at a time through the superclass.
            super.executeMove(new GuiStoreElement[]{element}, false);
          }
        }
        // Navigation happens only if every element was processed without an exception.
        getHost().gotoTreeNode(storeElement);
      } catch (IOException e) {
        getHost().handleException(e);
      } catch (LockException e) {
        getHost().handleException(e);
      } catch (ElementDeletedException e) {
        getHost().handleException(e);
      }
    }
  }

  /**
   * Transferiert das PageStore Element rekursiv in den SiteStore
   * @param transferredPages Liste der verschobenen Page-Elemente
   * @param target das Zielelement
   * @param source das Element in dem Pagestore
   * @throws IOException
   * @throws LockException
   * @throws ElementDeletedException
   */
  private void transferPageStoreStructure(Set<Page> transferredPages, SiteStoreFolder target, IDProvider source)
    throws IOException, LockException, ElementDeletedException {
    // An element the user cannot see is skipped together with its whole subtree.
    if (!source.getPermission().canSee()) {
      return;
    }
    if (source instanceof PageFolder) {
      // A page folder becomes a page-ref folder with the same UID and display names. Its children
      // are sorted by their natural order before recursion, so the new folder's contents come out
      // in a deterministic order.
      PageRefFolder newFolder = target.createPageRefFolder(source.getUid(), getLanguageInfo(source), true);
      Listable<IDProvider> children = source.getChildren(IDProvider.class);
      List<IDProvider> list = children.toList();
      Collections.sort(list);
      for (IDProvider idProvider : list) {
        transferPageStoreStructure(transferredPages, newFolder, idProvider);
      }
    } else if (source instanceof Page) {
      Page page = (Page) source;
      // Duplicate pages are skipped only when a set is passed; appendChild passes null.
      if (transferredPages != null) {
        if (transferredPages.contains(page)) {
          return;
        }
        transferredPages.add(page);
      }
      // The page ref is named after the page's name, not its UID.
      target.createPageRef(source.getName(), page, getLanguageInfo(source), true);
    }
  }

  /**
   * Collects display names for each editorial language of the project, and only for
   * DefaultStoreElement sources. Languages without language info or without a display name are
   * left out. Example: with editorial languages DE and EN and only DE named, the map holds one
   * entry.
   */
  private static Map<Language, String> getLanguageInfo(StoreElement source) {
    Map<Language, String> displayNames = new HashMap<Language, String>();

    if(source instanceof DefaultStoreElement) {
      final List<Language> languages = source.getProject().getEditorialLanguages();
      for(Language lang : languages) {
        final LanguageInfo langInfo = ((DefaultStoreElement)source).getLanguageInfo(lang, false);
        final String displayName = (langInfo != null) ? langInfo.getDisplayName() : null;
        if (displayName != null) {
          displayNames.put(lang, displayName);
        }
      }
    }
    return displayNames;
  }

  /**
   * Gibt analog zum PageRef Dokumenttypen auch Variablenvorlagen fuer Dokumente zurück.
   * @return Prototypen
   */
  @Override
  protected Map<Type, String> getTypes() {
    Map<Type, String> map = super.getTypes();
    // Adds the DATA_XML type, with its resource label, to the types offered by the superclass.
    map.put(Types.DATA_XML, getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_VariableMsg"));
    return map;
  }
  
  /**
   * Comparator zum Sortieren der Move-Elemente.
   */
  private static class MoveComparator implements Comparator<GuiStoreElement>, Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * Erzeugt einen neuen Move-Comparator.
     */
    public MoveComparator() {
      super();
    }

    /**
     * {@inheritDoc}
     * @param element1 das erste Element
     * @param element2 das zweite Element
     */
    @Override
    public int compare(GuiStoreElement element1, GuiStoreElement element2) {
      // Page folders order before all other elements; every other pair compares equal, so a stable
      // sort keeps their original order.
      if (element1 instanceof GuiPageFolder && !(element2 instanceof GuiPageFolder)) {
        return -1;
      } 
      if (!(element1 instanceof GuiPageFolder) && element2 instanceof GuiPageFolder) {
        return 1;
      } 
      return 0;
    }
  }
}
