/*
 * Holds a fixed list of options for Swing list and combo box views, with lookup by option key and
 * one current selection. _options keeps the given order for index-based access, while
 * _mappedOptions serves key lookups, and only the constructor fills them. Selection changes are
 * announced to listeners through a contents-changed event.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.OptionModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractListModel;

public class ListOptionModel extends AbstractListModel implements OptionModel {

    private static final long serialVersionUID = 2L;
    private final List<Option> _options = new ArrayList<Option>();
    /**
     * If two options share a key, the list keeps both but this map keeps only the later one, so
     * getOption and contains see that one.
     */
    private final Map<String, Option> _mappedOptions = new HashMap<String, Option>();
    private Option _selection = null;

    public ListOptionModel() {
        this(null, null);
    }

    public ListOptionModel(final List<Option> options) {
        this(options, null);
    }

    /**
     * A null language keeps every option; otherwise options whose ignore(language) is true are
     * left out of both collections.
     */
    private ListOptionModel(final List<Option> options, final Language language) {
        if (options != null) {
            for (final Option option : options) {
                if (language == null || !option.ignore(language)) {
                    _options.add(option);
                    _mappedOptions.put(option.getKey(), option);
                }
            }
        }
    }

    @Override
    public Option getSelectedItem() {
        return _selection;
    }

    @Override
    public void setSelectedItem(final Object anItem) {
        // Anything other than an Option is looked up by its toString() as a key; an unknown key
        // gives null and so clears the selection.
        if (anItem == null || anItem instanceof Option) {
            this.setSelectedOption((Option) anItem);
        } else {
            this.setSelectedOption(this.getOption(anItem.toString()));
        }
    }

    @Override
    public void setSelectedOption(final Option option) {
        // A combo box learns of a new selection only through this event, as with the Swing models.
        if (_selection != option) {
            // The check above compares identity, so an equal but distinct Option still fires. The
            // index range -1 to -1 marks a selection change rather than a change of entries.
            _selection = option;
            this.fireContentsChanged(this, -1, -1);
        }
    }

    @Override
    public Option getSelectedOption() {
        return _selection;
    }

    @Override
    public Object getElementAt(final int index) {
        return _options.get(index);
    }

    @Override
    public int getSize() {
        return _options.size();
    }

    @Override
    public Iterator<Option> iterator() {
        return _options.iterator();
    }

    @Override
    public Option getOption(final String value) {
        return _mappedOptions.get(value);
    }

    @Override
    public int indexOf(final Option option) {
        return _options.indexOf(option);
    }

    @Override
    public boolean contains(final Option option) {
        return _mappedOptions.containsKey(option.getKey());
    }

    @Override
    public OptionModel getChildModel(final boolean strict) {
        return new ChildOptionModel(this, strict);
    }

    /**
     * Returns a model containing only the options not ignored for the given language.
     */
    public OptionModel getRestrictedModel(final Language language) {
        // The new model shares the Option objects but starts with no selection.
        return new ListOptionModel(_options, language);
    }
}
