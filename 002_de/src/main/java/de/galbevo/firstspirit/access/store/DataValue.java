package de.galbevo.firstspirit.access.store;

import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.ConvertEntity;

/**
 * Store specific {@code de.galbevo.firstspirit.access.store.Data} representation of form values.<br/><br/>
 *
 * <span class="text-danger">ATTENTION:</span><br/>
 * Changes to the object acquired from this method have no effect to the corresponding {@link de.galbevo.firstspirit.access.store.sitestore.PageRef PageRef}
 * inside a {@link de.galbevo.firstspirit.access.store.sitestore.SiteStore SiteStore}.
 *
 * @see de.galbevo.firstspirit.access.store.sitestore.PageRef#setData(Data)
 * @see de.galbevo.firstspirit.access.store.sitestore.PageRef#getData()
 * @see de.galbevo.firstspirit.access.store.IDProvider#getMeta()
 * @see de.galbevo.firstspirit.access.store.IDProvider#setMeta(Data)
 * @see de.galbevo.firstspirit.forms.FormData
 *
 * @see Data
 * @see EditorValue
 * @see de.galbevo.firstspirit.forms.FormData
 * @see de.galbevo.firstspirit.forms.FormDataView
 *
 */
@Deprecated
public interface DataValue {

  /**
   * This getter has no documentation of its own. Like every member here, it is deprecated along
   * with the whole interface, so new code should use FormData and FormDataView from the type's see
   * tags. getName and getIndex identify this value inside its parent Data, where the same value is
   * reached through get(String), get(int) or indexOf(String).
   */
  @Deprecated
	ConvertEntity getConvertEntities();

	/**
	 * Returns the name of this dataValue
	 * @return the name of this dataValue
	 */
  @Deprecated
  String getName();

	/**
	 * Returns the index of this dataValue in the parent Data
	 * @return the index of this dataValue in the parent Data
	 */
  @Deprecated
  int getIndex();

	/**
	 * Sets the name of this dataValue.
	 * @param name the new DataValue name
	 * @throws IllegalArgumentException if the {@code name} was {@code null}
	 */
  @Deprecated
  void setName(String name);

	/**
	 * Returns the value and the gom of this DataValue
	 * @return the value and the gom of this DataValue
	 */
  @Deprecated
  EditorValue<?> getEditor();

	/**
	 * Returns this DataValue as xml.
	 * @return this DataValue as xml
	 */
  @Deprecated
  String toXml();

	/**
	 * @return the StoreElements metadata as Data without non default values (empty dataVariants)
	 * @deprecated Use the new API instead
	 * @see de.galbevo.firstspirit.forms.FormData
	 */
  @Deprecated
  Data getData();

	/**
	 * Tests if the current StoreElement has metadata and if so, returns {@code true}.
	 * @return {@code true} if the current StoreElement has metadata, {@code false} otherwise
	 * @deprecated Use the new API instead
	 * @see de.galbevo.firstspirit.forms.FormData
	 */
  @Deprecated
  boolean isMeta();

	/**
	 * False, if the StoreElement with that metadata contains meta.
	 * Otherwise it searches the ParentStoreElement, to tests if the 
	 * inherited metadata from this StoreElement are matching.
	 * @return If the StoreElement with that metadata contains meta, then false, otherwise it searches the ParentStoreElement, to tests if the inherited metadata from this StoreElement are matching.
	 * @deprecated Use the new API instead
	 * @see de.galbevo.firstspirit.forms.FormData
	 */
  @Deprecated
  boolean isDefault();

}
