/*
 * Implements an editor value whose parsing, formatting, copying and optional features are
 * delegated to ValueEngineers, created lazily per language from one factory. The constructor takes
 * the tag and form from the context and either parses the stored XML element or clears to
 * defaults. parseDataElement turns element children into Nodes for engineer.read, and formatValue
 * turns engineer.write output back into XML text. Features such as references, matching, indexing,
 * differences, validation, form references, properties and initial presets are looked up as
 * engineer aspects. A missing aspect gives empty results or the superclass behavior.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.reference.ModelReferencingType;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.InitialPreset;
import de.galbevo.firstspirit.access.store.templatestore.gom.Preset;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.module.GadgetComponent;
import de.galbevo.firstspirit.store.access.ValueValidationSupporting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.w3c.dom.Element;

/**
 * Acts as the validation Emitter passed to ValidationSupporting aspects and supplies model
 * references through collectModelReferences.
 */
public final class EditorValueImpl<T, F extends GomFormElement> extends AbstractEditorValue<T> implements ValidationSupporting.Emitter, ModelReferencingType {

  private final ValueEngineerFactory<T, F> _factory;

  private final GadgetComponent.ValueContext<F> _context;
  /**
   * Wraps the context's broker; getBroker returns it, and every engineer context is built with it.
   */
  private final ValueEngineerBroker _broker;

  /**
   * One engineer per language, stored in a small map with two concurrency segments; Language keys
   * must be non-null, since ConcurrentHashMap rejects null.
   */
  private final ConcurrentMap<Language, ValueEngineer<T>> _engineers;

  public EditorValueImpl(final ValueEngineerFactory<T, F> factory, final GadgetComponent.ValueContext<F> context) {
    _factory = factory;

    _context = context;
    _broker = new ValueEngineerBroker(_context.getBroker());
    _engineers = new ConcurrentHashMap<Language, ValueEngineer<T>>(2, 0.75F, 2);

    final F gom = context.getGom();
    setTagName(gom.getGomElementTag());
    setForm(gom);

    // The fields above must be assigned before this point, because the overridden methods here,
    // such as getEngineer, use _factory, _context and _engineers.
    final Element value = _context.getValue();
    if (value == null) {
      // create considering defaults
      clear(true);
    } else {
      setValueNode(value);
    }
  }

  @Override
  public Class<T> getValueType() {
    return _factory.getType();
  }

  @Override
  public SpecialistsBroker getBroker() {
    return _broker;
  }

  @Override
  public F getForm() {
    return _context.getGom();
  }

  @Override
  protected DataValue getParent() {
    return _context.getContainer();
  }

  @Override
  public void initialize(SpecialistsBroker broker, DataValue parent, Element dataNode, GomFormElement formElement) {
    // Only construction through a ValueContext is supported.
    throw new UnsupportedOperationException("Deferred initialization unsupported!");
  }

  /**
   * Check-then-putIfAbsent: two threads may both call _factory.create, but only the first engineer
   * is stored, and get always returns the stored one.
   */
  private ValueEngineer<T> getEngineer(final Language language) {
    if (!_engineers.containsKey(language)) {
      // isRelease() is captured when the engineer is created and stays fixed for that cached
      // engineer.
      final ValueEngineerContext<F> context = new ValueEngineerContextImpl<F>(getBroker(), getForm(), language, isRelease());
      _engineers.putIfAbsent(language, _factory.create(context));
    }

    return _engineers.get(language);
  }

  /**
   * Only element children are turned into Nodes; text and comment children are skipped. A null
   * element, or one with no element children, yields getEmpty rather than a call to engineer.read.
   */
  @Override
  void parseDataElement(Language language, Element dataElement) {
    final ValueEngineer<T> engineer = getEngineer(language);

    final List<Node> nodes;

    if (dataElement == null) {
      // clear case
      nodes = Collections.emptyList();
    } else {
      nodes = new ArrayList<Node>();
      for (org.w3c.dom.Node child = dataElement.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (org.w3c.dom.Node.ELEMENT_NODE == child.getNodeType()) {
          nodes.add(Node.createFrom((Element) child));
        }
      }
    }

    final T value;
    if (nodes.isEmpty()) {
      value = getEmpty(language);
    } else {
      value = engineer.read(nodes);
    }

    definitelySet(language, value);
  }

