package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.InheritAnnotations;
import de.galbevo.common.Mandatory;

/**
 * Script button definition container.
 *
 * @since 4.0
 */
@GomDoc(description = "Script button definition container.",
        since = "4.0")
public class GomScriptButtonEntry extends AbstractGomLangInfoProvider {

    private static final long serialVersionUID = 1L;

    public static final String TAG = "BUTTON";

    @Override
    protected String getDefaultTag() {
        return TAG;
    }

    /**
     * {@inheritDoc}
     *
     * @return list of LangInfos
     */
    @InheritAnnotations
    @Mandatory
    @Override
    public GomButtonLangInfos getLangInfos() {
        // Created lazily in the shared field; the cast below needs every code path to store a
        // GomButtonLangInfos here.
        if (_languageInfos == null) {
            _languageInfos = new GomButtonLangInfos();
        }

        return (GomButtonLangInfos) _languageInfos;
    }

    /**
     * Returns the script button script
     *
     * @return the button script
     *
     * @param lang the button language
     */
    public String script(final String lang) {
        // Returns null when no language info resolves for the given language.
        GomButtonLangInfo resolve = getLangInfos().resolve(lang);
        return resolve == null ? null : resolve.getScript();
    }

    @Override
    public void verify() throws IllegalStateException {
        // nothing to verify
    }

}
