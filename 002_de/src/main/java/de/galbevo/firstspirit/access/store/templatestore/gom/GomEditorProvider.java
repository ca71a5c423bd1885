package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.forms.FormData;

import java.util.List;

/**
 * <p>
 * This interface provides access to a list of configured form editors with a
 * primary key. A primary key is called in this scope an <i>editor name</i>. The
 * editor name is a unique string that is used to identify a specific editor
 * within a list of editors.
 * </p>
 * <p>
 * The interface allows to retrieve a list of all defined editors and to obtain
 * a certain editor by name.
 * </p>
 */
public interface GomEditorProvider extends GomList<GomElement> {
	/**
	 * Retrieves the instance-specific uid of this editor provider.
	 *
	 * @return the uid as string
	 */
	String getUid();

	/**
	 * Sets the uid of this editor provider.
	 *
	 * @param uid
	 *            the string to set
	 */
	void setUid(String uid);

	/**
	 * Provides the editor at the given index.
	 *
	 * @param index
	 *            index
	 * @see java.util.List#get(int)
	 */
	@Override
	GomElement get(int index);

	/**
	 * Provides the editor based on a the editor name.
	 *
	 * @param editorname
	 *            the editor name
	 * @return the editor for the given editor name.
	 */
	GomFormElement findEditor(String editorname);

	/**
	 * Appends all configured editor names to a list.
	 *
	 * @param names
	 *            the list to which to append editor names
	 * @return the same list, after names are appended
	 */
	List<String> appendEditorNames(List<String> names);

	/**
	 * Retrieves an iterable, which iterates over the first level editors of this
	 * editor provider
	 *
	 * @return the first level editors of this editor provider as iterable
	 */
	Iterable<GomFormElement> forms();

	/**
	 * <p>
	 * Fills data set with default values.
	 * </p>
	 *
	 * @param data
	 *            Data object which is to obtain defaults
	 * @deprecated use {@link #setFormDefaults(FormData)}.
	 */
	@Deprecated
	void setDefaults(Data data);

	/**
	 * Default management.
	 *
	 * Sets the defaults described in this GomEditorProvider on the given FormData.
	 *
	 * @param formData
	 *            , not <code>null</code> the FormData to apply the default values to.
	 */
	void setFormDefaults(FormData formData);
}
