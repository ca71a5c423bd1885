/*
 * Builds cloning and comparison strategies for a form element's value, choosing them by what the
 * element's gadget component offers. Both getCloner and getContrastor first resolve the
 * component's value mediator factory from the element's tag. If that factory is
 * ValueEngineerBased, they build a value engineer for the given language and release flag.
 * Otherwise, or when the engineer lacks the needed aspect, they create a standalone editor value
 * inside a proxy data container. They then fall back in order to the editor value's own support,
 * to an XML round trip, or to plain equality.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.module.EditorValueMediator;
import de.galbevo.firstspirit.module.GadgetComponent;
import de.galbevo.firstspirit.module.GadgetComponentService;
import de.galbevo.firstspirit.module.ValueContextImpl;
import de.galbevo.firstspirit.module.ValueEngineerBased;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.DataValueImpl;

import java.util.Collections;
import java.util.List;

/**
 * Helper for comparing and cloning editor values.
 *
 */
public final class EditorValueHelper {

  /**
   * Three outcomes: an engineer-based factory copies through ValueEngineer.copy, an
   * AbstractEditorValue copies through its own copy method with an XML fallback, and any other
   * editor value is always cloned through XML.
   */
  public static <T, F extends GomFormElement> Cloner<T> getCloner(SpecialistsBroker specialistsBroker, F formElement,
                                                                  Language language, boolean release) {
    final GadgetComponent.ValueMediatorFactory valueMediatorFactory = getValueMediatorFactory(specialistsBroker, formElement);

    // The cast below is unchecked and relies on the factory's engineer handling the same form
    // element type F.
    if (valueMediatorFactory instanceof ValueEngineerBased) {
      final Pair<Class<T>, ValueEngineer<T>> engineerAndType = createTypedEngineer(
              specialistsBroker, formElement, language, release, (ValueEngineerBased<F>)valueMediatorFactory
      );

      // Only the engineer half of the pair is needed here; the value type matters only for
      // contrasting.
      return ValueEngineerBasedCloner.on(engineerAndType.getValue());
    } else {
      // createEditorValue always builds its proxy container with release false, so the release
      // flag reaches only the cloner below.
      final EditorValue<T> editorValue = createEditorValue(specialistsBroker, formElement, valueMediatorFactory);
      if (editorValue instanceof AbstractEditorValue) {
        // use convenience method distribution
        return FirstspiritEditorValueBasedCloner.on((AbstractEditorValue<T>) editorValue, specialistsBroker, language, release);
      } else {
        // use fallback
        return XmlBasedCloner.on(editorValue, specialistsBroker, language, release);
      }
    }
  }

  /**
   * Strategies are tried in order: the engineer's DifferenceComputing aspect, then an editor value
   * implementing Contrastable, then EqualityContrastor, which never returns null.
   */
  public static <T, F extends GomFormElement> Contrastor<T> getContrastor(SpecialistsBroker specialistsBroker,
                                                                          F formElement, Language language, boolean release) {
    final GadgetComponent.ValueMediatorFactory valueMediatorFactory = getValueMediatorFactory(specialistsBroker, formElement);

    if (valueMediatorFactory instanceof ValueEngineerBased) {
      final Pair<Class<T>, ValueEngineer<T>> engineerAndType = createTypedEngineer(
              specialistsBroker, formElement, language, release, (ValueEngineerBased<F>)valueMediatorFactory
      );

      final Contrastor<T> contrastor = ValueEngineerBasedContrastor.on(engineerAndType.getValue(), engineerAndType.getKey());
      // A null result means the engineer has no DifferenceComputing aspect, so control falls
      // through to the editor value path using the same factory.
      if (contrastor != null) {
        return contrastor;
      }
    }

    // Reached for non-engineer factories and for engineer factories without difference support
    // alike.
    final EditorValue<T> editorValue = createEditorValue(specialistsBroker, formElement, valueMediatorFactory);
    final Contrastor<T> contrastor = FirstspiritEditorValueBasedContrastor.on(editorValue, language);
    if (contrastor != null) {
      return contrastor;
    }

    // fallback
    return new EqualityContrastor<T>();
  }

