/*
 * Adds the snippet access of a catalog accessor to the identifying catalog wrapper;
 * Identifiable.Wrap.using tests for CatalogAccessor before Catalog, so such values get this
 * subclass.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.agency.DataSnippet;
import de.galbevo.firstspirit.client.access.editor.lists.CatalogAccessor;

import java.io.Serializable;
import java.util.List;

/**
 * Wraps a {@link CatalogAccessor}; the {@link CatalogAccessor#getSnippets() snippets} are delegated unchanged.
 *
 */
final class IdentifiableCatalogAccessor extends IdentifiableCatalog implements CatalogAccessor {

  /**
   * A second reference, typed as CatalogAccessor, to the object the superclass wraps; it is needed
   * because that field is private and typed only as Catalog.
   */
  private final CatalogAccessor _catalogAccessor;

  IdentifiableCatalogAccessor(List<Serializable> identifiers, CatalogAccessor catalogAccessor, boolean meta) {
    super(identifiers, catalogAccessor, meta);
    _catalogAccessor = catalogAccessor;
  }

  @Override
  public List<DataSnippet> getSnippets() {
    return _catalogAccessor.getSnippets();
  }
}
