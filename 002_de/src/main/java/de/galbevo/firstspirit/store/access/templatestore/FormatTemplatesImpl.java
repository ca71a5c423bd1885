/*
 * Root container for format templates in the template store. It refuses deletion, supports import
 * and export, and sorts among the store's sub-roots by the fixed position 3.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplates;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.Map;

public class FormatTemplatesImpl extends FormatTemplateContainerImpl
  implements FormatTemplates, SubRoot
{
  FormatTemplatesImpl(Store store, StoreElement parent, Map<String, String> attributes)
  {
    super(store, (DefaultStoreElement)parent, attributes);
  }

  public String getTagName()
  {
    return "FORMATTEMPLATES";
  }

  public String getName()
  {
    // Yields a label such as "<element type> (ID=17)" built from the element type and id.
    return getElementType() + " (ID=" + getId() + ')';
  }

  protected void checkDeletePermission() throws SecurityException
  {
    throw new SecurityException("not allowed to delete template store subroot FormatTemplates");
  }

  public boolean isImportSupported()
  {
    return true;
  }

  public boolean isExportSupported()
  {
    return true;
  }


  public final int getPosition() {
    return 3;
  }


  /**
   * Sub-roots are ordered by position alone. Any other element uses the inherited order.
   */
  public int compareTo(StoreElement e)
  {
    if ((e instanceof SubRoot)) {
      return compareTo((SubRoot)e);
    }
    return super.compareTo(e);
  }


  public int compareTo(SubRoot e)
  {
    // Example: position 3 against a sub-root at position 1 gives 1, so this root sorts after it.
    return getPosition() < e.getPosition() ? -1 : getPosition() > e.getPosition() ? 1 : 0;
  }
}