  /**
   * Wires a fresh editor value into a one-entry proxy data container so it can be used outside a
   * real document. The mediator must be an EditorValueMediator, or the cast below throws
   * ClassCastException.
   */
  public static <T, F extends GomFormElement> EditorValue<T> createEditorValue(SpecialistsBroker specialistsBroker,
                                                                               F formElement,
                                                                               GadgetComponent.ValueMediatorFactory valueMediatorFactory) {
    // help create it
    final DataValueImpl dataValue = createProxyContainer(specialistsBroker, formElement, false);
    final GadgetComponent.ValueContext<?> context = ValueContextImpl.with(specialistsBroker, formElement, dataValue, null);

    final EditorValueMediator valueMediator = (EditorValueMediator) valueMediatorFactory.createValue(context);
    final EditorValue<T> editorValue = (EditorValue<T>) valueMediator.getValue();
    // Registers the editor in the proxy data value, which XmlBasedCloner later serializes and
    // reads back by form name.
    dataValue.setEditor(editorValue);
    return editorValue;
  }

  /**
   * Each call builds a new broker, context and engineer, with no caching. The pair's key is the
   * factory's declared value type and its value is the new engineer.
   */
  public static <T, F extends GomFormElement> Pair<Class<T>, ValueEngineer<T>> createTypedEngineer(SpecialistsBroker
                                                                                                           specialistsBroker,
                                                                                                   F formElement, Language
                                                                                                           language, boolean release,
                                                                                                   ValueEngineerBased<F>
                                                                                                           engineerBased) {
    final ValueEngineerFactory<T, F> factory = (ValueEngineerFactory<T, F>) engineerBased.getEngineerFactory();
    final ValueEngineerBroker valueEngineerBroker = new ValueEngineerBroker(specialistsBroker);
    final ValueEngineerContextImpl<F> context = new ValueEngineerContextImpl<F>(valueEngineerBroker, formElement, language, release);
    return Pair.create(factory.getType(), factory.create(context));
  }

  /**
   * Finds the gadget component registered for the element's tag through the ServicesBroker
   * specialist's GadgetComponentService, then checks two preconditions and throws
   * IllegalArgumentException if either fails.
   */
  public static <F extends GomFormElement> GadgetComponent.ValueMediatorFactory getValueMediatorFactory(SpecialistsBroker specialistsBroker,
                                                                                                        F formElement) {
    final String tagName = formElement.getGomElementTag();

    // help create it
    final GadgetComponentService gadgetComponentService =
            specialistsBroker.requireSpecialist(ServicesBroker.TYPE).getService(GadgetComponentService.class);
    final GadgetComponent gadgetComponent = gadgetComponentService.getComponent(tagName);
    final Class<? extends GomElement> gomType = gadgetComponent.getGomType().getType();
    // The component's GOM type must accept this element instance; an element of an unrelated class
    // registered under the same tag is rejected here.
    if (!gomType.isInstance(formElement)) {
      throw new IllegalArgumentException("GOM type mismatch for tag '" + formElement.getGomElementTag() + "' between requested type '" + gomType + "' and handled type '" + formElement.getClass() + "'!");
    }
    final GadgetComponent.ValueMediatorFactory valueMediatorFactory = gadgetComponent.getValueFactory();
    // A component that has no value factory cannot hold values, so it cannot be cloned or
    // contrasted.
    if (valueMediatorFactory == null) {
      throw new IllegalArgumentException("Invalid tag name '" + formElement.getGomElementTag() +
              "'! Component does not support values!");
    }
    return valueMediatorFactory;
  }

  /**
   * The data value is keyed by formElement.name(), which is the name XmlBasedCloner.clone looks up
   * in the rebuilt data.
   */
  private static <F extends GomFormElement> DataValueImpl createProxyContainer(SpecialistsBroker broker, F formElement, boolean release) {
    final GomModule proxyModule = GomModule.with(broker, formElement);
    final DataImpl proxyData = new DataImpl(proxyModule, release);
    final DataValueImpl proxyDataValue = new DataValueImpl(proxyData, formElement.name());
    proxyData.add(proxyDataValue);
    return proxyDataValue;
  }