  @Override
  protected T parseValue(Language language, HashMap<String, Element> attributes) {
    // stub
    throw new UnsupportedOperationException();
  }

  /**
   * Unset and null values both format as an empty string. A single node is serialized directly,
   * while several are concatenated into a buffer presized at 32 characters per node. Zero nodes
   * also end as an empty string.
   */
  @Override
  protected String formatValue(Language language) {
    if (isSet(language)) {
      final T t = get(language);

      if (t == null) {
        return "";
      }

      final List<Node> nodes = getEngineer(language).write(t);
      if (nodes.size() == 1) {
        return nodes.get(0).toXml();
      } else {
        final StringBuffer buffer = new StringBuffer(nodes.size() * 32);
        try {
          for (Node node : nodes) {
            node.toXml(buffer);
          }
        } catch (IOException e) {
          // Writing into an in-memory StringBuffer is not expected to raise IOException, so it is
          // rethrown unchecked.
          throw new IllegalStateException(e); // should never happen
        }

        return buffer.toString();
      }
    }

    return "";
  }

  @Override
  public T get(Language language) {
    // Language-independent values come back as an engineer copy on every call, while
    // language-dependent values are returned as stored.
    final T value = super.get(language);
    if (value != null && !isLanguageDependent()) {
      return getEngineer(language).copy(value);
    }
    return value;
  }

  /**
   * Returns null if this value is itself the default or the form has no other default value.
   * Otherwise it takes the default's value for the language, falling back to FALLBACK_LANGUAGE
   * only when the default is language dependent, and copies it through the engineer.
   */
  @Override
  protected T getDefault(Language language) {
    final GomFormElement form = (GomFormElement) getForm();

    if (isDefault()) {
      // avoid endless circle of defaults
      return null;
    }

    // take care of meta values
    if (isMeta()) {
      // The parameter is reassigned, so the engineer for FALLBACK_LANGUAGE also performs the copy
      // at the end.
      language = FALLBACK_LANGUAGE;
    }

    // get default value
    @SuppressWarnings("unchecked")
    final EditorValue<T> defaultEditorValue = (EditorValue<T>) form.getDefaultValue();
    if (defaultEditorValue == null || defaultEditorValue == this) {
      return null;
    }

    // take care of non-language dependent values
    T value = null;
    if (defaultEditorValue.isSet(language)) {
      value = defaultEditorValue.get(language);
    } else if (defaultEditorValue.isLanguageDependent()) {
      value = defaultEditorValue.get(FALLBACK_LANGUAGE);
    }

    // copy possible value
    if (value != null) {
      value = getEngineer(language).copy(value);
    }

    return value;
  }

  @Override
  protected T getEmpty(Language language) {
    return getEngineer(language).getEmpty();
  }

  @Override
  public boolean isEmpty(T value) {
    // Null always counts as empty; otherwise whichever engineer getAnyEngineer returns decides, so
    // emptiness is treated as independent of language.
    return null == value || getAnyEngineer().isEmpty(value);
  }

  /**
   * Returns the first cached engineer in the map's unspecified iteration order, and creates one
   * for the master language only when none is cached yet.
   */
  private ValueEngineer<T> getAnyEngineer() {
    for (ValueEngineer<T> engineer : _engineers.values()) {
      return engineer;
    }

    return getEngineer(getMasterLanguage());
  }

  @Override
  protected T handlePreset(Language language, Preset preset) {
    // An initial value is produced only for an unset language under an InitialPreset created on
    // this occasion, and only when the engineer has an InitialValueProviding aspect.
    if (isUnset(language) && preset instanceof InitialPreset && ((InitialPreset) preset).isCreated()) {
      final InitialValueProviding<T> aspect = (InitialValueProviding<T>) getEngineer(language).getAspect(InitialValueProviding.TYPE);

      return aspect == null ? null : aspect.onCreation();
    }

    return null;
  }

