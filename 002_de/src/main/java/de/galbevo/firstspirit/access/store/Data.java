package de.galbevo.firstspirit.access.store;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The {@code Data} interface represents the metadata of a {@link StoreElement}.<br/>
 * Unlike the {@link StoreElement} API this API allows to modify the metadata.
 * <br/>
 * <span class="text-danger">ATTENTION:</span><br/>
 * Changes to the object acquired from this method have no effect to the corresponding {@link de.galbevo.firstspirit.access.store.sitestore.PageRef PageRef}
 * inside a {@link de.galbevo.firstspirit.access.store.sitestore.SiteStore SiteStore}.
 *
 * @see de.galbevo.firstspirit.access.store.sitestore.PageRef#setData(Data)
 * @see de.galbevo.firstspirit.access.store.sitestore.PageRef#getData()
 * @see de.galbevo.firstspirit.access.store.IDProvider#getMeta()
 * @see de.galbevo.firstspirit.access.store.IDProvider#setMeta(Data)
 * @see de.galbevo.firstspirit.forms.FormData
 */
@Deprecated
public interface Data extends Iterable<DataValue>, MultiPageParamsProvider {


	/**
	 * Removes a DataValue from the StoreElements metadata.
	 * @param value the {@code DataValue} to remove
	 * @return {@code true} if the Data was removed successfully, {@code false} otherwise
	 * @throws IllegalArgumentException if the {@code value} was {@code null}
	 * @throws IllegalStateException if the {@code value} was {@code invalid}
	 * @deprecated Use the new API instead
	 * @see #getSize()
	 * @see de.galbevo.firstspirit.forms.FormData#getChildField(String)
	 */
  @Deprecated
  boolean remove(DataValue value);

	/**
	 * Creates a new empty dataValue with a given name.
	 * @param name name of the dataValue
	 * @return a new dataValue
	 * @throws IllegalArgumentException if the {@code name} was {@code null}
	 * @deprecated Use the new API instead
	 * @see de.galbevo.firstspirit.forms.ModifiableFormData#createChildField(String)
	 * @see de.galbevo.firstspirit.forms.FormData#containsField(String)
	 */
  @Deprecated
  DataValue createDataValue(String name);

	/**
	 * Creates a new dataValue with a given name, gom and connection
	 * @param name name of the dataValue
	 * @param gomProvider the GomProvider which is needed to edit the projectspecific baseobject
	 * @param xml the xml representation of the projectspecific baseobject
	 * @return a new dataValue
	 * @throws ClassCastException if the {@code xml} is no xml representation
  * @throws InstantiationException if the class has no public constructor
  * @throws IllegalAccessException if the constructor of the action cannot be called or the action has a public no-arg constructor
  * @throws ClassNotFoundException if the specified class does not exists.
	 * @throws IllegalArgumentException if the {@code name} was {@code null}
	 * @deprecated Use the new API instead
	 * @see de.galbevo.firstspirit.forms.ModifiableFormData#createChildField(String)
	 * @see de.galbevo.firstspirit.forms.FormData#containsField(String)
	 */
  @Deprecated
  DataValue create(String name, UserService user, Element xml) throws
                                                             ClassCastException,
                                                             InstantiationException,
                                                             IllegalAccessException,
                                                             ClassNotFoundException;

	/**
	 * Returns an existing dataValue with a given name or null if there is none.
	 * @param name name of an existing dataValue
	 * @return an existing dataValue or Null
	 * @throws IllegalArgumentException if the {@code name} was {@code null}
	 * @deprecated Use the new API instead
	 * @see de.galbevo.firstspirit.forms.FormData#getChildField(String)
	 * @see de.galbevo.firstspirit.forms.FormData#containsField(String)
	 */
  @Deprecated
  DataValue get(String name);

	/**
	 * Returns this Data in its xml representation.
	 * @return this Data in its xml representation
	 * @see #create(String, UserService, Element)
	 */
  @Deprecated
  String toXml();

	/**
	 * Returns the {@link GomEditorProvider} or null if nothing is defined for this data.
	 * @return GomEditorProvider or null if nothing is defined
	 * @deprecated Use the new API instead
	 * @see de.galbevo.firstspirit.forms.FormData#getGOM()
	 */
  @Deprecated
  GomEditorProvider getGomProvider();

