/*
 * Registry key for site-store page URLs in the "ssUrls" table. Besides node id, template set and
 * language, it holds the page params suffix, so different page params of the same node get
 * separate entries.
 */
package de.galbevo.firstspirit.generate.path;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.registry.key.CompositeKey;
import de.galbevo.firstspirit.registry.key.CompositeValue;

public class SSNodeKey extends AbstractSSNodeKey {

	private static final long serialVersionUID = 2L;

	private final String _pageParamsSuffix;

	public SSNodeKey(final ContentProducer node, final TemplateSet templateSet, final Language language,
		final PageParams pageParams) {
		this(node.getId(), templateSet, language, pageParams);
	}

	/**
	 * Template set, language and page params must all be non-null, as each is dereferenced; unlike
	 * FolderKey there is no empty fallback.
	 */
	public SSNodeKey(final long id, final TemplateSet templateSet, final Language language,
		final PageParams pageParams) {
		super(id, language.getAbbreviation(), templateSet.getId());
		_pageParamsSuffix = pageParams.getPageSuffix();
	}

	/**
	 * Reads the order that getKeyValue writes: index 0 is the node id, 1 the template set id, 2
	 * the language, 3 the page params suffix.
	 */
	public SSNodeKey(final CompositeValue v) {
		super((Long)v.getValue(0),
			  (String)v.getValue(2),
			  (Long)v.getValue(1)
		);
		_pageParamsSuffix = (String)v.getValue(3);
	}

	@Override
	public CompositeKey getKeyDefinition() {
		return UrlRegistry.SS_ELEMENT_KEY;
	}

	@Override
	public String getDbName() {
		return "ssUrls";
	}

	@Override
	public final Store.Type getStoreType() {
		return Store.Type.SITESTORE;
	}

	@Override
	public String toString() {
		return "SSNodeEntry-" + _nodeId + '-' + _templateSetId + '-' +
			   _languageAbbreviation + '-' + _pageParamsSuffix;
	}

	@Override
	public int hashCode() {
		return (int)(_nodeId ^ (_nodeId >>> 32))
			   ^ (int)(_templateSetId ^ (_templateSetId >>> 32))
			   ^ _languageAbbreviation.hashCode() ^ _pageParamsSuffix.hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof SSNodeKey && _equals((SSNodeKey)o);
	}

	/**
	 * Two keys match only when all four parts match, so the same node with another suffix is a
	 * distinct URL entry.
	 */
	private boolean _equals(final SSNodeKey o) {
		return _nodeId == o._nodeId
			   && _templateSetId == o._templateSetId
			   && _languageAbbreviation.equals(o._languageAbbreviation)
			   && _pageParamsSuffix.equals(o._pageParamsSuffix);
	}

	@Override
	public CompositeValue getKeyValue() {
		return new CompositeValue(_nodeId, _templateSetId, _languageAbbreviation, _pageParamsSuffix);
	}
}
