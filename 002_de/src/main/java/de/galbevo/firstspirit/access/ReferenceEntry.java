package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;

import java.io.Serializable;

/**
 * A ReferenceEntry differs between all elements red by a RenderTemplate.
 * The following list describes all possible single elements:
 *
 * PageRef, SiteRef, MediaRef, GroupRef, PageTemplateRef, SectionTemplateRef,
 * SchedTabRef, SchedDataTabRef, SchedTransTabRef, UrlRef, CompRef, ProjectRef,
 * MediaFolderRef, PageTemplateFolderRef, SectionTemplateFolderRef,
 * GroupFolderRef, GenerationUnitRef, WorkflowRef, FormRef, ScriptRef.
 */
public interface ReferenceEntry extends Serializable, Comparable<ReferenceEntry> {
	/**
	 * Single-bit flags from 0x01 to 0x80 mark the store area and may be combined with bitwise OR.
	 */
	public static final int PAGE_STORE_REFERENCE = 0x01;
	public static final int SITE_STORE_REFERENCE = 0x02;
	public static final int MEDIA_STORE_REFERENCE = 0x04;
	public static final int TEMPLATE_STORE_REFERENCE = 0x08;
	public static final int GLOBAL_STORE_REFERENCE = 0x10;
	public static final int CONTENT_STORE_REFERENCE = 0x20;
	public static final int CONTENT_REFERENCE = 0x40;
	public static final int RELATED_PROJECT_REFERENCE = 0x80;
	/**
	 * 0x108 = 0x100 | 0x08 and 0x208 = 0x200 | 0x08, so render-template and script references also
	 * carry the template-store bit.
	 */
	public static final int RENDER_TEMPLATE_REFERENCE = 0x108;

	public static final int SCRIPT_REFERENCE = 0x208;

	/**
	 * 0x400 is its own bit, unlike the two template-based values above.
	 */
	public static final int SITE_STORE_FOLDER_REFERENCE = 0x400;

	public static final int EXTERNAL_REFERENCE = 0x800;

	/**
	 * Union of the store-area bits: 0x01|0x02|0x10|0x04|0x08|0x20|0x400 = 0x43F.
	 * CONTENT_REFERENCE, RELATED_PROJECT_REFERENCE and EXTERNAL_REFERENCE are left out.
	 */
	public static final int STORE_ELEMENT_REFERENCE = PAGE_STORE_REFERENCE |
			SITE_STORE_REFERENCE |
			GLOBAL_STORE_REFERENCE |
			MEDIA_STORE_REFERENCE |
			TEMPLATE_STORE_REFERENCE |
			CONTENT_STORE_REFERENCE |
			SITE_STORE_FOLDER_REFERENCE;

	/**
	 * Checks the given type against the references type
	 *
	 * @param type - the type to check for
	 * @return <code>true</code> if the given type matches
	 */
	boolean isType(int type);

	/**
	 * @return the flags (store area) the object is placed in
	 */
	int getType();

	/**
	 * @return the id of the referenced object
	 */
	long getId();

	/**
	 * Returns the project id of the referenced object.
	 * If the returned value greater then zero this is a external reference.
	 *
	 * @return the project id of the object, or zero if this is a internal reference
	 */
	long getProjectId();

	/**
	 * @return <code>true</code> if the referenced element is in the release status. In case this is a
	 * non store reference (e.g CompRef) this value is allways <code>false</code>
	 */
	boolean getRelease();

	/**
	 * @return the referenced object
	 */
	Object getReferencedObject();

	/**
	 * @return returns a cached fs access
	 */
	IDProvider getReferencedElement();

	/**
	 * @return the string notation for this object or <code>null</code> if none can be created
	 */
	String getReferenceString();

	/**
	 * @return the text displayed in dialog elements
	 */
	String getDisplayText();

	/**
	 * @return <code>true</code> if this object is broken
	 */
	boolean isBroken();

	/**
	 * @return <code>true</code> if this object references an object in another project
	 */
	boolean isRemote();

	/**
	 * @return the name of the other project if it's a remote reference
	 */
	String getRemote();

	/**
	 * Returns all RenderTemplate References to this ReferenceEntry
	 * In case this ReferenceEntry references a RenderTemplate
	 * All ReferenceEntries referencing this RenderTemplate are returned
	 *
	 * @return all RenderTemplate References to this ReferenceEntry or <code>null</code> if no such references exist
	 */
	ReferenceEntry[] getUsages();

	/**
	 * Return the stores.
	 */
	Store.Type getStoreType();

	/**
	 * Update the cached information.
	 */
	void refresh();

	/**
	 * If the reference is originating from a form reference type this returns
	 * a distinct category tag so the caller can validate whether the reference was made by a specific component.<p/>
	 *
	 *  If a reference entry is fetched via any other call this will return a <code>null</code> value
	 *
	 * @return the category tag or <code>null</code>
	 */
	String getCategory();
}
