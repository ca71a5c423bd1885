/*
 * Language info collection bound to GomLabeledValueLangInfo entries. Its lookup overrides only
 * narrow the parent's results by casting, so a parent result of any other type fails with
 * ClassCastException.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

public class GomValueLangInfos extends DefaultGomLangInfos {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	public GomValueLangInfos() {
		super(GomLabeledValueLangInfo.class);
	}

	@Override
	public GomLabeledValueLangInfo get(int index) {
		return (GomLabeledValueLangInfo) super.get(index);
	}

	@Override
	public GomLabeledValueLangInfo get(String abbreviation) {
		return (GomLabeledValueLangInfo) super.get(abbreviation);
	}

	@Override
	public GomLabeledValueLangInfo resolve(String language) {
		return (GomLabeledValueLangInfo) super.resolve(language);
	}

}
