/*
 * Defines the LABELS list and its LABEL entries. Each entry pairs a language with an expression
 * used to produce that language's label. The LABEL tag is registered in the list's element
 * mappings, so the list can map LABEL children to GomLabelExpression. Each entry's verify rejects
 * a missing language or text, and validate adds no further checks.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;

import java.util.Map;

/**
 * This class contains a list of {@link de.galbevo.firstspirit.access.store.templatestore.gom.GomLabelExpressions.GomLabelExpression} objects.<br/><br/>Each
 * GomLabelExpression represents a source definition for providing a language-dependent label.
 * 
 * @since 4.2
 */
@GomDoc(
    since = "4.2",
    description = "Definitions for providing a language-dependent expressions for producing labels."
)
public class GomLabelExpressions extends AbstractGomList<GomLabelExpressions.GomLabelExpression> {

    private static final long serialVersionUID = 1L;

    public static final String TAG = "LABELS";

    @Override
    protected String getDefaultTag() {
        return TAG;
    }

    @Override
    public GomLabelExpression get(final int i) {
        // Overridden to narrow the return type to GomLabelExpression.
        return super.get(i);
    }

    @Override
    public Map<String, Class<? extends GomElement>> getGomElementMappings() {
        // Adds the LABEL tag on top of whatever mappings the superclass supplies.
        final Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();
        mappings.put(GomLabelExpression.TAG, GomLabelExpression.class);
        return mappings;
    }

    /**
     * Source definition for providing a language-dependent label.
     * 
     * @since 4.2
     */
    @GomDoc(
        since = "4.2",
        description = "Source definition for providing a language-dependent label."
    )
    public static class GomLabelExpression extends AbstractGomElement implements LabelExpression, GomCheckable {

        private static final long serialVersionUID = 1L;

        public static final String TAG = "LABEL";

        private String _lang;
        private String _text;

        @Override
        protected String getDefaultTag() {
            return TAG;
        }

        @GomDoc(
            since = "4.2",
            description = "Language the label is provided for."
        )
        @Override
        @Mandatory
        public String getLang() {
            return _lang;
        }

        public void setLang(final String language) {
            this._lang = language;
        }

        @GomDoc(
            since = "4.2",
            description = "Expression to be used for producing labels."
        )
        @Override
        @Mandatory
        public String getText() {
            return _text;
        }

        public void setText(final String text) {
            this._text = text;
        }

        @Override
        public void verify() throws IllegalStateException {
            // Enforces at runtime both fields that are annotated as mandatory.
            if (getLang() == null) {
                throw new IllegalStateException("Must provide the language the source shall provide labels for.");
            }
            if (getText() == null) {
                throw new IllegalStateException("Must provide an expression for creating the label.");
            }
        }

        /**
         * Intentionally empty: no checks beyond verify apply to an entry.
         */
        @Override
        public void validate(final GomCheckable.Context context) throws GomValidationError {
        }
    }
}
