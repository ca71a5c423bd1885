/*
 * Builds labels for collections by asking another label factory for a label for each entry and
 * joining the results per language. Each ListLabel builds a language's text lazily and caches it
 * by language abbreviation.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.util.FactoryException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.Label;
import de.galbevo.firstspirit.access.editor.value.LabelFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A {@link LabelFactory} implementation that creates composite {@link Label}s from {@link Collection}s.
 *
 */
public class CollectionLabelFactory implements LabelFactory<Label> {

    /**
     * Factory for the per-entry labels; its create is called once per entry each time a language's
     * label is first built.
     */
    final LabelFactory<? extends Label> _entryLabelFactory;

    /**
     * Creates a new {@link CollectionLabelFactory} that uses the specified {@link LabelFactory} for composing the
     * compound {@link Label}s.
     *
     * @param labelFactory the factory for the labels of the collection entries
     */
    public CollectionLabelFactory(final LabelFactory<? extends Label> labelFactory) {
        _entryLabelFactory = labelFactory;
    }

    @Override
    public Label create(final Object object) throws FactoryException {
        // Any argument that is not a Collection is rejected with a FactoryException.
        if (object instanceof Collection) {
            return new ListLabel((Collection<?>) object);
        }
        throw new FactoryException("Inappropriate argument type '" + object.getClass() + "' for this factory (" + getClass() + ")!");
    }

    private class ListLabel implements Label {

        private final Collection<?> _entries;
        private final Map<String, String> _labels;

        public ListLabel(final Collection<?> entries) {
            _entries = entries;
            _labels = new HashMap<String, String>();
        }

        @Override
        public String getLabel(final Language language) {
            // Language objects are mapped to their abbreviation, so both getLabel variants share
            // one cache entry.
            return getLabel(language.getAbbreviation());
        }

        @Override
        public String getLabel(final String lang) {
            // A language's text is built on first request and reused afterwards, and putLabel can
            // replace it. An empty collection gives "(NULL)", and entries labelled "x" and "y"
            // give "[x, y]".
            if (_labels.get(lang) == null) {
                if (_entries.isEmpty()) {
                    _labels.put(lang, "(NULL)");
                } else {
                    final StringBuilder builder = new StringBuilder("[");
                    String delimiter = "";
                    for (final Object entry : _entries) {
                        // A null label from the entry factory fails here with a
                        // NullPointerException instead of being printed as "null".
                        final Label label = Objects.requireNonNull(_entryLabelFactory.create(entry));
                        builder.append(delimiter).append(label.getLabel(lang));
                        delimiter = ", ";
                    }
                    builder.append("]");
                    _labels.put(lang, builder.toString());
                }
            }
            return _labels.get(lang);
        }

        @Override
        public void putLabel(final Language language, final String label) {
            putLabel(language.getAbbreviation(), label);
        }

        @Override
        public void putLabel(final String lang, final String value) {
            _labels.put(lang, value);
        }

    }

}
