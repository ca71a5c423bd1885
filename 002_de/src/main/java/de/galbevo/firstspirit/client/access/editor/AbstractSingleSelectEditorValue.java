/*
 * Holds a single-select field's value as one option per language. It turns a stored SEL element
 * into an option and an option back into one persistent string. Option lookups go through the
 * option model: reading a stored attribute, adopting a value and setting from text all exchange a
 * given option for the model's instance. Validation, indexing and the text accessors all act on
 * that one option.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.util.FactoryException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.SimpleEditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.InvalidValueRuntimeException;
import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.or.schema.Entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Element;

/**
 * Represents a single select field, and therefore a field providing one single option from an option list.
 */
public abstract class AbstractSingleSelectEditorValue extends AbstractOptionsEditorValue<Option> implements SimpleEditorValue {
  @Override
  public Class<Option> getValueType() {
    return Option.class;
  }

  @Override
  protected Option parseValue(Language language, HashMap<String, Element> attributes) {
    // A missing SEL element means no selection. An element named ATTR holds the value directly and
    // is looked up in the option model. Any other element is read through the base class, which
    // collects its VALUE children.
    final Element selElement = attributes.get("SEL");
    if (selElement == null) {
      return null;
    } else if ("ATTR".equals(selElement.getNodeName())) {
      return determineOption(language, parseValue(selElement));
    } else {
      return super.parseValue(language, attributes);
    }
  }

  protected boolean isEditable() {
    // While this returns false, validate rejects any option the model lacks; a subclass returning
    // true accepts options outside the model.
    return false;
  }

  @Override
  protected Option parseSelection(final Collection<String> values, final Language language) {
    // Only the first value is used; the input keeps the stored order, so the first stored value
    // wins when there are several.
    for (String string : values) {
      // If the first value is ignored for the language, the result is null; later values are not
      // tried. An empty collection also gives null.
      return getOption(string, language);
    }

    return null;
  }

  @Override
  protected Collection<String> transformSelection(Option value) {
    if (value == null) {
      // Null yields null, which formatValue writes as an empty SEL element.
      return null;
    }
    final HashSet<String> set = new HashSet<>(1);
    set.add(getPersistence(value));
    return set;
  }

  @Override
  public void validate(Language language, Option value) throws InvalidValueException {
    // Throws with the option's key when a model exists, editing is off and the model lacks the
    // option; empty values pass.
    if (!isEmpty(value) && !isEditable() && getOptionModel(language) != null && !getOptionModel(language).contains(value)) {
      throw newInvalidValueException(value.getKey());
    }
    super.validate(language, value);
  }

  @Override
  protected Option adopt(Language language, Option value) throws IllegalArgumentException {
    if (value != null && getOptionModel(language) != null) {
      // Looking up by key returns the model's own instance; if the model lacks the key, the base
      // class adopts the value.
      final Option option = getOptionModel(language).getOption(value.getKey());
      if (option != null) {
        return option;
      }
    }
    return super.adopt(language, value);
  }


  @Override
  protected Option convertIfPossible(Language language, Object value) throws IllegalArgumentException {
    if(value == null) {
      return null;
    }

    // From a collection, only the first element is converted; an empty collection becomes null
    // before the factory is asked.
    if (value instanceof Collection) {
      Collection<?> collection = (Collection<?>)value;
      if( collection.isEmpty()) {
        value = null;
      } else {
        value = collection.iterator().next();
      }
    }
    try {
      return getOptionFactory().create(value);
    } catch (FactoryException e) {
      // fall back to the default conversion below
    }
    return super.convertIfPossible(language, value);
  }

  @Override
  public String getTextValue(Language language) {
    final Option option = get(language);
    if (option == null) {
      return null;
    } else {
      return option.toString();
    }
  }

  @Override
  public void setValueFromText(Language language, String text) {
    try {
      if (text == null) {
        set(language, null);
      } else {
        final Option option = getOptionModel(language).getOption(text);
        // Text is looked up as a key. Unknown non-empty text throws, wrapped as a runtime
        // exception; empty text with no matching option clears the selection.
        if (option == null && text.length() != 0) {
          throw newInvalidValueException(text);
        }
        set(language, option);
      }
    } catch (InvalidValueException e) {
      throw new InvalidValueRuntimeException(e);
    }
  }

  @Override
  public void appendIndexData(final ValueIndexer indexer, final Language language, final boolean recursive) {
    final Option option = internalGet(language);
    if (option != null) {
      // Like the multi-select version: the label for the language and the key are indexed, and an
      // entity value is linked.
      indexer.append("value", option.getLabel(language));
      indexer.append("key", option.getKey());
      final Object value = option.getValue();
      if (value instanceof Entity) {
        indexer.associate((Entity)value);
      }
    }
  }

  @Override
  @Deprecated
  public Object getValue(Language language) {
    // Unlike the multi-select version, which joins persistent strings, this returns the option
    // object itself.
    return get(language);
  }
}
