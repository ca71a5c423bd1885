/*
 * Static helpers for the package pool. Several of them decide which outgoing references of an
 * element are followed when collecting dependencies, depending on the package type and on store
 * types. Others map store types to the package types that may hold their nodes. The remaining
 * helpers check user authorisation and addability, and format nodes, packages and mail receiver
 * lists for logs.
 */
package de.galbevo.firstspirit.service.ppool.util;

import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.packagepool.Package;
import de.galbevo.firstspirit.access.packagepool.Package.Type;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.ProjectIdProvider;
import de.galbevo.firstspirit.service.ppool.PackageImpl;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class holding static methods mainly related to the add-node process.
 *
 *
 */
public class PPoolUtil
{
  /**
   * MEDIASTORE appears in both sets, so media nodes suit either package type.
   */
  private static final EnumSet<Store.Type> TEMPLATE_PCK_VALID_STORE_TYPES = EnumSet
      .of(Store.Type.CONTENTSTORE, Store.Type.MEDIASTORE, Store.Type.TEMPLATESTORE);
  private static final EnumSet<Store.Type> CONTENT_PCK_VALID_STORE_TYPES = EnumSet.of(Store.Type.PAGESTORE, Store.Type.SITESTORE, Store.Type.MEDIASTORE);

  /**
   * Content packages follow references only from page and site store elements; every other package
   * type follows them only from template store elements.
   */
  private static boolean followReferences(final Package pck, final IDProvider element)
  {
    // type 1: content package
    if (pck.getType() == Package.CONTENT_PACKAGE)
    {
      final Store.Type storeType = element.getStore().getType();
      return storeType == Store.Type.PAGESTORE || storeType == Store.Type.SITESTORE;
    }
    else
    {
      return element.getStore().getType() == Store.Type.TEMPLATESTORE;
    }
  }

  public static List<ReferenceEntry> getOutgoingReferences(final Package pck, final IDProvider element)
  {
    if (!followReferences(pck, element))
    {
      // The empty list is immutable; callers must not add to it.
      return Collections.emptyList();
    }
    final List<ReferenceEntry> result = new ArrayList<>();
    final ReferenceEntry[] outgoingReferences = element.getOutgoingReferences();
    for (final ReferenceEntry ref : outgoingReferences)
    {
      if (followDependencyReferenceType(pck, ref))
      {
        result.add(ref);
      }
    }
    return result;
  }

  private static boolean followDependencyReferenceType(final Package pck, final ReferenceEntry ref)
  {
    // Remote, release, external and broken references are never followed, whatever the package
    // type.
    if (ignoreReference(ref))
    {
      return false;
    }

    if (pck.getType() == Package.CONTENT_PACKAGE)
    {
      // A content package keeps template store references plus references into the page, site or
      // media store; other packages keep only those into content, media or template store.
      return ref.isType(ReferenceEntry.TEMPLATE_STORE_REFERENCE) || CONTENT_PCK_VALID_STORE_TYPES.contains(ref.getStoreType());
    }
    else
    {
      return TEMPLATE_PCK_VALID_STORE_TYPES.contains(ref.getStoreType());
    }
  }

  private static boolean ignoreReference(final ReferenceEntry ref)
  {
    return ref.isRemote() || ref.getRelease() || ref.getType() == ReferenceEntry.EXTERNAL_REFERENCE || ref.isBroken();
  }

  public static boolean isAuthorisedUser(final Package pack, final UserService userService)
  {
    final User user = userService.getUser();
    // A null user is never authorised; project admins always are, and anyone else must be listed
    // in the package's authorised users.
    return user != null && (user.isProjectAdmin(userService.getProject()) || pack.getAuthorisedUsers().contains(user));
  }

  public static boolean isValidStoreType(final Package pck, final Store.Type storeType)
  {
    // A null store type gives false; the cast requires a PackageImpl, and any other implementation
    // throws ClassCastException.
    return storeType != null && ((PackageImpl) pck).getValidStoreTypes().contains(storeType);
  }

  public static EnumSet<Type> getValidPackageTargetTypes(final PackagePoolItem node)
  {
    return getValidPackageTargetTypes(node.getStore().getType());
  }

