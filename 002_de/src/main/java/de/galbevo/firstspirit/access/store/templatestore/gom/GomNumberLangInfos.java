/*
 * A typed list of GomNumberLangInfo entries. The constructor passes the element class to the
 * superclass, and the lookups by index, by language and by resolution only narrow the inherited
 * results by cast.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

public class GomNumberLangInfos extends DefaultGomLangInfos {
	private static final long serialVersionUID = 1L;

	/**
	 * Initializes a new {@link GomNumberLangInfos} instance.
	 */
	public GomNumberLangInfos() {
		super(GomNumberLangInfo.class);
	}

	@Override
	public GomNumberLangInfo get(final int index) {
		return (GomNumberLangInfo) super.get(index);
	}

	@Override
	public GomNumberLangInfo get(final String lang) {
		return (GomNumberLangInfo) super.get(lang);
	}

	@Override
	public GomNumberLangInfo resolve(final String lang) {
		return (GomNumberLangInfo) super.resolve(lang);
	}
}