  @Override
  protected List<Reference> findReferences(final T element, final Language language) {
    // The aspect comes from the mapped language's engineer, but references are collected from the
    // value stored for the requested language.
    final ReferenceContaining<T> referenceContaining =
            (ReferenceContaining<T>) getEngineer(getMappedLanguage(language)).getAspect(ReferenceContaining.TYPE);
    if (referenceContaining != null) {
      final List<Reference> result = referenceContaining.collectReferences(internalGet(language));
      if (result != null) {
        return result;
      }
    }

    return Collections.emptyList();
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<? extends Match> getMatches(final Language language, final Request request) {
    final T value = internalGet(language);
    // A missing value or request, a missing aspect, or a null aspect result all yield an empty
    // list.
    if (value != null && request != null) {
      final MatchSupporting<T> matchSupporting = (MatchSupporting<T>) getEngineer(language).getAspect(MatchSupporting.TYPE);
      if (matchSupporting != null) {
        final List<? extends Match> result = matchSupporting.getMatches(request, value);
        if (result != null) {
          return result;
        }
      }
    }

    return Collections.emptyList();
  }

  @Override
  public void appendIndexData(ValueIndexer indexer, Language language, boolean recursive) {
    final T value = internalGet(language);
    // Nothing is appended unless a value is present and the engineer supports
    // ReferenceAwareValueIndexSupporting.
    if (value != null) {
      final ReferenceAwareValueIndexSupporting<T> indexSupporting =
              (ReferenceAwareValueIndexSupporting<T>) getEngineer(language).getAspect(ReferenceAwareValueIndexSupporting.TYPE);
      if (indexSupporting != null) {
        indexSupporting.appendIndexData(indexer, value, recursive);
      }
    }
  }

  @Override
  public List<Difference> contrastWith(Language language, Object oldValue) {
    // The aspect path is used only when oldValue has the value type, a current value exists and
    // the engineer supports DifferenceComputing. In every other case the superclass handles the
    // comparison.
    if (oldValue != null && getValueType().isInstance(oldValue)) {
      final T actualValue = internalGet(language);
      if (actualValue != null) {
        // just ask real engineer
        final DifferenceComputing<T> aspect = (DifferenceComputing<T>) getEngineer(language).getAspect(DifferenceComputing.TYPE);

        if (aspect != null) {
          final List<Difference> result = aspect.computeDifferences(actualValue, getValueType().cast(oldValue));
          // A null or empty aspect result becomes one NONE difference carrying the current value,
          // so this path never returns an empty list.
          if (result != null && !result.isEmpty()) {
            return result;
          }
          return Collections.singletonList(new Difference(actualValue, Modification.NONE));
        }
      }
    }

    // default
    return super.contrastWith(language, oldValue);
  }

  @Override
  public void validate(final Language language, final T value) throws InvalidValueException {
    // Superclass checks run first; if they throw, the aspect is never consulted.
    super.validate(language, value);
    final ValidationSupporting<T> aspect = (ValidationSupporting<T>) getEngineer(language).getAspect(ValidationSupporting.TYPE);

    if (aspect != null) {
      // The aspect reports problems through signalInvalidValue on this object, which throws
      // InvalidValueException.
      aspect.validate(value, this);
    }
  }

  @Override
  public Iterable<? extends Reference> collectModelReferences() {
    // Form references are gathered through the master language's engineer; without the aspect the
    // result is an empty set.
    final ValueEngineer<T> valueEngineer = getEngineer(getMasterLanguage());

    final FormReferenceContaining<F> aspect = (FormReferenceContaining<F>) valueEngineer.getAspect(FormReferenceContaining.TYPE);
    if (aspect == null) {
      return Collections.emptySet();
    }

    return aspect.collectFormReferences(getForm());
  }

  @Override
  public Object getValue(Language language) {
    return get(language);
  }

  @Override
  public void signalInvalidValue(String message) throws InvalidValueException {
    throw new InvalidValueException(this, message);
  }

  @Override
  protected Object getProperty(T actualValue, String name, Language language) throws ValueValidationSupporting.PropertiesNotSupportedException, ValueValidationSupporting.UnsupportedPropertyException {
    // The aspect's UnsupportedPropertyException is translated into the validation variant,
    // carrying the form name and the property name; without the aspect the superclass answers.
    final PropertyProviding<T> aspect = (PropertyProviding<T>) getEngineer(language).getAspect(PropertyProviding.TYPE);
    if (aspect != null) {
      try {
        return aspect.getProperty(actualValue, name);
      } catch (PropertyProviding.UnsupportedPropertyException e) {
        throw new ValueValidationSupporting.UnsupportedPropertyException(getForm().name(), name, e);
      }
    }

    return super.getProperty(actualValue, name, language);
  }
}