  /**
   * Throwing here also blocks instantiation through reflection.
   */
  private EditorValueHelper() {
    throw new UnsupportedOperationException("No helper for you!");
  }

  /**
   * Returns a copy of source. Whether it is a new instance depends on the strategy, because the
   * XML path can return source itself.
   */
  public interface Cloner<T> {
    T clone(T source);
  }

  /**
   * Returns the differences between value and reference; an empty list means no difference was
   * found.
   */
  public interface Contrastor<T> {
    List<Difference> contrast(T value, Object reference);
  }

  // --- inner classes ---

  static class ValueEngineerBasedCloner<T> implements Cloner<T> {

    private final ValueEngineer<T> _engineer;

    private ValueEngineerBasedCloner(ValueEngineer<T> engineer) {
      _engineer = engineer;
    }

    public static <T> ValueEngineerBasedCloner<T> on(ValueEngineer<T> engineer) {
      return new ValueEngineerBasedCloner<T>(engineer);
    }

    @Override
    public T clone(T source) {
      // Copying depends entirely on the engineer's copy implementation.
      return _engineer.copy(source);
    }
  }

  static class FirstspiritEditorValueBasedCloner<T> implements Cloner<T> {

    private final AbstractEditorValue<T> _editorValue;
    private final Language _language;
    private final SpecialistsBroker _broker;
    private final boolean _release;

    private FirstspiritEditorValueBasedCloner(AbstractEditorValue<T> editorValue,
                                              SpecialistsBroker broker, Language language, boolean release) {
      _editorValue = editorValue;
      _broker = broker;
      _language = language;
      _release = release;
    }

    public static <T> FirstspiritEditorValueBasedCloner<T> on(AbstractEditorValue<T> editorValue, SpecialistsBroker broker,
                                                              Language language, boolean release) {
      return new FirstspiritEditorValueBasedCloner<T>(editorValue, broker, language, release);
    }

    @Override
    public T clone(T source) {
      // The result is checked by identity below to tell whether a copy was actually made.
      T copy = _editorValue.copy(source, null);
      // An unchanged mutable instance would share state with the source, so it is cloned through
      // XML instead. For example, a List returned as is takes the XML path, while a String
      // returned as is goes to adopt.
      if (copy == source && !isImmutable(source)) {
        copy = XmlBasedCloner.clone(source, _editorValue, _broker, _language, _release);
      } else {
        // Also reached for immutable values returned unchanged, which are then adopted for the
        // cloner's language.
        copy = _editorValue.adopt(_language, copy);
      }

      return copy;
    }

    private boolean isImmutable(T source) {
      // Only these three types count as immutable; Character or enum values returned unchanged
      // still take the XML path.
      return source instanceof String || source instanceof Number || source instanceof Boolean;
    }
  }

  static class XmlBasedCloner<T> implements Cloner<T> {

    private final EditorValue<T> _editorValue;
    private final Language _language;
    private final SpecialistsBroker _broker;
    private final boolean _release;

    XmlBasedCloner(final EditorValue<T> editorValue, SpecialistsBroker broker,
                   final Language language, boolean release) {
      _editorValue = editorValue;
      _broker = broker;
      _language = language;
      _release = release;
    }

    public static <T> Cloner<T> on(EditorValue<T> editorValue, SpecialistsBroker broker,
                                   final Language language, boolean release) {
      return new XmlBasedCloner<T>(editorValue, broker, language, release);
    }

    @Override
    public T clone(T source) {
      return clone(source, _editorValue, _broker, _language, _release);
    }

