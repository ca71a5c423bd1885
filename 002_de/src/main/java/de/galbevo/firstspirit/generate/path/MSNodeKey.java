/*
 * Registry key for media URLs in the "msUrls" table, made of node id, language abbreviation and
 * resolution uid. Unused parts are stored as empty strings, so equals, hashCode and the stored
 * value never see null.
 */
package de.galbevo.firstspirit.generate.path;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.registry.key.CompositeKey;
import de.galbevo.firstspirit.registry.key.CompositeValue;

public class MSNodeKey extends AbstractIDProviderKey {

	private static final long   serialVersionUID = 2L;
	private final        String _languageAbbreviation;
	private final        String _resolutionUid;

	/**
	 * For language-dependent media the language must be non-null, since its abbreviation is read;
	 * language-independent media share one key across all languages.
	 */
	public MSNodeKey(final Media node, final Language language, final Resolution resolution) {
		super(node.getId());
		if (node.isLanguageDependent()) {
			_languageAbbreviation = language.getAbbreviation();
		} else {
			_languageAbbreviation = "";
		}
		// the resolution is only part of the key for media of type 1
		if (resolution != null && node.getType() == Media.PICTURE) {
			_resolutionUid = resolution.getUid();
		} else {
			// Any other media, or a null resolution, gets an empty uid, so one key covers every
			// resolution of that media.
			_resolutionUid = "";
		}
	}

	/**
	 * Reads the order that getKeyValue writes: index 0 is the node id, 1 the language, 2 the
	 * resolution uid.
	 */
	public MSNodeKey(CompositeValue v) {
		super((Long) v.getValue(0));
		_languageAbbreviation = (String) v.getValue(1);
		_resolutionUid = (String) v.getValue(2);
	}

	@Override
	public String getLanguageAbbreviation() {
		return _languageAbbreviation;
	}

	public String getResolutionUid() {
		return _resolutionUid;
	}

	@Override
	public CompositeKey getKeyDefinition() {
		return UrlRegistry.MS_ELEMENT_KEY;
	}

	@Override
	public String getDbName() {
		return "msUrls";
	}

	@Override
	public Store.Type getStoreType() {
		return Store.Type.MEDIASTORE;
	}

	@Override
	public String toString() {
		return "MSNodeEntry-" + _nodeId + '-' + _languageAbbreviation + '-' + _resolutionUid;
	}

	@Override
	public int hashCode() {
		// Folds the long id into an int by xoring its high and low halves, then mixes in both
		// string hashes, so keys that are equal hash equally.
		return (int)(_nodeId ^ (_nodeId >>> 32))
			   ^ _languageAbbreviation.hashCode()
			   ^ _resolutionUid.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof MSNodeKey) {
			final MSNodeKey entry = (MSNodeKey)obj;
			return _nodeId == entry.getNodeId()
				   && _languageAbbreviation.equals(entry.getLanguageAbbreviation())
				   && _resolutionUid.equals(entry.getResolutionUid());
		}
		return false;
	}

	@Override
	public CompositeValue getKeyValue() {
		return new CompositeValue(_nodeId, _languageAbbreviation, _resolutionUid);
	}

}
