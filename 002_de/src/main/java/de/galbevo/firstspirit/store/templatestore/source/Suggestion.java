package de.galbevo.firstspirit.store.templatestore.source;

import de.galbevo.common.util.NullSafe;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A single suggestion entry.
 */
public class Suggestion {

    /**
     * The label shown for the suggestion.
     */
    public final String    label;
    /**
     * The search string to use for incrementally displaying suggestions.
     */
    public final String    search;
    /**
     * The value to display as actual insertion for the suggestion.
     */
    public final String    value;
    /**
     * The plain text description used as help.
     */
    public final String    description;
    /**
     * The flag marking the suggestion as deprecated.
     */
    public final boolean   deprecated;
    /**
     * The suggestion (snippet) content.
     */
    public final SuggestionContent content;
    /**
     * The callback to execute when using the suggestion.
     */
    public final Runnable  callback;

    /**
     * Instances are created only through Builder; every field is optional and may be null.
     */
    private Suggestion(final String label, final String search, final String value, final String description, final boolean deprecated, final SuggestionContent content, final Runnable callback) {
        this.label = label;
        this.search = search;
        this.value = value;
        this.description = description;
        this.deprecated = deprecated;
        this.callback = callback;
        this.content = content;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return label;
    }

    public static class Builder {

        private String             _label;
        private String             _search;
        private String             _value;
        private String             _description;
        private boolean            _deprecated;
        private SuggestionContent  _content;
        private Runnable           _callback;

        public Builder label(final String label) {
            _label = label;
            return this;
        } 

        public Builder search(final String search) {
            _search = search;
            return this;
        }

        public Builder value(final String value) {
            _value = value;
            return this;
        }

        public Builder description(final String description) {
            _description = description;
            return this;
        }

        public Builder deprecated(final boolean deprecated) {
            _deprecated = deprecated;
            return this;
        }

        public Builder content(final SuggestionContent content) {
            _content = content;
            return this;
        }

        public Builder callback(final Runnable callback) {
            _callback = callback;
            return this;
        }

        public Suggestion create() {
            // Any field that was not set stays null, and deprecated stays false.
            return new Suggestion(_label, _search, _value, _description, _deprecated, _content, _callback);
        }
    }

    /**
     * The utility suggestion comparator, sorting suggestions by name.
     */
    public static class SortByName implements Comparator<Suggestion>, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public int compare(final Suggestion o1, final Suggestion o2) {
            // search takes precedence over label for sorting. If both are null,
            // compareToIgnoreCase throws a NullPointerException.
            final String name1 = NullSafe.nvl(o1.search, o1.label);
            final String name2 = NullSafe.nvl(o2.search, o2.label);
            return name1.compareToIgnoreCase(name2);
        }
    }
}
