/*
 * Represents a page section as a leaf node in the client tree, whose parent node is a body and
 * whose grandparent is a page node. Most structural operations go through the parent body:
 * reordering turns a MoveCallback's result into a target index for the body's executeMove, while
 * moves, copies, links and new children dropped on this node are placed directly after this
 * section. Renaming locks the owning page if it was not already locked, rejects the names of the
 * page's other sections, and releases only a lock it took itself. A nested dialog edits the
 * section's lifespan and writes it back only while this node is locked.
 */
package de.galbevo.firstspirit.client.gui.tree.store.pagestore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.NamingNodeComponent;
import de.galbevo.firstspirit.client.dialog.NamingNodeDialog;
import de.galbevo.firstspirit.client.gui.FocusCoordinator;
import de.galbevo.firstspirit.client.gui.tree.GuiPreviewable;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractGuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.GuiGCASection;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.client.wizard.drop.flavors.PageSectionTransferable;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.JCalendar;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.pagestore.BodyImpl;
import de.galbevo.storage.Type;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.TransferHandler;

/**
 * Implementation of the tree node class for FirstSpirit Store Sections.
 */
public class GuiSection extends GuiPreviewableElementWithTemplate implements GuiPreviewable {
  /**
   * A helper interface to make a specific move.
   *
   * @see #firstSibling(int)
   * @see #previousSibling(int)
   */
  private static interface MoveCallback {
    /**
     * Receives the body's child count and this section's current child index; the returned value
     * goes unchanged to GuiBody.executeMove as the target index, so it is not clamped here
     * (moveOneDown returns currentIndex + 2 and moveToBottom returns childCount + 1).
     */
    int determineNextSiblingIndex(int childCount, int currentIndex);
  }

  /**
   * Passed as the logging category to Logging.logError by rename and executeCopy.
   */
  static final Class<?> LOGGER = GuiSection.class;

