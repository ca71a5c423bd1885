/*
 * Registry key for folder URLs in the "folderUrls" table. It is built from a folder element or
 * read back from a stored CompositeValue. Equality, hashing and the stored value all use the node
 * id, template set id and language abbreviation.
 */
package de.galbevo.firstspirit.generate.path;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.registry.key.CompositeKey;
import de.galbevo.firstspirit.registry.key.CompositeValue;

public class FolderKey extends AbstractSSNodeKey {

	private static final long serialVersionUID = 1L;

	/**
	 * A null language becomes an empty abbreviation and a null template set becomes id 0, so the
	 * key never holds null and getStoreType then picks the media store.
	 */
	public FolderKey(final IDProvider element, final TemplateSet templateSet, final Language language) {
		super(element.getId(),
				  language != null ? language.getAbbreviation() : "",
				  templateSet != null ? templateSet.getId() : 0);
	}

	/**
	 * Reads the order that getKeyValue writes: index 0 is the node id, 1 the template set id, 2
	 * the language.
	 */
	public FolderKey(CompositeValue v) {
		super((Long) v.getValue(0),
			  (String) v.getValue(2),
			  (Long) v.getValue(1));
	}

	@Override
	public CompositeKey getKeyDefinition() {
		return UrlRegistry.FOLDER_ELEMENT_KEY;
	}

	@Override
	public String getDbName() {
		return "folderUrls";
	}

	@Override
	public Store.Type getStoreType() {
		return _templateSetId == 0 ? Store.Type.MEDIASTORE : Store.Type.SITESTORE;
	}

	@Override
	public String toString() {
		return "FolderEntry-" + _nodeId + '-' + _templateSetId + '-' + _languageAbbreviation;
	}

	@Override
	public int hashCode() {
		// Folds each long into an int by xoring its high and low halves, then mixes in the
		// language hash, so equal keys hash equally.
		return (int)(_nodeId ^ (_nodeId >>> 32))
			   ^ (int)(_templateSetId ^ (_templateSetId >>> 32))
			   ^ _languageAbbreviation.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof FolderKey) {
			final FolderKey entry = (FolderKey)obj;
			return _nodeId == entry.getNodeId()
				   && _templateSetId == entry.getTemplateSetId()
				   && _languageAbbreviation.equals(entry.getLanguageAbbreviation());
		}
		return false;
	}

	@Override
	public CompositeValue getKeyValue() {
		return new CompositeValue(_nodeId, _templateSetId, _languageAbbreviation);
	}

}
