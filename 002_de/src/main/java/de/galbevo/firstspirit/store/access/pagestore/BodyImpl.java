/*
 * Models one body of a page: a child of the page that holds sections and language infos. Its
 * display name, sort order and permissions are all derived from the parent page and that page's
 * template. The matching template body is found by comparing this body's name with the page
 * template's bodies, and privileged access is held only while that lookup runs. Section creation
 * dispatches on template type to PageStoreElementFactory, and a page may gain only one content
 * section. Permissions are read-only views of the page's rights, cached on the page per user or
 * group.
 */
package de.galbevo.firstspirit.store.access.pagestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.ElementMovedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LanguageInfo;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Previewable;
import de.galbevo.firstspirit.access.store.PreviewableProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateBody;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.NoPermission;
import de.galbevo.firstspirit.store.access.PermissionImpl;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * <p>Implementation of a {@link de.galbevo.firstspirit.access.store.pagestore.Body}.</p>
 *
 */
public class BodyImpl extends PageChildElement implements Body, ZipExportHook, PreviewableProvider {

  /**
   * A hidden body stores "1" here; a visible one has no such attribute at all, which is why
   * setHidden(false) removes the attribute instead of writing another value.
   */
  public final static String ATTRIBUTE_HIDDEN = "hidden";

  /**
   * Package-private constructor that fixes the element tag to BODY.
   */
  BodyImpl(final Store theStore, final StoreElement theParent, final Map<String, String> attributes) {
    super(theStore, theParent, "BODY", attributes);
  }

  /**
   * <p>Constructor for a body with implementation specific element tag name.</p>
   */
  protected BodyImpl(final Store theStore, final StoreElement theParent, final String theTagName, final Map<String, String> attributes) {
    // Lets subclasses pass their own tag name up the hierarchy; getTagName below still returns
    // BODY unless a subclass overrides it too.
    super(theStore, theParent, theTagName, attributes);
  }

  @Override
  public String getTagName() {
    return "BODY";
  }

  @Override
  public boolean isHidden() {
    // Only the exact string "1" counts as hidden; a missing attribute or any other value yields
    // false.
    return "1".equals(getAttribute(ATTRIBUTE_HIDDEN));
  }

  @Override
  public void setHidden(final boolean hidden) {
    if (hidden) {
      setAttribute(ATTRIBUTE_HIDDEN, "1");
    } else {
      removeAttribute(ATTRIBUTE_HIDDEN);
    }
  }

  @Override
  public String getDisplayName(final Language lang) {
    // Prefers the language-specific display name from the matching template body, and falls back
    // to the inherited display name when the page has no template body of this name or that body
    // has no language info for lang.
    TemplateBody body = getTemplateBody();
    if (body != null) {
      LanguageInfo info = body.getLanguageInfo(lang);
      if (info != null) {
        return info.getDisplayName();
      }
    }
    return super.getDisplayName(lang);
  }

  @Override
  public Section createSection(final String name, final Template section) throws LockException, ElementDeletedException {
    // Delegates with no display names and -1 as the next-sibling id, the same value
    // createSectionReference uses when no beforeSection is given.
    return createSection(name, section, null, -1L);
  }

  /**
   * Page templates are rejected with IllegalArgumentException. Content templates are cast to
   * TableTemplate and become a content section through createContent2Section. Any other template
   * type goes to the factory as an ordinary section.
   */
  public Section createSection(final String uid, final Template template, final Map<Language, String> lang2DisplayName, final long nextSiblingId) throws IllegalArgumentException, LockException, ElementDeletedException {
    // type 0: page template
    if (template.getType() == Template.PAGE_TEMPLATE) {
      throw new IllegalArgumentException("Provided template has wrong type (page template)!");
    }

    // type 2: table template
    if (template.getType() == Template.CONTENT_TEMPLATE) {
      return createContent2Section(uid, (TableTemplate) template, nextSiblingId, lang2DisplayName);
    }

    return PageStoreElementFactory.createSection(this, uid, template, lang2DisplayName, nextSiblingId);
  }

  @Override
  public SectionReferenceImpl createSectionReference(final String name, final Section originalSection) throws LockException, ElementDeletedException {
    return createSectionReference(name, originalSection, null, null);
  }

