/*
 * Models an ENTRY element that holds a string value plus language-dependent information inherited
 * from the provider base class. The language information list is created lazily as
 * GomValueLangInfos on first access, and verify rejects an entry whose value was never set.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.InheritAnnotations;
import de.galbevo.common.Mandatory;

@GomDoc(description = "Language information providing entry element.", since = "3.0")
public class GomLabeledValueEntry extends AbstractGomLangInfoProvider {
    private static final long serialVersionUID = 1L;

    /**
     * The default xml tag name.
     */
    public static final String TAG = "ENTRY";

    /**
     * Stays null after the parameterless constructor until setValue is called, which makes verify
     * fail.
     */
    private String _value;


    /**
     * Parameterless constructor.
     */
    public GomLabeledValueEntry() {
    }


    /**
     * Constructs a new labeled valued entry with the given value.
     *
     * @param value the value
     */
    public GomLabeledValueEntry(String value) {
        // The value is stored as given; null is accepted here and only rejected later by verify.
        this._value = value;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected String getDefaultTag() {
        return TAG;
    }


    @GomDoc(description = "The entry's value.", since = "2.0")
    @Mandatory
    public String getValue() {
        return _value;
    }


    /**
     * Sets the value.
     *
     * @param value the value
     */
    public void setValue(final String value) {
        this._value = value;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    @InheritAnnotations
    public GomValueLangInfos getLangInfos() {
        // Creates the list on first access, so this getter never returns null and later calls
        // return the same instance.
        if (_languageInfos == null) {
            _languageInfos = new GomValueLangInfos();
        }
        // The cast relies on the inherited field holding a GomValueLangInfos, which the branch
        // above ensures when it creates the list.
        return (GomValueLangInfos) _languageInfos;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void verify() throws IllegalStateException {
        // Only a null value fails; any non-null string passes.
        if (getValue() == null) {
            throw new IllegalStateException("Must provide a value!");
        }
    }
}
