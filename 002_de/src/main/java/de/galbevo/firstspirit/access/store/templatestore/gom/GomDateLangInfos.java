/*
 * Typed collection of GomDateLangInfo entries for a date field; each override narrows the
 * superclass lookup by index, by language or by resolution with a cast to GomDateLangInfo.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

/**
 * 
 * @exclude
 *
 */
public class GomDateLangInfos extends DefaultGomLangInfos {
	private static final long serialVersionUID = 1L;

	public GomDateLangInfos() {
		super(GomDateLangInfo.class);
	}

	@Override
	public GomDateLangInfo get(final int index) {
		return (GomDateLangInfo) super.get(index);
	}

	@Override
	public GomDateLangInfo get(final String lang) {
		return (GomDateLangInfo) super.get(lang);
	}

	@Override
	public GomDateLangInfo resolve(final String lang) {
		return (GomDateLangInfo) super.resolve(lang);
	}
}
