package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.client.access.editor.lists.CatalogAccessor;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormDataList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This interface is used to identify different elements during rendering (e.g. sections, ...).<br>
 */
public interface Identifiable {

  /**
   * The id path from the root to this element; ancestors come first.
   */
  List<? extends Serializable> getIdentifiers();

  /**
   * The wrapped, unwrapped-once delegate.
   */
  Object getValue();

  /**
   * Passed through unchanged to every wrapper created below this element.
   */
  boolean isMeta();

  /**
   * Utility class to wrap values. The methods look directly at the type of item and wrap it, if possible.
   *
   */
  class Wrap {

    /**
     * Returns the value unchanged when no wrapper type matches; the order of the checks decides
     * which wrapper a value gets.
     */
    public static <T> T using(final List<Serializable> ancestors, final T value, final boolean meta) {
      T result = value;

      // Only with this feature enabled is plain or id-providing form data wrapped; existing
      // Identifiable wrappers are unwrapped first so they are not nested.
      if (TsFeatures.TS_206634.isEnabled()) {
        // Unwrap already identifiable elements.
        if (result instanceof Identifiable) {
          result = (T) ((Identifiable) result).getValue();
        }

        // FormData & IdProvidingFormData
        if (result instanceof IdProvidingFormData) {
          return (T) new IdentifiableIdProvidingFormData(ancestors, (IdProvidingFormData) result, meta);
        }
        if (result instanceof FormData) {
          return (T) new IdentifiableFormData(ancestors, (FormData) result, meta);
        }
      }
      
      // FormDataList
      if (result instanceof FormDataList) {
        return (T) new IdentifiableFormDataList(ancestors, (FormDataList) result, meta);
      }

      // Link
      if (result instanceof Link) {
        return (T) new IdentifiableLink(ancestors, (Link) result, meta);
      }

      // CatalogAccessor (do not change the order, otherwise catalog+accessor will not be wrapped using a single method)
      if (result instanceof CatalogAccessor) {
        return (T) new IdentifiableCatalogAccessor(ancestors, (CatalogAccessor) result, meta);
      }

      // Catalog
      if (result instanceof Catalog) {
        return (T) new IdentifiableCatalog(ancestors, (Catalog) result, meta);
      }

      // not identified
      return result;
    }

    public static <T> T using(final List<? extends Serializable> ancestors, final Serializable identifier, final T value, final boolean meta) {
      return using(computeIds(ancestors, identifier), value, meta);
    }

    private static List<Serializable> computeIds(final List<? extends Serializable> ancestors, final Serializable identifier) {
      // A null ancestor list produces a one-element, immutable path.
      if (ancestors == null) {
        return Collections.singletonList(identifier);
      }

      // The ancestor list is copied so that the caller's list is never modified.
      final ArrayList<Serializable> identifiers = new ArrayList<>(ancestors);
      identifiers.add(identifier);
      return identifiers;
    }
  }

}
