/*
 * Accepts store elements the user may see that are non-hidden templates, or folders holding at
 * least one accepted non-folder child. A folder's result is cached by its long id in this filter
 * instance and reused on later calls.
 */
package de.galbevo.firstspirit.client.gui.tree.store.pagestore;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.templatestore.Template;

import java.util.HashMap;
import java.util.Map;

/**
 * Select templates that might be used ...
 */
public class SelectTemplateFilter extends StoreElementFilter {

  private static final long serialVersionUID = 0L;
  /**
   * Folder id mapped to whether it holds an accepted leaf; filled on first check and never
   * cleared.
   */
  private final Map<Long, Boolean> _containsCache = new HashMap<Long, Boolean>();

  @Override
  public boolean accept(final StoreElement element) {
    // Elements without permission support skip the CAN_SEE check.
    boolean accept =
        // check permission
        (!element.isPermissionSupported() || element.getPermission().isAllowed(Permission.CAN_SEE))
           // check leaf type
           && (element.isFolder() || (element instanceof Template && !((Template) element).isHidden()));
    // A folder passes only if it also holds an accepted non-folder child.
    if (accept && element.isFolder()) {
      accept = conatinsVisibleLeaf(element);
    }
    return accept;
  }

  private boolean conatinsVisibleLeaf(final StoreElement element) {
    if (element instanceof IDProvider) {
       Boolean b = _containsCache.get(((IDProvider) element).getLongID());
       if (b == null) {
           b = Boolean.FALSE;
           // Only non-folder children are tested; the first accepted one ends the search.
           for (final StoreElement se : element.getChildren(StoreElement.class, true)) {
               if (!se.isFolder()) {
                   if (accept(se)) {
                       b = Boolean.TRUE;
                       break;
                   }
               }
           }
           _containsCache.put(((IDProvider) element).getLongID(), b);
       }
        return b;
    } else {
        // Folders that are not IDProvider are rejected.
        return false;
    }
  }
}
