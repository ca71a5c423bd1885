package de.galbevo.firstspirit.service.ppool;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.Store.Type;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFolder;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentStoreRoot;
import de.galbevo.firstspirit.access.store.globalstore.GlobalStoreRoot;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.pagestore.PageStoreRoot;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.store.access.StoreElements;

import javax.swing.Icon;

/**
 * The enum Element types.
 */
public enum PackagePoolItemTypes {
	/**
	 * Pages store element types.
	 */
	PageFolder(Type.PAGESTORE, de.galbevo.firstspirit.access.store.pagestore.PageFolder.class),
	/**
	 * The Page.
	 */
	Page(Type.PAGESTORE, de.galbevo.firstspirit.access.store.pagestore.Page.class),

	/**
	 * Medias store element types.
	 */
	Media(Type.MEDIASTORE, de.galbevo.firstspirit.access.store.mediastore.Media.class),
	/**
	 * The Media folder.
	 */
	MediaFolder(Type.MEDIASTORE, de.galbevo.firstspirit.access.store.mediastore.MediaFolder.class),

	/**
	 * Sitess store element types.
	 */
	SiteFolder(Type.SITESTORE, de.galbevo.firstspirit.access.store.sitestore.PageRefFolder.class),
	/**
	 * The Page ref.
	 */
	PageRef(Type.SITESTORE, de.galbevo.firstspirit.access.store.sitestore.PageRef.class),

	/**
	 * Contents store element types.
	 */
	Content(Type.CONTENTSTORE, Content2.class),

	/**
	 * Templates store element types.
	 */
	PageTemplate(Type.TEMPLATESTORE, de.galbevo.firstspirit.access.store.templatestore.PageTemplate.class),
	/**
	 * The Section template.
	 */
	SectionTemplate(Type.TEMPLATESTORE, de.galbevo.firstspirit.access.store.templatestore.SectionTemplate.class),
	/**
	 * The Link template.
	 */
	LinkTemplate(Type.TEMPLATESTORE, de.galbevo.firstspirit.access.store.templatestore.LinkTemplate.class),
	/**
	 * The Link template folder.
	 */
	LinkTemplateFolder(Type.TEMPLATESTORE, de.galbevo.firstspirit.access.store.templatestore.LinkTemplateFolder.class),
	/**
	 * The Format template.
	 */
	FormatTemplate(Type.TEMPLATESTORE, de.galbevo.firstspirit.access.store.templatestore.FormatTemplate.class),
	/**
	 * The Table format template.
	 */
	TableFormatTemplate(Type.TEMPLATESTORE, de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate.class),
	/**
	 * The Style template.
	 */
	StyleTemplate(Type.TEMPLATESTORE, de.galbevo.firstspirit.access.store.templatestore.StyleTemplate.class),
	/**
	 * The Script.
	 */
	Script(Type.TEMPLATESTORE, de.galbevo.firstspirit.access.store.templatestore.Script.class),
	/**
	 * The Scheme.
	 */
	Scheme(Type.TEMPLATESTORE, de.galbevo.firstspirit.access.store.templatestore.Schema.class),
	/**
	 * The Query.
	 */
	Query(Type.TEMPLATESTORE, de.galbevo.firstspirit.access.store.templatestore.Query.class),
	/**
	 * The Table template.
	 */
	TableTemplate(Type.TEMPLATESTORE, de.galbevo.firstspirit.access.store.templatestore.TableTemplate.class),
	/**
	 * The Workflow.
	 */
	Workflow(Type.TEMPLATESTORE, de.galbevo.firstspirit.access.store.templatestore.Workflow.class),
	/**
	 * Each constant pairs a store type with the API interface its elements implement; getStoreIcon
	 * relies on the store type and the other getters on the class.
	 */
	;

	private final Store.Type _storeType;
	private final Class<? extends StoreElement> _clazz;

	PackagePoolItemTypes(Store.Type storeType, Class<? extends StoreElement> clazz) {
		_storeType = storeType;
		_clazz = clazz;
	}

	/**
	 * Gets the clazz of the store element
	 * @return the clazz for the store element
	 */
	public Class<? extends StoreElement> getClazz() {
		return _clazz;
	}

	/**
	 * Gets the Icon of the store element
	 * @return the icon for the store element
	 */
	public Icon getIcon() {
		return StoreElementIcons.getIcon(getClazz());
	}



	/**
	 * Gets Icon the element store
	 * @return  the icon for the enclosing store
	 */
	public Icon getStoreIcon() {
		// GLOBALSTORE is handled for completeness although no constant uses it; a store type with
		// no case leaves rootClass null.
		Class<? extends StoreElement> rootClass = null;
		switch (_storeType) {
			case CONTENTSTORE:
				rootClass = ContentStoreRoot.class;
				break;
			case GLOBALSTORE:
				rootClass = GlobalStoreRoot.class;
				break;
			case MEDIASTORE:
				rootClass = MediaStoreRoot.class;
				break;
			case PAGESTORE:
				rootClass = PageStoreRoot.class;
				break;
			case SITESTORE:
				rootClass = SiteStoreRoot.class;
				break;
			case TEMPLATESTORE:
				rootClass = TemplateStoreRoot.class;
				break;
		}
		return StoreElementIcons.getIcon(rootClass);
	}

	/**
	 * Gets the ressource key of the store element
	 * @return  the ressource key for the store element
	 */
	public String getRessourceKey() {
		return StoreElements.getFeatures(getClazz()).getResourceKey();
	}

	/**
	 * determines if the store element is a folder
	 * @return true if the store element is a folder
	 */
	public boolean isFolder() {
		// True for any class that extends StoreElementFolder, such as PageFolder or MediaFolder;
		// Content2 and templates depend on their interface hierarchy.
		return StoreElementFolder.class.isAssignableFrom(getClazz());
	}
}