  public SectionReferenceImpl createSectionReference(final String name, final Section originalSection, final Map<Language, String> displayNames, final Section beforeSection) throws LockException, ElementDeletedException {
    // The id of beforeSection becomes the next-sibling id; a null beforeSection leaves -1.
    // originalSection is cast to SectionImpl, so any other Section implementation causes a
    // ClassCastException.
    long nextSiblingId = -1L;
    if (beforeSection != null) {
      nextSiblingId = beforeSection.getId();
    }
    return PageStoreElementFactory.createSectionReference(this, name, (SectionImpl) originalSection, displayNames, nextSiblingId);
  }

  public Content2Section createContent2Section(final String uid, final TableTemplate tableTemplate, final long nextSibling, final Map<Language, String> lang2DisplayName) throws IllegalArgumentException, LockException, ElementDeletedException {
    final AbstractStoreElement parent = getParent();
    // The search runs over the parent page's Content2Section children (with the flag true), not
    // over this body's, so a content section that search finds anywhere on the page blocks
    // creating a second one.
    if (parent.getChildren(Content2Section.class, true).getFirst() != null) {
      throw new IllegalArgumentException("Page already contains a content section");
    }

    return PageStoreElementFactory.createContent2Section(this, uid, tableTemplate, nextSibling, lang2DisplayName);
  }

  @Override
  public void appendChildBefore(final StoreElement child, final StoreElement before) {
    // Only sections and language infos may be inserted; any other type raises
    // IllegalArgumentException before the tree is changed.
    if (!(child instanceof Section) && !(child instanceof LanguageInfo)) {
      throw new IllegalArgumentException("illegal child type " + child.getClass());
    }
    super.appendChildBefore(child, before);
  }

  @Override
  public void moveChild(final IDProvider child, final int index) throws LockException, ElementMovedException {
    super.moveChild(child, index);

    try {
      // The XOR is true only when the body and the moved child differ in lock state, so the child
      // is changed only when needed; for example, a locked body and an unlocked child lead to
      // child.setLock(true).
      if (isLockSupported() && (isLocked() ^ child.isLocked())) {
        child.setLock(isLocked());
      }
    } catch (LockException | ElementDeletedException e) {
      // A failed lock adjustment is only logged as a warning, so the move that has already
      // happened stays in place and no exception reaches the caller.
      Logging.logWarning("could not adjust lock state. is: '" + child.isLocked() + "', should be: '" + isLocked() + "'.", e, getClass());
    }
  }

  @Override
  public int compareTo(final StoreElement o) {
    // Bodies of the same page are ordered by the position of their names in the page template's
    // body list. A name not found there keeps index 0. If a name occurs more than once, the last
    // index wins. Example: with template bodies [header, main, footer], comparing footer (2) with
    // header (0) returns 2. Bodies without a parent, or under different pages, compare as 0.
    if (o instanceof Body) {
      final Page page = (Page) getParent();
      if (page == null) {
        return 0;
      }
      if (page != o.getParent()) {
        return 0;
      }
      String name = this.getName();
      String objName = o.getName();
      int i1 = 0, i2 = 0;
      try {
        final List<? extends TemplateBody> templateBodies = getTemplateBodies();
        if (templateBodies != null) {
          for (int x = 0; x < templateBodies.size(); x++) {
            final TemplateBody templateBody = templateBodies.get(x);
            final String tbj = templateBody.getName();
            if (name.equals(tbj)) {
              i1 = x;
            }
            if (objName.equals(tbj)) {
              i2 = x;
            }
          }
        }
      } catch (ReferenceNotFoundException e) {
        // the template of the page is not available
        return -1;
      }
      return i1 - i2;
    }
    return super.compareTo(o);
  }

  @Override
  public void checkAccess(final int accessType) throws SecurityException {
    // Privileged access skips all checks. Otherwise the body has no rights of its own, and the
    // check is delegated to the parent page. Without a parent, the method returns without
    // throwing.
    if (hasPrivilegedAccess(accessType)) {
      return;
    }
    final DefaultStoreElement parent = getParent();
    if (parent != null) {
      // page content changes (16) are checked as changes (4) on the parent
      final int newType = (accessType == Permission.CAN_APPEND_LEAF ? Permission.CAN_CHANGE : accessType);
      parent.checkAccess(newType);
    }
  }

