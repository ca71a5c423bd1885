/*
 * Models the CMS_LABEL element: an optional name, bold, italic and size settings, and language
 * infos. The annotated getters describe the element for documentation. bold(), italic() and size()
 * turn unset values into effective ones, and verify insists on a fallback label for language "*".
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.InheritAnnotations;
import de.galbevo.common.Mandatory;
import de.galbevo.firstspirit.common.number.PositiveInteger;
import de.galbevo.firstspirit.common.text.Designator;

/**
 * A generic label with language-dependent texts.
 * 
 * @since 4.0
 */
@GomDoc(
    since="4.0",
    description = "Displays a label."
)
public class GomLabel extends AbstractGomLangInfoProvider implements GomNameable {

    private static final long serialVersionUID = 1L;

    public static final String TAG = "CMS_LABEL";

    private Designator _name;
    private YesNo _bold;
    private YesNo _italic;
    private PositiveInteger _size;

    @Override
    protected String getDefaultTag() {
        return TAG;
    }

    @GomDoc(
        since="4.2",
        description = "The name identifying the form element"
    )
    @Override
    public Designator getName() {
        return _name;
    }

    @Override
    public void setName(final Designator name) {
        this._name = name;
    }

    @GomDoc(
        since="4.0",
        description = "Define bold display mode of label."
    )
    @Default("YES")
    public YesNo getBold() {
        return _bold;
    }

    public void setBold(final YesNo bold) {
        this._bold = bold;
    }

    @GomDoc(
        since="4.0",
        description = "Define italic display mode of label."
    )
    @Default("NO")
    public YesNo getItalic() {
        return _italic;
    }

    public void setItalic(final YesNo italic) {
        this._italic = italic;
    }

    @GomDoc(
        since="4.0",
        description = "Define size for displaying the label."
    )
    @Default("12")
    public PositiveInteger getSize() {
        return _size;
    }

    public void setSize(final PositiveInteger size) {
        this._size = size;
    }

    @InheritAnnotations
    @Mandatory
    @Override
    public DefaultGomLangInfos getLangInfos() {
        // Overridden only to mark the language infos as mandatory and to add InheritAnnotations.
        // It adds no behaviour.
        return super.getLangInfos();
    }

    @Override
    public String name() {
        // Returns null when no name is set.
        return _name == null ? null : _name.toString();
    }

    public boolean bold() {
        // An unset value counts as bold, because only an explicit NO turns bold off.
        return getBold() != YesNo.NO;
    }

    public boolean italic() {
        // Only an explicit YES enables italic, so null means not italic.
        return getItalic() == YesNo.YES;
    }

    public int size() {
        // An unset size falls back to 12.
        if (getSize() == null) {
            return 12;
        }
        return getSize().intValue();
    }

    @Override
    public void verify() throws IllegalStateException {
        // Labels for other languages are optional, but the "*" entry must exist and carry a label.
        final GomLangInfo langInfo = getLangInfos().get("*");
        if (langInfo == null || langInfo.getLabel() == null) {
            throw new IllegalStateException("Must provide at least the fallback label (for lang='*')!");
        }
    }
}
