/*
 * Holds a multi-select field's value as a set of options per language and converts it to and from
 * the stored list of persistent strings. Parsing resolves each stored string to an option, takes
 * the option model's instance when a real form exists, and fills a NotifyingSet from getEmpty.
 * That set's ordering comes from OptionComparator unless the form keeps insertion order. The
 * value-change injector keeps the stored set in step with edits and swaps added options for the
 * model's instances. Validation, indexing, gadget properties and the legacy string value all read
 * the same per-language set.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.base.Logging;
import de.galbevo.common.event.NotifyingSet;
import de.galbevo.common.event.ValueChangeEvent;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.SortOrder;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.editor.value.OptionModel;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomSelect;
import de.galbevo.firstspirit.store.access.ValueValidationSupporting;
import de.galbevo.firstspirit.ui.gadgets.GadgetProperty;
import de.galbevo.or.schema.Entity;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class AbstractMultiSelectEditorValue extends AbstractOptionsEditorValue<Set<Option>> {
  @Override
  public Class<Set<Option>> getValueType() {
    //noinspection unchecked
    return (Class<Set<Option>>) (Class) Set.class;
  }

  @Override
  public Class<?> getContentType() {
    return Option.class;
  }

  @Override
  protected Set<Option> parseSelection(final Collection<String> selection, Language language) {
    final AbstractGomSelect form = getForm();
    // A blank form counts as no form, so options from the factory are kept as they are and not
    // replaced by model instances.
    final boolean hasForm = form != null && !EditorValueFactory.isBlankForm(form);
    // The LinkedHashSet drops duplicate strings and keeps the stored order until the sorted
    // NotifyingSet is filled at the end.
    Set<Option> options = new LinkedHashSet<>(selection.size());
    for (String string : selection) {
      // Null means the key is null or the option is ignored for this language, and such entries
      // are skipped without logging.
      Option option = getOption(string, language);
      if (option != null) {
        if (hasForm) {
          // take the option instance from the option model
          option = getOptionModel(language).getOption(string);
        }
        if (option != null) {
          try {
            // A failing add is logged at debug level, so one bad entry drops only that option and
            // not the whole selection.
            options.add(option);
          } catch (RuntimeException e) {
            Logging.logDebug("Failed adding option '" + string + "': " + e.getMessage(), e, getClass());
          }
        } else {
          Logging.logDebug("Ignored undefined option '" + string + "'!", getClass());
        }
      }
    }
    // Filling a fresh set from getEmpty applies the form's sort order to the parsed options.
    NotifyingSet<Option> parsed = getEmpty(language);
    parsed.addAll(options);
    return parsed;
  }

  @Override
  protected Collection<String> transformSelection(Set<Option> selection) {
    // A null selection yields an empty collection, so formatValue writes an empty SEL element.
    if (selection == null) {
      return new HashSet<>();
    }
    Set<String> transformed = new LinkedHashSet<>(selection.size());
    for (Option option : selection) {
      // Options sharing one persistent string collapse into a single entry.
      transformed.add(getPersistence(option));
    }
    return transformed;
  }

  @Override
  public void validate(Language language, Set<Option> value) throws InvalidValueException {
    // Validation is skipped when the set is empty or no option model exists; otherwise the first
    // option missing from the model throws with its key.
    if (!isEmpty(value) && getOptionModel(language) != null) {
      for (Option option : value) {
        if (!getOptionModel(language).contains(option)) {
          throw newInvalidValueException(option.getKey());
        }
      }
    }
    super.validate(language, value);
  }

  @Override
  protected Set<Option> adopt(Language language, Set<Option> value) throws IllegalArgumentException {
    if (value == null) {
      return null;
    }
    Set<Option> options = internalGet(language);
    // Adopting the stored set into itself must return early, because copy clears the target before
    // adding and would empty it.
    if (value == options) {
      return options;
    }
    return copy(value, options);
  }

  @Override
  protected Set<Option> copy(Set<Option> from, Set<Option> to) {
    if (from == null) {
      return null;
    }
    if (to == null) {
      // Without a target, the new set uses a comparator built for a null language.
      to = getEmpty(null);
    } else {
      // Reusing the existing set keeps its identity, so code holding that instance sees the new
      // contents.
      to.clear();
    }

    to.addAll(from);
    return to;
  }

  @Override
  protected ValueChangeInjector<Set<Option>> createValueChangeInjector(final Language language) {
    return new ValueChangeInjector<Set<Option>>(this, language) {
      // Marks, per thread, the options being replaced at the moment, so the remove and add in
      // replaceOption do not replace the same option again.
      private ThreadLocal<Set<Option>> _replacing = new ThreadLocal<>();

      private Set<Option> replacingOptions() {
        Set<Option> options = _replacing.get();
        if (options == null) {
          options = new HashSet<>();
          _replacing.set(options);
        }

        return options;
      }

      @Override
      public void save(ValueChangeEvent event) {
        Set<Option> value = AbstractMultiSelectEditorValue.this.internalGet(language);
        // If the injector's value is not the stored instance, it is stored first; an invalid value
        // is dropped silently.
        if (getValue() != value) {
          try {
            AbstractMultiSelectEditorValue.this.set(language, getValue());
          } catch (InvalidValueException ignored) {
          }
        }

        if (event.getFeature() instanceof Option) {
          // Only an option added to the set (new value true) is swapped; a removal needs no model
          // instance.
          boolean isMember = ((Boolean)event.getNewValue());
          if (isMember) {
            Option given = (Option)event.getFeature();
            if (!replacingOptions().contains(given)) {
              replacingOptions().add(given);
              replaceOption(given);
              replacingOptions().remove(given);
            }
          }
        } else if (event.getFeature() instanceof Collection) {
          Collection<?> objects = (Collection<?>)event.getFeature();
          List<Option> options = new LinkedList<>();
          for (Object option : objects) {
            // Every element of a collection feature is cast to Option, so any other element type
            // fails here.
            options.add((Option)option);
          }
          replacingOptions().addAll(options);
          for (Option given : options) {
            replaceOption(given);
          }
          replacingOptions().removeAll(options);
        }
      }

      private void replaceOption(Option given) {
        // The model instance is found by key; if the given object is already that instance,
        // nothing changes.
        Option option = AbstractMultiSelectEditorValue.this.getOptionModel(language).getOption(given.getKey());
        if (option != null && option != given) {
          // new option is in to/in from model
          getValue().remove(given);
          getValue().add(option);
        }
      }
    };
  }

  @Override
  protected NotifyingSet<Option> getEmpty(final Language language) {
    return new NotifyingSet<>(getComparator(language));
  }

  @Override
  public boolean isEmpty(Set<Option> value) {
    // The empty set counts as empty as well as whatever the base class treats as empty.
    return super.isEmpty(value) || value.isEmpty();
  }

  private Comparator<? super Option> getComparator(Language language) {
    final AbstractGomSelect form = getForm();
    // Null is returned when there is no form or the form keeps insertion order, so the
    // NotifyingSet gets no comparator.
    if (form != null && form.sortOrder() != SortOrder.KEEP_ORDER) {
      return new OptionComparator(language);
    }

    return null;
  }

  /**
   * Orders options by their position in the option model when a real form exists, and by key
   * otherwise. Model and form state are read on the first comparison and then cached.
   */
  protected class OptionComparator implements Comparator<Option> {
    private OptionModel _comparatorModel;
    private final Language _language;
    private boolean _hasForm;

    OptionComparator(Language language) {
      _language = language;
    }

    public int compare(Option o1, Option o2) {
      if (o1 == o2) {
        if (o1 == null) {
          // Two nulls throw, as Comparator allows; two references to the same option are equal.
          throw new NullPointerException();
        } else {
          return 0;
        }
      }

      OptionModel options = getComparatorModel();

      if (_hasForm) {
        int o1index = options.indexOf(o1);
        int o2index = options.indexOf(o2);

        // Options missing from the model sort before those in it. For example, with model [a, b,
        // c], compare(c, a) gives 2 - 0 = 2, so a comes first.
        if (o1index == -1) {
          return o2index == -1 ? 1 : -1;
        }
        if (o2index == -1) {
            return 1;
        }
        return o1index - o2index;
      }

      // Without a form, the keys decide the order through Objects.compare.
      return Objects.compare(o1.getKey(), o2.getKey());
    }

    private OptionModel getComparatorModel() {
      if (_comparatorModel == null) {
        final AbstractGomSelect form = AbstractMultiSelectEditorValue.this.getForm();
        _hasForm = form != null && !EditorValueFactory.isBlankForm(form);
        _comparatorModel = AbstractMultiSelectEditorValue.this.getOptionModel(_language);
      }

      return _comparatorModel;
    }
  }

  @Override
  protected Set<Option> convertIfPossible(Language language, Object value) throws IllegalArgumentException {
    // A collection is turned into an array so both input kinds share the array branch.
    if (value instanceof Collection) {
      value = ((Collection)value).toArray();
    }

    if (value instanceof Object[]) {
      Object[] objects = (Object[])value;

      // The converted options go into a plain HashSet, which has no defined order; sorting happens
      // only when adopt copies them into the stored set.
      Set<Option> selections = new HashSet<>();
      for (Object selection : objects) {
        Option option = getOptionFactory().create(selection);
        selections.add(option);
      }
      return selections;
    }

    return super.convertIfPossible(language, value);
  }

  @Override
  public void appendIndexData(final ValueIndexer indexer, final Language language, final boolean recursive) {
    final Set<Option> options = internalGet(language);
    if (options != null && !options.isEmpty()) {
      for (final Option option : options) {
        // Each option adds its label for the language and its key, and also links its entity when
        // the option's value is one.
        indexer.append("value", option.getLabel(language));
        indexer.append("key", option.getKey());
        final Object value = option.getValue();
        if (value instanceof Entity) {
          indexer.associate((Entity)value);
        }
      }
    }
  }

  @Override
  protected Object getProperty(final Set<Option> options, final String name, final Language language) throws ValueValidationSupporting.PropertiesNotSupportedException, ValueValidationSupporting.UnsupportedPropertyException {
    // add properties summarizing the entries
    if (GadgetProperty.SIZE.hasName(name)) {
      // SIZE of a null selection is 0, and ENTRIES gives an empty key set.
      return options == null ? 0 : options.size();
    } else if (GadgetProperty.ENTRIES.hasName(name)) {
      final HashSet<String> keys = new HashSet<>();
      // fill keys only if there are values
      if (options != null) {
        for (final Option option : options) {
          keys.add(option.getKey());
        }
      }
      return keys;
    } else {
      return super.getProperty(options, name, language);
    }
  }

  @Override
  @Deprecated
  public Object getValue(Language language) {
    // joins the persistent keys of the selection, separated by commas
    final Collection<String> selection = transformSelection(get(language));
    // For a selection persisted as "a" and "b" the result is "a,b"; an empty or null selection
    // gives an empty string.
    final StringBuilder builder = new StringBuilder();
    for (final String value : selection) {
      if (builder.length() > 0) {
        builder.append(',');
      }
      builder.append(value);
    }
    return builder.toString();
  }
}
