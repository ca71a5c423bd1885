/*
 * A named element with language infos. It has no default tag, since getDefaultTag returns null.
 * verify rejects an entry whose name is missing.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;

/**
 * A named entry providing language infos.
 */
@GomDoc(
    since = "4.0",
    description = "Language info providing named element."
)
public class GomLabeledNameEntry extends AbstractGomLangInfoProvider {
    private static final long serialVersionUID = 1L;

    private String _name;

    @Override
    protected String getDefaultTag() {
        return null;
    }

    @Mandatory
    @GomDoc(
        since = "2.0",
        description = "The entry's name."
    )
    public String getName() {
        return _name;
    }

    public void setName(final String name) {
        this._name = name;
    }

    @Override
    public void verify() throws IllegalStateException {
        // The name is the only required field, matching its Mandatory annotation.
        if (getName() == null) {
            throw new IllegalStateException("Must provide a name!");
        }
    }
}
