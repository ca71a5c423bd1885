/*
 * Adds a language abbreviation and a template set id to the node id; the site-store and folder
 * keys both build on it.
 */
package de.galbevo.firstspirit.generate.path;

public abstract class AbstractSSNodeKey extends AbstractIDProviderKey {

	private static final long  serialVersionUID = 5162507559826618290L;
	final                 String _languageAbbreviation;
	/**
	 * FolderKey sets this to zero when it gets no template set, and that zero makes it resolve in
	 * the media store.
	 */
	final                 long   _templateSetId;

	public AbstractSSNodeKey(final long nodeId, final String languageAbbreviation, final long templateSetId) {
		super(nodeId);
		_languageAbbreviation = languageAbbreviation;
		_templateSetId = templateSetId;
	}

	@Override
	public final String getLanguageAbbreviation() {
		return _languageAbbreviation;
	}

	public final long getTemplateSetId() {
		return _templateSetId;
	}

}
