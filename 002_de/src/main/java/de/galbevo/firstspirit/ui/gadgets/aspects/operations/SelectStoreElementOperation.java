package de.galbevo.firstspirit.ui.gadgets.aspects.operations;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.agency.ProjectRestriction;

import java.util.List;

/**
 * Operation to select multiple {@link IDProvider}s from multiple {@linkplain de.galbevo.firstspirit.agency.ProjectAgent Project}s
 *
 */
public interface SelectStoreElementOperation {

	/**
	 * One chosen entry: the element, the remote project name it came from, and the resolution if
	 * resolution selection was enabled.
	 */
	static interface Selection {

		IDProvider getElement();

		String getRemoteProjectName();

		Resolution getResolution();

	}


	/**
	 * The type for this operation.
	 */
	OperationType<SelectStoreElementOperation> TYPE = new OperationType<SelectStoreElementOperation>() {
	};


	/**
	 * Sets the title of the selection window.
	 *
	 * @param title of the window
	 */
	void setTitle(String title);


	/**
	 * Sets the preselect values for the operation. The preselect values are the project, the
	 * {@linkplain de.galbevo.firstspirit.access.store.IDProvider} and the
	 * {@linkplain de.galbevo.firstspirit.access.project.Resolution}.<br>
	 * <b>Note:</b> If the resolution exists in the preselected project the preselect effect will
	 * just happen.
	 *
	 * @param projectName name of the preselect project ('.' if it is the local project)
	 * @param idProvider  {@linkplain de.galbevo.firstspirit.access.store.IDProvider} to set the preselection
	 */
	void setPreselection(String projectName, IDProvider idProvider, Resolution resolution);


	/**
	 * Selects if it is possible to choose multiple {@linkplain de.galbevo.firstspirit.access.store.IDProvider}s
	 * or only one.<br>
	 * <b>Note:</b> If there are more than one preselect values and <code>multiselect</code> is false
	 * only the first choice is used as preselection. If <code>multiselect</code> is true all
	 * preselections are used.
	 *
	 * @param multiselect flag for multiple selection
	 */
	void setMultiSelect(boolean multiselect);


	/**
	 * Decides if the operation shows the {@linkplain de.galbevo.firstspirit.access.project.Resolution}
	 * tree and provide the possibility to select  {@linkplain de.galbevo.firstspirit.access.project.Resolution}s.
	 *
	 * @param resolution flag for {@linkplain de.galbevo.firstspirit.access.project.Resolution}
	 *                   selection
	 */
	void setSelectResolution(boolean resolution);

	/**
	 * Adds a {@linkplain de.galbevo.firstspirit.access.store.IDProvider} type to the whitelist.
	 * After adding the first entry, only the given elements of this list will be selectable.
	 *
	 * @param type the type to make selectable
	 */
	void addTypeToSelect(Class<?> type);


	/**
	 * Adds a {@linkplain de.galbevo.firstspirit.access.store.IDProvider} type to the blacklist.
	 * All {@linkplain de.galbevo.firstspirit.access.store.IDProvider} in this list will not be selectable.
	 *
	 * @param type the type to hide
	 */
	void addTypeToHide(Class<?> type);

	/**
	 * Adds an available project to the operation.
	 *
	 * @param projectName name of the project ('.' is the local project)
	 * @return ProjectOptions
	 */
	ProjectOptions addProject(String projectName);

	/**
	 * Add server-based restrictions to the current choice.
	 *
	 * @param restrictions Restrictions to apply.
	 */
	public void addProjectFromRestriction(final ProjectRestriction restrictions);


	/**
	 * Limits the navigation tree to folders only.
	 *
	 * @param foldersOnly flag for folders only filter
	 */
	void applyFilterFolderBased(boolean foldersOnly);


	/**
	 * Filters the selectable {@linkplain de.galbevo.firstspirit.access.store.IDProvider}s by UID.
	 *
	 * @param uidBased flag for UID based filter
	 */
	void applyFilterUidBased(boolean uidBased);


	/**
	 * Allow only leafs as preselection.
	 *
	 * @param allowLeafsOnly Allow only leaf elements if set to <code>true</code>.
	 */
	void setAllowLeafsOnly(boolean allowLeafsOnly);


	/**
	 * Set type of user selection in the project selection dialog.
	 *
	 * @param uiType type of user selection (popup, dialog or list)
	 */
	void selectUiType(SelectUiType uiType);


	/**
	 * If <tt>true</tt> is given, this will cause the underlying framework to only show those elements that
	 * have an unerrupted path from the root element.
	 *
	 * @param fromRelease <tt>true</tt> to select only elements from the release store; <tt>false</tt>
	 *                    otherwise.
	 */
	public void setSelectFromRelease(boolean fromRelease);


	/**
	 * Sets the language to entity beans
	 *
	 * @param language the requested language
	 */
	void setLanguage(Language language);


	/**
	 * Performs the operation with the given parameters and returns the
	 * {@linkplain de.galbevo.firstspirit.access.store.IDProvider}s and its properties selected by the
	 * user.<br>
	 * If the selection is cancelled, no informations will be returned.
	 *
	 * @return Selection
	 */
	List<Selection> perform();

}