  /**
   * Medium date and time format used by the lifespan dialog to show the from and until timestamps.
   */
  static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);


  public GuiSection(final StoreElement storeElement, final Icon icon, final String helpKey) {
    // The store element must be a Section; any other type fails with a ClassCastException here.
    super((Section<?>) storeElement, icon, helpKey);
  }

  @Override
  public AbstractGuiStoreElement getChiefElement() {
    // The page node two levels up, or null while this node is not attached under a body.
    final GuiPage page = getPage();
    return (page != null) ? page : null;
  }

  Section<?> getSection() {
    return (Section<?>) getStoreElement();
  }

  @Override
  protected MasterTemplate getTemplate() {
    final Section<?> section = getSection();
    return (section != null) ? section.getTemplate() : null;
  }

  private GuiPage getPage() {
    final GuiBody parent = getParent();
    // Assumes the body node's own parent is a GuiPage; yields null only when this section has no
    // body parent.
    return (parent != null) ? (GuiPage) parent.getParent() : null;
  }

  @Override
  public GuiBody getParent() {
    return (GuiBody) super.getParent();
  }

  @Override
  public void rename() {
    if (canRename() && isPackagePoolChangeable(true)) {
      final Page page = (Page) getPage().getStoreElement();
      final Section<?> section = (Section<?>) getStoreElement();
      // Remembered so that only a lock taken here is saved and released; a lock already held is
      // left to its owner.
      final boolean wasLocked = page.isLocked();
      try {
        if (!wasLocked) {
          page.setLock(true, true);
        }

        // Collects the names of every other section of the page, so the new identifier must differ
        // from them while keeping the current name stays allowed.
        final Set<String> forbiddenNames = new HashSet<String>();
        for (final Section<?> existingSection : page.getChildren(Section.class, true)) {
          if (!existingSection.equals(section)) {
            forbiddenNames.add(existingSection.getName());
          }
        }

        final NamingNodeDialog renameDialog =
                new NamingNodeDialog(getHost(),
                        getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_ChooseNodeNameMsg"));
        renameDialog.setUniqueIdentifier(section.getName(), forbiddenNames);

        // Prefills the dialog with the existing display name of each editorial language; languages
        // without language info are left empty.
        for (final Language language : getProject().getEditorialLanguages()) {
          final LanguageInfo languageInfo = ((DefaultStoreElement) section).getLanguageInfo(language, false);
          if (languageInfo != null) {
            renameDialog.setDisplayName(language, languageInfo.getDisplayName());
          }
        }

        // Labels and name change only when the dialog reports a positive result; a cancelled
        // dialog leaves the section untouched.
        if (renameDialog.getResult()) {
          final NamingNodeComponent.NamingResultProperties result = renameDialog.getResultProperties();
          for (final Language language : result.getLanguages()) {
            final String displayName = result.getDisplayName(language);
            setLabel(language, displayName);
          }
          section.setName(result.getUidSuggestion());

          // When this method locked the page it saves right away; when the page was already locked
          // it only marks this node modified so the existing lock holder saves later.
          if (!wasLocked) {
            page.save("section rename", true);
          } else {
            this.beModified();
          }
        }

      }
      catch (LockException e) {
        // The message names this node with its ID and the login of the user holding the lock.
        final String msg = getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NodeLockedByMsg",
                new String[] { getLanguageSpecificLabel() + " (ID=" + getId() + ')',
                        e.getUserLoginName() });
        CMSDialog.showInfoDialog(getHost().getMasterFrame(),
                getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NodeLockErrorMsg") + '\n' + msg);
      }
      catch (ElementDeletedException e) {
        CMSDialog.showErrorDialog(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_NodeWasDeleted"));
      }
      finally {
        // Checking isLocked avoids an unlock when the lock was never obtained; a failure is only
        // logged so structureChanged still runs.
        if (!wasLocked && page.isLocked()) {
          try {
            page.setLock(false, true);
          }
          catch (Exception e) {
            Logging.logError("unlock - " + e, e, LOGGER);
          }
        }
        // Runs after every attempt, including a cancelled dialog or a lock error.
        structureChanged();
      }
    }
  }

  @Override
  public String getLanguageSpecificLabel() {
    // When the host is set to show UIDs, the section name replaces the language-specific display
    // label; with no section it falls back to the label.
    if (getHost().showUidAsTreeLabel()) {
      final Section<?> section = getSection();
      if (null != section) {
        return section.getName();
      }
    }
    return super.getLanguageSpecificLabel();
  }

  @Override
  public boolean canCreateLeaf() {
    // A new section is created as a sibling, so whether that is possible is decided by the parent
    // body.
    final GuiBody body = getParent();
    return body != null && body.canCreateLeaf();
  }

  @Override
  public boolean canCreateFolder() {
    return false;
  }

  @Override
  public boolean canDelete() {
    // Deleting needs the same permission as changing this node.
    return canChange();
  }


  @Override
  public Object getProperty(final String key) {
    // Sections keep no properties of their own; every lookup goes to the parent body, and a
    // detached node returns null.
    final GuiStoreElement parent = getParent();
    return parent != null ? parent.getProperty(key) : null;
  }

  /**
   * Sets this section to the first position in current body.
   */
  public void moveToTop() {
    this.move(new MoveCallback() {
      @Override
      public int determineNextSiblingIndex(final int childCount, final int currentIndex) {
        // Example: with siblings [A, B, this] that are all IDProviders, currentIndex 2 yields 0;
        // if no earlier sibling is an IDProvider the index stays 2.
        return firstSibling(currentIndex);
      }
    });
  }

  /**
   * Sets this section one position above.
   */
  public void moveOneUp() {
    this.move(new MoveCallback() {
      @Override
      public int determineNextSiblingIndex(final int childCount, final int currentIndex) {
        // Example: at index 3 with an IDProvider at index 2 the result is 2; at index 0 the loop
        // does not run and 0 is returned.
        return previousSibling(currentIndex);
      }
    });
  }

  /**
   * Sets this section one position below.
   */
  public void moveOneDown() {
    this.move(new MoveCallback() {
      @Override
      public int determineNextSiblingIndex(final int childCount, final int currentIndex) {
        // Example: a section at index 1 yields 3; the result is not checked against the child
        // count here.
        return currentIndex + 2;
      }
    });
  }

  /**
   * Sets this section to the last position in current body.
   */
  public void moveToBottom() {
    this.move(new MoveCallback() {
      @Override
      public int determineNextSiblingIndex(final int childCount, final int currentIndex) {
        // Example: with 5 children the target is 6, beyond the last child index.
        return childCount + 1;
      }
    });
  }

  /**
   * Get the first sibling before index which is an IDProvider.
   *
   * @param index the starting index
   * @return the index of the sibling, or index if there is none
   */
  int firstSibling(final int index) {
    // Only indices below both index and the sibling count are scanned, from the front, so the
    // first IDProvider wins and non-IDProvider children are skipped.
    final List<StoreElement> siblings = getSiblings();
    for (int i = 0; i < index && i < siblings.size(); i++) {
      if (siblings.get(i) instanceof IDProvider) {
        return i;
      }
    }
    return index;
  }

  /**
   * Get the nearest sibling below index which is an IDProvider.
   *
   * @param index the starting index
   * @return the index of the sibling, or index if there is none
   */
  int previousSibling(final int index) {
    final List<StoreElement> siblings = getSiblings();
    // Scans backwards from index - 1 and returns the closest IDProvider, so non-IDProvider
    // children between the two are skipped.
    for (int i = index - 1; i >= 0; i--) {
      if (siblings.get(i) instanceof IDProvider) {
        return i;
      }
    }
    return index;
  }

  /**
   * Returns all children of the parent body.
   *
   * @return the list of siblings
   */
  protected List<StoreElement> getSiblings() {
    // A detached node or a missing body gives an empty list, so both sibling scans then return
    // their index unchanged.
    final GuiBody guiBody = getParent();
    if (guiBody != null) {
      final BodyImpl body = guiBody.getBody();
      if (body != null) {
        return body.getChildren().toList();
      }
    }
    return Collections.emptyList();
  }

  /**
   * Move storeElement to position given by moveCallback.
   */
  private void move(final MoveCallback moveCallback) {
    // Nothing happens unless the node can be changed, is attached to a body, and the section is
    // found among the body's children (an index of -1 ends the move).
    if (this.canChange()) {
      final GuiBody guiBody = getParent();
      final IDProvider section = getStoreElement();
      if (guiBody != null && section != null) {
        final Body body = (Body) guiBody.getStoreElement();
        if (body != null) {
          final int currentIndex = body.getChildIndex(section);
          if (currentIndex >= 0) {
            // The callback computes the target from the live child count and index, and the body
            // performs the move with this node as the only element.
            final int nextSiblingIndex = moveCallback.determineNextSiblingIndex(body.getChildCount(), currentIndex);
            guiBody.executeMove(new GuiStoreElement[] { GuiSection.this }, nextSiblingIndex, false);
          }
        }
      }
    }
  }

  @Override
  public boolean delete() {
    // The parent is read before deleting so the body can still be told via afterSectionDeleted
    // once the deletion succeeded.
    final GuiBody guiBody = getParent();
    final boolean deleted = super.delete();
    if (deleted && guiBody != null) {
      guiBody.afterSectionDeleted();
    }
    return deleted;
  }

  /**
   * Show the dialog that allows to add a validity period to this section.
   */
  public void editValidityPeriod() {
    // Constructing the chooser builds and shows the dialog; no reference to it is kept.
    new ValidityPeriodChooser();
  }

  /**
   * create a new section after this one
   */
  @Override public StoreElement createChild() throws LockException, ElementDeletedException {
    // The new section is inserted before the child that follows this one. Example: with 4 children
    // and this at index 2, child 3 is the anchor; at index 3 the index 4 is not below 4, so the
    // anchor stays null.
    final IDProvider storeElement = getStoreElement();
    if (storeElement != null) {
      final StoreElement parent = storeElement.getParent();
      final GuiBody parentGui = getParent();
      if (parent != null && parentGui != null) {
        final int index = parent.getChildIndex(storeElement) + 1;
        StoreElement before = null;
        if (index < parent.getChildCount()) {
          before = parent.getChildren().toList().get(index);
        }
        return parentGui.createChild((Section<?>) before);
      }
    }
    // Returned when this node or its body is not attached.
    return null;
  }

  @Override
  public Class<?> getTransferableRepresentationClass() {
    return PageSectionTransferable.class;
  }

  @Override
  public Class<?>[] getAllowedTransferableClasses() {
    // Sections accept the same transferable types as their body.
    return GuiBody.ALLOWED_TRANSFERABLE_CLASSES;
  }

  /**
   * move child to the position after this
   */
  @Override public boolean appendChild(final StoreElement element) {
    // Moves a Section to directly after this one by removing it and reinserting it before this
    // section's current next sibling; it returns false for non-sections, a detached node, or an
    // element that already follows this one.
    if (element instanceof Section) {
      final IDProvider storeElement = getStoreElement();
      if (storeElement != null) {
        // Read before removeChild, so the anchor is the sibling that followed this section before
        // the element was taken out.
        final StoreElement nextSibling = storeElement.getNextSibling();
        if (!element.equals(nextSibling)) {
          final GuiBody parentGui = getParent();
          if (parentGui != null) {
            final IDProvider parentStoreElement = parentGui.getStoreElement();
            if (parentStoreElement != null) {
              parentStoreElement.removeChild(element);
              parentStoreElement.appendChildBefore(element, nextSibling);
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  @Override public boolean isVisible() {
    // Section nodes are always visible in the tree.
    return true;
  }

  /**
   * The move must also be allowed by the parent body.
   */
  @Override protected boolean isMoveAllowed(GuiStoreElement[] elements) {
    // Both the inherited rule and the parent body must allow the move; a detached node relies on
    // the inherited rule alone.
    boolean allowed = super.isMoveAllowed(elements);
    if (!allowed) {
      return false;
    }

    GuiBody body = getParent();
    if (body != null) {
      return body.isMoveAllowed(elements);
    }

    return true;
  }

  /**
   * Places move elements after section.
   */
  @Override protected void executeMove(GuiStoreElement[] elements) {
    // Dropped elements land right after this section. Example: with this section at child index 2
    // the body receives target index 3.
    GuiBody parent = getParent();
    if (parent != null) {
      // index of this section
      int sectionIndex = getParent().getBody().getChildIndex(getSection());
      parent.executeMove(elements, sectionIndex + 1);
    }
  }

  /**
   * Places the given elements after this GuiElement (ContentSection to body)
   *
   * @param elements the GuiElements to copy after the position of this
   */
  @Override
  public void executeCopy(GuiStoreElement[] elements) {
    // Only GuiSection elements are copied; every other element is logged as an error and skipped,
    // and the copy still runs with the rest, even if none remain.
    final AbstractGuiStoreElement parent = getParent();
    final List<GuiStoreElement> toCopy = new ArrayList<GuiStoreElement>();

    for (GuiStoreElement element : elements) {
      if (element instanceof GuiSection) {
        toCopy.add(element);
      }
      else {
        Logging.logError("invalid guiStoreElement '" + ((AbstractGuiStoreElement)element).getGuiStoreElementLogString() + " class("
                + element.getClass() + ")' as child for section '" + this.getGuiStoreElementLogString() + '\'', LOGGER);
      }
    }

    final IDProvider storeElement = getStoreElement();
    if (storeElement != null) {
      // Walks forward past children that are not IDProviders to find the anchor; it ends as null
      // when this is the last such child, and the copies are placed before that anchor.
      StoreElement beforeThis = storeElement.getNextSibling();
      while (beforeThis != null && !(beforeThis instanceof IDProvider)) {
        beforeThis = beforeThis.getNextSibling();
      }
      parent._executeCopy(toCopy.toArray(new GuiStoreElement[toCopy.size()]), (IDProvider) beforeThis);
    }
  }

  @Override
  public boolean canPreviewView() {
    // Previewing only needs read permission.
    return canRead();
  }

  @Override
  public void previewExternally(final FocusCoordinator.Model rootFocusModel) {
    // External preview shows the whole page; a section without a page node does nothing.
    final GuiPage page = getPage();
    if (page != null) {
      page.previewExternally(rootFocusModel);
    }
  }

  @Override
  public boolean isLeaf() {
    // Sections have no child nodes in the tree; createChild, appendChild and the drop methods
    // place new elements next to this section instead.
    return true;
  }

  @Override
  protected boolean isLinkDropAllowed(final GuiStoreElement guiElement) {
    // Only plain sections, not GCA sections, whose template is allowed in this section's body can
    // be dropped here as links.
    return guiElement instanceof GuiSection && !(guiElement instanceof GuiGCASection) && isTemplateAllowed((GuiSection) guiElement);
  }

  @Override
  public boolean isDropAllowed(final GuiStoreElement guiElement, final int dropType) {
    // Besides the inherited rule, the dropped element must be a section whose template this body
    // allows.
    boolean allowed = super.isDropAllowed(guiElement, dropType) && guiElement instanceof GuiSection && isTemplateAllowed((GuiSection) guiElement);
    if (allowed && guiElement instanceof GuiContentSection) {
      // Content sections can never be dropped as links.
      if (dropType == TransferHandler.LINK) {
        return false;
      }

      final IDProvider storeElement = getStoreElement();
      if (storeElement != null) {
        final IDProvider body = storeElement.getParent();
        if (body != null) {
          final Page page = (Page) body.getParent();
          if (page != null) {
            // A content section is accepted only if it is the page's first Content2Section and the
            // drop is not a copy, so it can be moved but not copied; if the page has none, the
            // earlier result stands.
            final Content2Section section = page.getChildren(Content2Section.class, true).getFirst();
            if (section != null) {
              return section.equals(guiElement.getStoreElement()) && (dropType != TransferHandler.COPY);
            }
          }
        }
      }
    }
    return allowed;
  }

  @Override
  protected void addLinks(final  GuiStoreElement[] elements) throws IOException, LockException, ElementDeletedException {
    // Every link is inserted before the section that follows this one, or with a null anchor when
    // this is the last child; all links share that same anchor.
    final IDProvider storeElement = getStoreElement();
    if (storeElement != null) {
      final BodyImpl body = (BodyImpl) storeElement.getParent();
      if (body != null) {
        final int index = body.getChildIndex(getSection()) + 1;
        Section<?> nextSibling = null;
        if (index < body.getChildCount()) {
          nextSibling = (Section) body.getChildren().toList().get(index);
        }
        final GuiBody parentGui = getParent();
        if (parentGui != null) {
          for (GuiStoreElement element : elements) {
            parentGui.addLink((GuiSection) element, nextSibling);
          }
        }
      }
    }
  }

  /**
   * Prueft ob die Vorlage der uebergebenen Section in
   * diesem Koerper zulaessig ist.
   *
   * @param guiSection Das Gui-Element der Section
   * @return true, wenn die Vorlagenbeziehung zulaessig ist
   */
  protected boolean isTemplateAllowed(final GuiSection guiSection) {
    // Returns false when this node is detached or the dropped node has no section; otherwise the
    // body decides from the dropped section's template.
    final GuiBody parent = getParent();
    if (parent != null) {
      final Section<?> section = guiSection.getSection();
      return section != null ? GuiBody.isTemplateAllowed(parent.getBody(), section.getTemplate()) : false;
    }

    return false;
  }



  @Override
  protected Map<Type, String> getTypes() {
    // Adds an entry with a localized label for the section's data XML to the map obtained from the
    // superclass.
    final Map<Type, String> types = super.getTypes();
    types.put(Types.SECTION_DATA_XML,
      getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.AbstractRevertable_Data"));
    return types;
  }

  public boolean isInOutputIncluded(final Language language) {
    IDProvider element = getStoreElement();
    // Non-section store elements count as not included.
    return element instanceof Section ? ((Section<?>) element).isInOutputIncluded(language) : false;
  }

  public void includeInOutput(final Language language) {
    // The node is revalidated even when the store element is not a Section and nothing changed.
    IDProvider element = getStoreElement();
    if (element instanceof Section) {
      ((Section<?>) element).includeInOutput(language);
    }
    revalidate();
  }

  public void excludeFromOutput(final Language language) {
    // Like includeInOutput, this revalidates whether or not the store element was a Section.
    IDProvider element = getStoreElement();
    if (element instanceof Section) {
      ((Section<?>) element).excludeFromOutput(language);
    }
    revalidate();
  }

  @Override
  protected void notifyLockStatusChanged(final boolean lock, final boolean recursive) {
    super.notifyLockStatusChanged(lock, recursive);
  }

  /**
   * Modal-style dialog editing the section's lifespan as two millisecond timestamps; the listeners
   * share its fields, and checkValidity keeps the OK button in step with them.
   */
  private class ValidityPeriodChooser extends SelfDisposingDialog {
    private static final long serialVersionUID = 1L;
    /**
     * Start time in epoch milliseconds; 0 means not chosen, which checkValidity rejects while a
     * lifespan is set.
     */
    long _from;
    /**
     * End time in epoch milliseconds; 0 means not chosen and -1 means no end, the value stored
     * when the indefinite box is checked.
     */
    long _until;
    private JButton _btnOk;

    /**
     * Whether a lifespan is set at all; unchecking it makes OK remove the lifespan.
     */
    JCheckBox _cbSetLifespan;
    /**
     * When checked, the stored end becomes -1 and the until controls are disabled.
     */
    JCheckBox _cbValidUntil;

    ValidityPeriodChooser() {
      // init builds, fills and shows the dialog before the constructor returns.
      super(GuiSection.this.getHost().getMasterFrame(), true);
      init();
    }

    private void init() {
      final Section<?> section = GuiSection.this.getSection();
      // Without a section the dialog is disposed without ever being shown.
      if (section == null) {
        dispose();
        return;
      }

      // The stored lifespan holds the start at index 0 and the end at index 1; a null lifespan
      // leaves both values at 0 and the checkbox unchecked.
      final long[] lifespan = section.getLifespan();
      _from = 0L;
      _until = 0L;

      if (lifespan != null) {
        _from = lifespan[0];
        _until = lifespan[1];
      }

      setTitle(GuiSection.this.getHost().getResourceBundle().getString("fs.client.gui.tree.store.pagestore.GuiSection_EditLifespanMsg"));
      setSize(600, 400);
      setContentPane(new BgrdPanel());
      getContentPane().setLayout(new GridBagLayout());

      GridBagConstraints constraints = new GridBagConstraints();
      final GBCFactory gbc = new GBCFactory(constraints);

      final Insets insets = new Insets(3, 3, 3, 3);
      int row = 0;
      // Layout rows: 0 holds the lifespan checkbox across all columns, 1 the start, 2 the end, 3
      // the indefinite option and 4 the buttons.
      constraints = gbc.create(0, row, insets);
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.fill = GridBagConstraints.NONE;
      constraints.anchor = GridBagConstraints.WEST;

      _cbSetLifespan = new JCheckBox(GuiSection.this.getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_DefineLifespanMsg"));
      _cbSetLifespan.setSelected(section.getLifespan() != null);
      _cbSetLifespan.setOpaque(false);
      add(_cbSetLifespan, constraints);

      row++;
      constraints = gbc.create(0, row, insets);
      constraints.fill = GridBagConstraints.NONE;
      constraints.anchor = GridBagConstraints.WEST;
      add(new JLabel(GuiSection.this.getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_ValidFromMsg")), constraints);

      constraints = gbc.create(1, row, insets);
      constraints.fill = GridBagConstraints.HORIZONTAL;
      final FsTextField txtFrom = new FsTextField(20);
      // The field is read-only, so a date can only be changed with the calendar button beside it.
      txtFrom.setEditable(false);
      if (_from > 0) {
        txtFrom.setText(DATE_FORMAT.format(new Date(_from)));
      }
      add(txtFrom, constraints);
      constraints = gbc.create(2, row, insets);
      constraints.fill = GridBagConstraints.NONE;
      final StoreHoverButton btnFrom = new StoreHoverButton(
              section.getStore().getType(),
              IconLibrary.dateIcon);
      btnFrom.setEnabled(_cbSetLifespan.isSelected());

      btnFrom.addActionListener(new ActionListener() {
        public void actionPerformed(final ActionEvent e) {
          final JCalendar chooser = new JCalendar(0);
          if (_from > 0) {
            chooser.setDate(new Date(_from));
          }
          final int res = chooser.showDialog(GuiSection.this.getHost().getMasterFrame(),
                  GuiSection.this.getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_ValidFromMsg"));
          // Only the result 2 from showDialog takes the picked date; any other result leaves _from
          // unchanged, and validity is rechecked either way.
          if (res == 2) {
            final Calendar cal = chooser.getUserSelectedCalendar();
            _from = cal.getTime().getTime();
            txtFrom.setText(DATE_FORMAT.format(new Date(_from)));
          }
          checkValidity();
        }
      });
      add(btnFrom, constraints);

      row++;
      constraints = gbc.create(0, row, insets);
      constraints.fill = GridBagConstraints.NONE;
      constraints.anchor = GridBagConstraints.WEST;
      add(new JLabel(GuiSection.this.getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_ValidTillMsg")), constraints);

      constraints = gbc.create(1, row, insets);
      constraints.fill = GridBagConstraints.HORIZONTAL;
      final FsTextField txtUntil = new FsTextField(20);
      txtUntil.setEditable(false);
      if (_until > 0) {
        txtUntil.setText(DATE_FORMAT.format(new Date(_until)));
      }
      add(txtUntil, constraints);

      constraints = gbc.create(2, row, insets);
      constraints.fill = GridBagConstraints.NONE;
      final StoreHoverButton btnUntil = new StoreHoverButton(section.getStore().getType(), IconLibrary.dateIcon);

      btnUntil.addActionListener(new ActionListener() {
        public void actionPerformed(final ActionEvent e) {
          final JCalendar chooser = new JCalendar(0);
          if (_until > 0) {
            chooser.setDate(new Date(_until));
          }
          final int res = chooser.showDialog(GuiSection.this.getHost().getMasterFrame(),
                  GuiSection.this.getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_ValidTillMsg"));
          // Same handling as for the start date: only result 2 updates _until and its field.
          if (res == 2) {
            final Calendar cal = chooser.getUserSelectedCalendar();
            _until = cal.getTime().getTime();
            txtUntil.setText(DATE_FORMAT.format(new Date(_until)));
          }
          checkValidity();
        }
      });
      add(btnUntil, constraints);

      row++;
      constraints = gbc.create(0, row, insets);
      constraints.fill = GridBagConstraints.NONE;
      constraints.anchor = GridBagConstraints.WEST;
      add(new JLabel("  " + getHost().getResourceBundle().getString("fs.client.gui.tree.store.pagestore.GuiSection_Or")), constraints);

      constraints = gbc.create(1, row, insets);
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.anchor = GridBagConstraints.WEST;
      _cbValidUntil = new JCheckBox(getHost().getResourceBundle().getString("fs.client.gui.tree.store.pagestore.GuiSection_ValidIndefinite"));
      _cbValidUntil.setOpaque(false);
      add(_cbValidUntil, constraints);

      row++;
      constraints = gbc.create(0, row, insets);
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.anchor = GridBagConstraints.EAST;
      final JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      btnPanel.setOpaque(false);
      _btnOk = new FsButton(GuiSection.this.getHost().getResourceBundle().getString("global_OK"));
      _btnOk.setOpaque(false);
      // Changes are written only while the node is locked; otherwise OK just closes the dialog. A
      // checked indefinite box stores -1 as the end and ignores any chosen end date.
      _btnOk.addActionListener(new ActionListener() {
        public void actionPerformed(final ActionEvent e) {
          if (GuiSection.this.isLocked()) {
            if (_cbSetLifespan.isSelected()) {
              section.setLifespan(_from, _cbValidUntil.isSelected() ? -1 : _until);
            } else {
              section.removeLifespan();
            }
            GuiSection.this.beModified();
          }
          setVisible(false);
          ValidityPeriodChooser.this.dispose();
        }
      });
      btnPanel.add(_btnOk);
      // Cancel exists only in the editable case, since without a lock OK already closes without
      // changes.
      if (GuiSection.this.isLocked()) {
        final JButton btnCancel = new FsButton(getHost().getResourceBundle().getString("global_Cancel"));
        btnCancel.setOpaque(false);
        btnCancel.addActionListener(new ActionListener() {
          public void actionPerformed(final ActionEvent e) {
            setVisible(false);
            ValidityPeriodChooser.this.dispose();
          }
        });
        btnPanel.add(btnCancel);
      }
      add(btnPanel, constraints);

      // Toggling the lifespan enables or disables every date control; the until controls also stay
      // off while the indefinite box is checked.
      _cbSetLifespan.addActionListener(new ActionListener() {
        public void actionPerformed(final ActionEvent e) {
          final boolean enable = _cbSetLifespan.isSelected();
          txtFrom.setEnabled(enable);
          btnFrom.setEnabled(enable);
          txtUntil.setEnabled(enable && !_cbValidUntil.isSelected());
          btnUntil.setEnabled(enable && !_cbValidUntil.isSelected());
          _cbValidUntil.setEnabled(enable);
          checkValidity();
        }
      });

      _cbValidUntil.addActionListener(new ActionListener() {
        public void actionPerformed(final ActionEvent e) {
          final boolean enabled = !_cbValidUntil.isSelected();
          txtUntil.setEnabled(enabled);
          btnUntil.setEnabled(enabled);
          checkValidity();
        }
      });

      // Restores the indefinite state from a stored -1; setSelected fires no ActionEvent, so the
      // until controls are updated by hand in the next lines.
      _cbValidUntil.setSelected(_until == -1L);
      txtUntil.setEnabled(_cbSetLifespan.isSelected() && !_cbValidUntil.isSelected());
      btnUntil.setEnabled(_cbSetLifespan.isSelected() && !_cbValidUntil.isSelected());
      // Sets the initial OK state from the loaded values.
      checkValidity();

      // Without a lock the dialog is read-only: all inputs are disabled and only OK remains to
      // close it.
      if (!GuiSection.this.isLocked()) {
        _cbSetLifespan.setEnabled(false);
        txtFrom.setEnabled(false);
        btnFrom.setEnabled(false);
        txtUntil.setEnabled(false);
        btnUntil.setEnabled(false);
        _cbValidUntil.setEnabled(false);
      }

      pack();
      // Packing replaces the earlier fixed size, and the dialog is centered on the main frame
      // before it is shown.
      GuiUtil.centerComponentOnScreenFromParentComponent( this, GuiSection.this.getHost().getMasterFrame( ) );
      setVisible(true);
    }

    void checkValidity() {
      // OK is enabled when no lifespan is set, or when a start exists and the end is after it or
      // indefinite. Example: from 1000 and until 500 disables OK, and checking the indefinite box
      // enables it again.
      _btnOk.setEnabled( !_cbSetLifespan.isSelected( ) || _from > 0 && ( _until > _from || _cbValidUntil.isSelected( ) ) );
    }
  }
}