  @Override
  public Permission getPermission(final User user) {
    // Builds a read-only permission from the page's rights. It is cached on the page per body and
    // user, so repeated calls return the same object. allow and forbid throw. Deleting leaves is
    // never allowed. Appending leaves follows the page's change right.
    final PageImpl page = (PageImpl) getParent();
    if (page == null) {
      // Without a parent page, a NoPermission is returned and nothing is cached.
      return new NoPermission(this);
    }
    Permission ep = page.getCachedChildPermission(this, user);
    if (ep == null) {
      ep = new PermissionImpl(getProject(), this, user) {
        @Override
        public Permission allow(final int flags) {
          throw new UnsupportedOperationException("change not allowed");
        }

        @Override
        public boolean canAppendLeaf() {
          return page.getPermission(user).canChange();
        }

        @Override
        public boolean canDeleteLeaf() {
          return false;
        }

        @Override
        public Permission forbid(final int flags) {
          throw new UnsupportedOperationException("change not allowed");
        }

        @Override
        public boolean isAllowed(int flag) {
          // Every flag combination that contains bit 16 has that bit replaced by 4. For example,
          // 17 (16|1) becomes 5 (4|1); flags without bit 16 pass through unchanged.
          flag = mapPermissionFlagToChange(flag, 16);
          return super.isAllowed(flag);
        }
      };
      page.putCachedChildPermission(this, user, ep);
    }
    return ep;
  }

  @Override
  public Permission getPermission(final Group group) {
    // Has the same structure as the user variant but caches per group. Its isAllowed rewrites only
    // a flag exactly equal to 16, so a combined flag such as 17 is checked unchanged.
    final PageImpl page = (PageImpl) getParent();
    if (page == null) {
      return new NoPermission(this);
    }
    Permission ep = page.getCachedChildPermission(this, group);
    if (ep == null) {
      ep = new PermissionImpl(getProject(), this, group) {
        @Override
        public Permission allow(final int flags) {
          throw new UnsupportedOperationException("change not allowed");
        }

        @Override
        public boolean canAppendLeaf() {
          return page.getPermission(group).canChange();
        }

        @Override
        public boolean canDeleteLeaf() {
          return false;
        }

        @Override
        public Permission forbid(final int flags) {
          throw new UnsupportedOperationException("change not allowed");
        }

        @Override
        public boolean isAllowed(int flag) {
          if (flag == 16) {
            flag = 4;
          }
          return super.isAllowed(flag);
        }
      };
      page.putCachedChildPermission(this, group, ep);
    }
    return ep;
  }

  @Override
  public Previewable getPreviewable() {
    // The parent page serves as the preview target when it is Previewable; otherwise there is
    // nothing to preview and null is returned.
    return (getParent() instanceof Previewable ? (Previewable) getParent() : null);
  }

  /**
   * The three zip hooks are empty, so a body writes and reads no data of its own during export and
   * import.
   */
  @Override
  public void afterImport(final ZipExportFileEntry entry, final ZipFile zipFile) throws IOException {

  }

  @Override
  public void exportData(final ZipExportFileEntry entry, final ZipOutputStream zipOut) throws IOException {

  }

  @Override
  public void importData(final ZipExportFileEntry entry, final ZipFile zipFile) throws IOException {

  }

  /**
   * <p>Returns the template body for this page body if available.</p>
   * @return The template body or null if no template body is available.
   */
  public TemplateBody getTemplateBody() {
    // Matches by exact name and returns the first template body with this body's name. It returns
    // null when there is no match, no page or no template body list.
    List<? extends TemplateBody> templateBodies = getTemplateBodies();
    if (templateBodies != null) {
      for (TemplateBody body : templateBodies) {
        if (getName().equals(body.getName())) {
          return body;
        }
      }
    }
    return null;
  }

  private List<? extends TemplateBody> getTemplateBodies() {
    // Privileged access makes checkAccess return early during the template lookup. The finally
    // block gives it back even when getTemplate throws, for example the ReferenceNotFoundException
    // that compareTo catches.
    requestPrivilegedAccess();
    try {
      Page page = (Page) getParent();
      if (page != null) {
        return page.getTemplate().getBodies();
      }
    } finally {
      returnPrivilegedAccess();
    }
    return null;
  }
}