    /**
     * Loads source into the editor value for the language, which changes that editor's state. It
     * then serializes the editor's whole data container to XML, rebuilds it with the same GOM
     * provider and release flag, and reads the value back by form name. If an
     * InvalidValueException occurs, it logs at debug level and returns source unchanged.
     */
    static <T> T clone(final T source, final EditorValue<T> editorValue, SpecialistsBroker broker,
                       Language language, boolean release) {

      // The trace guard avoids building the message string when tracing is off.
      if (Logging.isTraceEnabled(EditorValueHelper.class)) {
        Logging.logTrace("XML cloning required for '" + editorValue.getTagName() + "'! Implementation migration recommended.", EditorValueHelper.class);
      }

      try {
        // update editor value
        editorValue.set(language, source);

        // create a separate copy
        final Data data = editorValue.getDataValue().getData();
        final String dataXml = data.toXml();
        final DataImpl clonedData = new DataBuilder(broker).basedOn(data.getGomProvider()).
                from(dataXml).forRelease(release).toData();

        // get the requested language
        final String name = editorValue.getForm().name();
        // Unchecked cast; the rebuilt editor must produce a value of the same type.
        return (T) clonedData.get(name).getEditor().get(language);
      } catch (InvalidValueException e) {
        Logging.logDebug("Failed cloning '" + source + "' using '" + editorValue.getTagName() + "': " + e.getMessage(), EditorValueHelper.class);
      }

      // Only reached after an InvalidValueException, so the caller receives the original instance
      // rather than a copy.
      return source;
    }
  }

  private static class ValueEngineerBasedContrastor<T> implements Contrastor<T> {

    private final DifferenceComputing<T> _differenceComputing;
    private final Class<T> _type;

    ValueEngineerBasedContrastor(DifferenceComputing<T> differenceComputing, Class<T> type) {
      _differenceComputing = differenceComputing;
      _type = type;
    }

    static <T> Contrastor<T> on(ValueEngineer<T> engineer, final Class<T> type) {
      // A missing aspect makes on return null, which lets getContrastor move on to the next
      // strategy.
      final DifferenceComputing<T> differenceComputing = (DifferenceComputing<T>) engineer.getAspect(DifferenceComputing.TYPE);
      if (differenceComputing != null) {
        return new ValueEngineerBasedContrastor<T>(differenceComputing, type);
      }
      return null;
    }

    @Override
    public List<Difference> contrast(T value, Object reference) {
      // Cases: both null gives no difference, a null value with a typed reference gives DELETED,
      // and both present delegates to the aspect. Any other reference, including null or a
      // different type, gives INSERTED carrying value, which may itself be null.
      if (value == null && reference == null) {
        return Collections.emptyList();
      }
      if (_type.isInstance(reference)) {
        if (value == null) {
          // treat null as explicit delete
          return Collections.singletonList(new Difference(null, Modification.DELETED));
        }
        // The aspect's list is returned as is and may be empty.
        return _differenceComputing.computeDifferences(value, _type.cast(reference));
      }

      return Collections.singletonList(new Difference(value, Modification.INSERTED));
    }
  }

  private static class FirstspiritEditorValueBasedContrastor<T> implements Contrastor<T> {

    private final EditorValue<T> _editorValue;
    private final Language _language;

    FirstspiritEditorValueBasedContrastor(EditorValue<T> editorValue, Language language) {
      _editorValue = editorValue;
      _language = language;
    }

    static <T> Contrastor<T> on(EditorValue<T> editorValue, Language language) {
      // Only Contrastable editor values are supported; returning null makes getContrastor fall
      // back to EqualityContrastor.
      if (editorValue instanceof Contrastable) {
        return new FirstspiritEditorValueBasedContrastor<T>(editorValue, language);
      }
      return null;
    }

    @Override
    public List<Difference> contrast(T value, Object reference) {
      // Loads value into the shared editor value, replacing its content for this language, then
      // compares against reference. A failure in set or in the comparison is reported as no
      // differences.
      try {
        _editorValue.set(_language, value);
        return ((Contrastable) _editorValue).contrastWith(_language, reference);
      } catch (InvalidValueException e) {
        return Collections.emptyList();
      }
    }
  }

  // very lame implementation which just determines a difference by checking for independent equality
  private static class EqualityContrastor<T> implements Contrastor<T> {

    @Override
    public List<Difference> contrast(T value, Object reference) {
      // Any inequality gives one CHANGED difference carrying the reference rather than the value;
      // equal values give an empty list.
      if (!Objects.equal(value, reference)) {
        return Collections.singletonList(new Difference(reference, Modification.CHANGED));
      }

      return Collections.emptyList();
    }
  }
}