  private static EnumSet<Type> getValidPackageTargetTypes(final Store.Type storeType)
  {
    // For example, MEDIASTORE is in both sets and yields every Type value, PAGESTORE yields only
    // CONTENT, TEMPLATESTORE yields only TEMPLATE, and a store in neither set yields an empty set.
    final boolean validForTemplate = TEMPLATE_PCK_VALID_STORE_TYPES.contains(storeType);
    final boolean validForContent = CONTENT_PCK_VALID_STORE_TYPES.contains(storeType);
    if (validForContent)
    {
      if (validForTemplate)
      {
        return EnumSet.allOf(Type.class);
      }
      else
      {
        return EnumSet.of(Type.CONTENT);
      }
    }
    else if (validForTemplate)
    {
      return EnumSet.of(Type.TEMPLATE);
    }
    return EnumSet.noneOf(Type.class);
  }

  public static boolean isAddable(final IDProvider element)
  {
    // Both conditions are needed: the element must be a pool item and the current permission must
    // allow changes.
    return element instanceof PackagePoolItem && element.getPermission().canChange();
  }

  public static List<PackagePoolItem> getPoolNodes(final Collection<IDProvider> elementsToAdd)
  {
    final List<PackagePoolItem> poolNodes = new ArrayList<>();
    for (final IDProvider element : elementsToAdd)
    {
      if (element instanceof PackagePoolItem)
      {
        poolNodes.add((PackagePoolItem) element);
      }
    }
    return poolNodes;
  }

  /**
   * Produces text such as "PAGESTORE node 'home' (ID=7, TID=3)"; the TID part appears only for
   * ProjectIdProvider nodes, and a null node gives "<null>".
   */
  public static String getNodeLogString(final IDProvider node, final boolean logStoreType)
  {
    if (node == null)
    {
      return "<null>";
    }

    final StringBuilder logString = new StringBuilder();
    if (logStoreType)
    {
      logString.append(node.getStore().getType());
      logString.append(" node ");
    }
    logString.append('\'');
    logString.append(getNodeLogName(node));
    logString.append('\'');
    logString.append(" (ID=").append(node.getId());
    if (node instanceof ProjectIdProvider)
    {
      logString.append(", TID=").append(((ProjectIdProvider) node).getProjectId());
    }
    logString.append(')');
    return logString.toString();
  }

  public static String getNodeLogName(final IDProvider node)
  {
    // The uid is preferred and the name is used only for nodes without one.
    return node.hasUid() ? node.getUid() : node.getName();
  }

  /**
   * Joins addresses with ';' and no trailing separator, skipping null users and addresses that are
   * null, empty or lack '@'; an empty or fully skipped list gives "".
   */
  public static String getMailReceivers(final List<User> users)
  {
    final StringBuilder sb = new StringBuilder();
    for (final Iterator<User> iterator = users.iterator(); iterator.hasNext(); )
    {
      final User user = iterator.next();
      if (user == null)
      {
        continue;
      }
      final String email = user.getEMail();
      if (email != null && !email.isEmpty() && email.indexOf('@') != -1)
      {
        if (sb.length() > 0)
        {
          sb.append(';');
        }
        sb.append(email);
      }
    }
    return sb.toString();
  }

  public static String getAttribute(final DefaultStoreElement targetElement, final String attribute)
  {
    return targetElement.getAttributePublic(attribute);
  }

  public static void setAttribute(final DefaultStoreElement element, final String attribute, final String value)
  {
    element.setAttributePublic(attribute, value);
  }

  public static String getRevisionAttribute(final StoreElement element)
  {
    // Elements that are not DefaultStoreElement have no readable attribute here and give null.
    if (element instanceof DefaultStoreElement)
    {
      return getAttribute((DefaultStoreElement) element, "revision");
    }
    else
    {
      return null;
    }
  }

  public static String getPackageLogString(final Package pack)
  {
    // For example, a package named "news" with id 5 gives "news (id=5)".
    return pack.getName() + " (id=" + pack.getId() + ')';
  }
}
