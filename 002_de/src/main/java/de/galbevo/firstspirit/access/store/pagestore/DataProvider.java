package de.galbevo.firstspirit.access.store.pagestore;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.forms.FormData;

/**
 * DataProvider provides access to the data of an object and the possibility to set new (modified) data.
 */
public interface DataProvider extends IDProvider {
   /**
    * An instance of this interface holds the data for the template fields of an object in the ContentStore and makes
    * them available to the object.
    *
    * @return Returns a <b>{@link Data}-proxy</b> to the desired object. You can use the methods of
    * the received object and get (or set) the values of the desired fields using the supplied
    * fieldnames of the objects template.<br>
    * Modifications to the returned <tt>Data</tt> object will not perform changes in the object
    * unless you set the object to writable mode before modifications.<br> You can use the
    * <tt>Data</tt> Interface to read or set field values. Values of fields that do not exist can
    * not be read or set!
    * @deprecated Use {@link #getFormData()} instead.
    */
   @Deprecated
   Data getData();

   /**
    * Sets new page data for the given object. Replaces the prior data with the supplied (new) one.
    * If no data has been set, calling <tt>getData()</tt> will return the data delivered from the
    * store.<br><b>NOTE: If this method will be called the given object will be bound to the
    * server.</b>
    *
    * @param data A data object (does not have to be an object returned by {@link #getData()})
    * @deprecated Use {@link #setFormData(FormData)} instead.
    */
   @Deprecated
   void setData(Data data);

   /**
    * Clear any cache holding the data object.
    *
    * @since 4.0
    */
   @ApiDoc(comment = "Clear any cache holding the data object.", since = "4.0")
   void clearCachedData();

   /**
    * Gives access to the formdata
    *
    * @since 4.2.440
    */
   @ApiDoc(comment = "Gets the formdata container of this element.", since = "4.2.440")
   FormData getFormData();

   /**
    * Sets the formdata of the given object. Replaces the prior data with the supplied (new) one.
    * <b>Caution: If this method is used to set data, the structure must equal to the values of field.name of the template.</b>
    *
    * @param formData Formdata object (does not have to be an object returned by {@link #getFormData()})
    * @since 4.2.440
    */
   @ApiDoc(comment = "Sets the given formdata container of this element.", since = "4.2.440")
   void setFormData(FormData formData);
}
