package de.galbevo.firstspirit.access.store.templatestore.gom;

/**
 * Interface describing a list of <code>GomLangInfo</code> elements.
 */
public interface GomLangInfos extends GomList<GomLangInfo> {
    /**
     * Returns the item at the specified position in this list.
     *
     * @param index index of the item to return.
     * @return the item at the specified position in this list.
     */
    @Override
    GomLangInfo get(int index);


    /**
     * Returns the item for a given language.
     *
     * @param language the langauge to detect a match for.
     * @return the item to match the given language.
     */
    GomLangInfo get(String language);


    /**
     * Resolves the item for a given language.
     *
     * @param language the langauge to detect a match for.
     * @return the item to match the given language.
     */
    GomLangInfo resolve(String language);
}
