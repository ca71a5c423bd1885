package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

/**
 * helper for elements that belong to a schema
 */
final class SchemaLeafHelper
{
  /**
   * hide constructor
   */
  private SchemaLeafHelper() {}

  /**
   * Adding is refused unless the schema that holds this element already sits in the same package,
   * matched by the schema's public "pp" attribute against the package name.
   */
  static void checkAddToPackage(DefaultStoreElement e, de.galbevo.firstspirit.access.packagepool.Package pck) throws LockException, ElementDeletedException
  {
    if (!pck.getName().equals(getSchema(e).getAttributePublic("pp")))
    {
      throw new IllegalStateException(
        "could not add " + AccessImplUtil.getElementLogString(e) + " to package '" + pck.getName() +
          "' add schema " + AccessImplUtil.getElementLogString(getSchema(e)) + " to package first");
    }
  }

  /**
   * To create a base name we assume that the schema is contained in the current node-uid in the form
   * <pre>&lt;schema uid&gt;&lt;schema nod separator&gt; &lt;schema dependent uid&gt; [&lt;language separator&gt;&lt;locale&gt;]</pre>
   *
   * @param e the original element
   * @return the package pool name for the original element
   */
  static String getPackagePoolBaseName(DefaultStoreElement e)
  {
    // Yields null unless the element uid starts with a schema uid that contains '@' and is longer
    // than it. Example: schema "s@" and element "s@tab@de" give "s@tab".
    String schemaUid = getSchema(e).getUid();
		String currentUid = e.getUid();
		if (currentUid.startsWith(schemaUid) &&
           schemaUid.indexOf('@') > -1 &&
           currentUid.length() > schemaUid.length())
		{
      String oldIdentifier = currentUid.substring(schemaUid.length());
      // Only the part after the schema uid is searched, so an '@' inside the schema uid is never
      // cut off; the last '@' marks the locale suffix.
      final int index = oldIdentifier.lastIndexOf('@');
      if (index > -1)
      {
        oldIdentifier = oldIdentifier.substring(0, index);
      }
      return schemaUid + oldIdentifier;
		}
    return null;
  }

  /**
   * The element itself is skipped; the search starts at its parent and returns null if no ancestor
   * is a Schema.
   */
  public static SchemaImpl getSchema(DefaultStoreElement e)
  {
    e = e.getParent();
    while (e != null && !(e instanceof Schema))
    {
      e = e.getParent();
    }
    return (SchemaImpl) e;
  }
}