	/**
	 * Returns a list of all available dataValue names for this Data.
	 * @return a list of all available dataValue names for this Data
	 * @deprecated Use the new API instead
	 * @see de.galbevo.firstspirit.forms.FormData#getFieldNames()
	 */
  @Deprecated
  List<String> getVariableNames();

	/**
	 * Returns the dataValue with the given {@code index}
	 * @param index
	 * @return the dataValue with the given {@code index}
	 * @throws IndexOutOfBoundsException if {@code index} was out of bounds
	 * @deprecated Use the new API instead
	 * @see de.galbevo.firstspirit.forms.FormData#getChildField(String)
	 * @see de.galbevo.firstspirit.forms.FormData#containsField(String)
	 */
  @Deprecated
  DataValue get(int index) throws IndexOutOfBoundsException;

	/**
	 *
	 * @param name the name of the {@code DataValue} that is searched for
	 * @return the index of the {@code name} or -1 if name was not found
	 * @deprecated Use the new API instead
	 * @see #getSize()
	 */
  @Deprecated
  int indexOf(String name);

	/**
	 * Returns an Iterator over the DataValues
	 * @return an Iterator over the DataValues
	 * @deprecated Use the new API instead
	 * @see de.galbevo.firstspirit.forms.FormData#getChildren()
	 * @see de.galbevo.firstspirit.forms.FormData#getFieldNames()
	 * @see de.galbevo.firstspirit.forms.FormData#getSubForms()
	 */
  @Override
  @Deprecated
  Iterator<DataValue> iterator();

	/**
	 * Returns the number of DataValues in this metadata.
	 * @return the number of DataValues in this metadata
	 * @deprecated Use the new API instead
	 * @see de.galbevo.firstspirit.forms.FormData#getChildren()
	 * @see de.galbevo.firstspirit.forms.FormData#getFieldNames()
	 * @see de.galbevo.firstspirit.forms.FormData#getSubForms()
	 */
  @Deprecated
  int getSize();

	/**
	 * Tests if this StoreElement has metadata.
	 * @return {@code true} if this StoreElement has metadata, {@code false} otherwise
	 * @deprecated Use the new API instead
	 * @see de.galbevo.firstspirit.forms.FormData#getChildren()
	 * @see de.galbevo.firstspirit.forms.FormData#getFieldNames()
	 * @see de.galbevo.firstspirit.forms.FormData#getSubForms()
	 */
  @Deprecated
  boolean hasData();

	/**
	 * @return whether the current StoreElement is a release element
	 */
  @Deprecated
  boolean isRelease();

	/**
	 * @return the references to all active StoreElements
	 * @throws IllegalStateRuntimeException if this Data is not {@code actice}
	 */
  @Deprecated
  Reference[] getReferences();

	/**
	 * @return the references to all active StoreElements for the given language or in the master language if the {@code language} was {@code null}.
	 * @param language the language to return the references from or {@code null} for return them from the master language
	 * @throws IllegalStateRuntimeException if this Data is not {@code actice}
	 * @throws IllegalArgumentException if the {@code language} was not present
	 */
  @HideJavaDoc
  @Deprecated
  Reference[] getReferences(Language language);

	/**
	 * @return {@code true} if this is the meta element of the parentnode, {@code false} otherwise.
	 * @deprecated Use the new API instead
	 * @see de.galbevo.firstspirit.forms.FormData
	 */
  @Deprecated
  boolean isMeta();

	/**
	 * @return {@code true} if this Data is default Data, {@code false} otherwise
	 * @deprecated Use the new API instead
	 * @see #isMeta()
	 */
  @Deprecated
  boolean isDefault();

	/**
	 * @return {@code true} if the ParentStoreElement from this Data is not deleted and @code this} data has values and is not default, {@code false} otherwise.
	 * @see #isDefault()
   * @see de.galbevo.firstspirit.forms.FormData#isEmpty()
	 * @deprecated Use the new API instead
	 */
  @Deprecated
  boolean isValid();

  /**
   * Returns an instance of {@link MultiPageParams} if defined for the meta data, has it views or as a archive entity, or {@code null} otherwise.
   *
   * @param language language
   * @return an instance of {@link MultiPageParams}
   */
  @Override
  @Deprecated
  MultiPageParams getMultiPageParams(Language language);



	/**
	 * @return {@code Monoglot} if this StoreElement has only 1 dataVariant, {@code Multiglot} otherwise
	 * @deprecated Use the new API instead
	 * @see de.galbevo.firstspirit.forms.FormData
	 */
  @Deprecated
  Monoglot getMonoglot();

}
