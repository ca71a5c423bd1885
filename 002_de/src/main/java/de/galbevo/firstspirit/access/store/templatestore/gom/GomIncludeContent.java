package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.firstspirit.access.editor.value.OptionFactory;
import de.galbevo.firstspirit.access.editor.value.OptionFactoryProvider;
import de.galbevo.firstspirit.store.access.contentstore.ContentOptionFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Representation of &lt;CMS_INCLUDE_CONTENT&gt; inside GOM-based metadata.
 */
@Deprecated
@GomDoc(
        description = "Configuration container for includes from content store.",
        since       = "4.0"
)
public class GomIncludeContent extends AbstractGomList<GomIncludeContent.LabelContentSource>
    implements GomIncludeConfiguration, OptionFactoryProvider, GomCheckable {

    /** Element's XML name. */
    public static final String TAG = "CMS_INCLUDE_CONTENT";

    private static final long serialVersionUID = 1L;

    private Type _type;

    private TableTemplateReference _table;

    private String _key;

    /**
     * Enumeration type for {@link #getType() type} property of {@link GomIncludeContent gom-include-content}.
     *
     * @see #getType()
     */
    @GomDoc(
            description = "Supported include types.",
            since       = "4.0"
    )
    public enum Type {

        /**
         * <p>When selected, the selection displays the entries of the table marked in
         * {@link GomIncludeContent#getTable()}.</p>
         *
         * <p>The field to identify the choice may be marked using {@link GomIncludeContent#getKey()}.</p>
         */
        @GomDoc(
                description = "Entry list inclusion.",
                since       = "4.0"
        )
        ENTRIES;
    }

    @Override
    protected String getDefaultTag() { return TAG; }

    /**
     * Provides the type of include. Currently, only entry-based includes are supported.
     */
    @GomDoc(
            description = "Type for content inclusion.",
            since       = "4.0"
    )
    @Mandatory
    public Type getType() {
        return _type;
    }

    /** Setter for property {@link #getType()}. */
    public void setType(final Type type) {
        _type = type;
    }

    /**
     * Provides the reference to a table from the associated content store.
     */
    @GomDoc(
            description = "Reference to the table template.",
            since       = "4.0"
    )
    @Mandatory
    public TableTemplateReference getTable() {
        return _table;
    }

    /** Setter for property {@link #getTable()}. */
    public void setTable(final TableTemplateReference table) {
        _table = table;
    }

    /**
     * Provides the name of the field in the table that contains the identifying property 
     * of an entry for each value in the selection. This may e.g. be a GUID of the entry.
     */
    @GomDoc(
            description = "Optional key providing the entry identifying value.",
            since       = "4.0"
    )
    public String getKey() {
        return _key;
    }

    /** Setter for property {@link #getKey()}. */
    public void setKey(final String primary) {
        _key = primary;
    }

    @Override
    public String getGuiXml() {
        // A null type makes this switch throw NullPointerException; verify() is what reports a
        // missing type properly.
        switch (getType()) {
            case ENTRIES:
                // A fixed placeholder list with one entry; the real entries come from the option
                // factory.
                return "<ENTRIES><ENTRY value=\"dummy\"/></ENTRIES>";
            default:
                throw new IllegalStateException("Illegal type '" + getType() + "' for content inclusion!");
        }
    }

    /**
     * Type and table are mandatory; the key may stay null.
     */
    @Override
    public void verify() throws IllegalStateException {
        if (getType() == null) {
            throw new IllegalStateException("Must provide a type for content inclusion!");
        }
        if (getTable() == null) {
            throw new IllegalStateException("Must provide a table for content inclusion!");
        }
    }

    @Override
    public void validate(final Context context) throws GomValidationError { /* do nothing */ }

    /*
     * Override the mapping - LABEL shall map to the following container class.
     */
    @Override
    public Map<String, Class<? extends GomElement>> getGomElementMappings() {
        // Adds LABEL to the inherited mappings so LABEL children are read as LabelContentSource.
        final Map<String, Class<? extends GomElement>> guiElementMappings = super.getGomElementMappings();
        guiElementMappings.put(LabelContentSource.TAG, LabelContentSource.class);
        return guiElementMappings;
    }

    @Override
    public OptionFactory getOptionFactory() {
        // One expression per language; if two labels share a language, the later one wins.
        final Map<String, String> expressions = new HashMap<>();
        for (final LabelContentSource source : this) {
            expressions.put(source.getLang(), source.getText());
        }
        // Needs a table, so verify() should have passed first; getTable() being null would fail
        // here.
        final ContentOptionFactory contentOptionFactory
            = new ContentOptionFactory(getTable().getName(), getKey(), expressions);
        contentOptionFactory.setLegacyMode();
        return contentOptionFactory;
    }

    /**
     * In some cases, a language dependent label must be produced from content store data. Given a concrete 
     * data set, the label may e.g. be produced as follows:
     * 
     * <pre>
     * (:if image.caption_text:)
     *     (:concat image.body_text " | " image.caption_text:)
     * (:else:)
     * 	(:union image.body_text:)
     * (:ifend:)
     * </pre>
     */
    @GomDoc(
            description = "Content-based source definition for providing a language-dependent label.",
            since       = "4.0"
    )
    public static class LabelContentSource extends AbstractGomElement implements LabelExpression, GomCheckable {

        private static final long serialVersionUID = 1L;

        /** Element's XML name. */
        public static final String TAG = "LABEL";

        /**
         * Language identifier used as the key of the label expression map.
         */
        private String _lang;

        private String _text;

        @Override
        protected String getDefaultTag() { return TAG; }

        @Override
        @GomDoc(
                description = "Language the label is provided for.",
                since       = "4.0"
        )
        @Mandatory
        public String getLang() {
            return _lang;
        }

        /** Setter for property {@link #getLang()}. */
        public void setLang(final String language) {
            _lang = language;
        }

        @Override
        @GomDoc(
                description = "Expression to be used for producing labels.",
                since       = "4.0"
        )
        @Mandatory
        public String getText() {
            return _text;
        }

        /** Setter for property {@link #getText()}. */
        public void setText(final String text) {
            _text = text;
        }

        @Override
        public void verify() throws IllegalStateException {
            // Both language and expression are required, because each label feeds one map entry.
            if (getLang() == null) {
                throw new IllegalStateException("Must provide the language the source shall provide labels for.");
            }
            if (getText() == null) {
                throw new IllegalStateException("Must provide an expression for creating the label.");
            }
        }

        @Override
        public void validate(final Context context) throws GomValidationError { /* do nothing */ }
    }
}
