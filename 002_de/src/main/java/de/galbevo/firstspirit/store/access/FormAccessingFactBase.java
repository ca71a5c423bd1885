package de.galbevo.firstspirit.store.access;

import de.galbevo.common.util.HashedMultiMap;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.InappropriateValueException;
import de.galbevo.firstspirit.forms.IntegrityValidatable;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.FactBase;
import de.galbevo.firstspirit.forms.rules.GlobalProperty;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.ServiceController;
import de.galbevo.firstspirit.forms.rules.Validation;
import de.galbevo.firstspirit.forms.rules.ValueProperty;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A fact base delegating reads and writes to specific {@link FormField}s.
 */
public class FormAccessingFactBase implements FactBase {

  /**
   * The scope in which this fact base is used.
   */
  private final Rule.Scope _scope;


  /**
   * The underlying form data.
   */
  private final FormData _formData;


  /**
   * The active language. May be <code>null</code> for non-localized elements.
   */
  private final Language _language;


  /**
   * The global property facts.
   */
  private final GlobalPropertyFacts _globalPropertyFacts;

  /**
   * The validation states of invalid fields, keyed by field name.
   */
  private final HashedMultiMap<String, Validation> _invalidFields;


  /**
   * Constructs a new <code>FormAccessingFactBase</code> instance with default global property facts.
   *
   * @param broker    This fact base's specialists broker.
   * @param scope     This fact base's scope.
   * @param formData  The form data for this conditional.
   * @param language  The language for localized fields.
   * @param container The container type currently used.
   */
  FormAccessingFactBase(final SpecialistsBroker broker, final Rule.Scope scope, final FormData formData, final Language language, final ContainerType container) {
    // Passes no element, so global facts that depend on the element (INCLUDED, TRANSLATED,
    // STORETYPE, ELEMENTTYPE, BODY) fall through to NoSuchFactException, and the web and preset
    // flags are always false.
    this(scope, formData, language, new GlobalPropertyFacts(broker, language, null, container, false, false));
  }

  /**
   * Constructs a new <code>FormAccessingFactBase</code> instance.
   *
   * @param scope           This fact base's scope.
   * @param formData        The form data for this conditional.
   * @param language        The language for localized fields.
   * @param propertyFacts   The global property facts.
   */
  public FormAccessingFactBase(final Rule.Scope scope, final FormData formData, final Language language, final GlobalPropertyFacts propertyFacts) {
    _scope = scope;
    _formData = formData;
    _language = language;
    _globalPropertyFacts = propertyFacts;
    // Starts empty for each fact base, so every field counts as valid until a VALID fact with an
    // invalid state is set.
    _invalidFields = HashedMultiMap.create();
  }

  /**
   * Returns the live map rather than a copy, so callers see later changes made through setFact and
   * validateIntegrity.
   */
  public HashedMultiMap<String, Validation> getValidationStates() {
    return _invalidFields;
  }

  @Override
  public Object getFact(final String factOwner, final String factName) throws NoSuchFactException {
    // The "#global" owner is matched exactly and never looked up as a form field, so a field with
    // that name cannot be read through this method.
    if ("#global".equals(factOwner)) {
      // handle global property
      return _globalPropertyFacts.getFact(getGlobalProperty(factOwner, factName));
    }

    try {
      // handle field property
      final FormField<?> field = _formData.get(_language, factOwner);
      return getFact(factOwner, factName, field);
    } catch (NoSuchFormFieldException nsffex) {
      // A missing field is reported as a missing fact, so rule evaluation sees one exception type
      // for unknown owners.
      throw new NoSuchFactException("This form does not contain an element named '" + factOwner + "'!", factOwner, factName);
    }
  }


  /**
   * Returns a predefined fact or the properties of the value on the provided field.
   *
   * @param factOwner The fully qualified id of the fact's owner.
   * @param factName  The name of the fact to retrieve.
   * @param field     The field who's value is accessed.
   * @param <T>       The field's value type.
   * @return The fact for the identifier and field's value.
   * @throws NoSuchFactException If no fact for the <code>id</code> was found.
   */
  public <T> Object getFact(final String factOwner, final String factName, final FormField<T> field) throws NoSuchFactException {
    // test for core property
    final ValueProperty coreProperty = ValueProperty.from(factName);
    // Core properties take precedence over value properties of the same name; reads of them are
    // checked against the scope, while value properties below are not.
    if (coreProperty != null) {

      final Rule.Scope scope = coreProperty.getRead();
      // The read scope of the property must be implied by this fact base's scope, otherwise the
      // fact is reported as missing rather than as forbidden.
      if (!_scope.implies(scope)) {
        throw new NoSuchFactException('\'' + factName + "' is no valid fact for reading in this context ('" + factOwner + "')!", factOwner, factName);
      }

      switch (coreProperty) {
        case DEFAULT:
          // DEFAULT is true while the field holds no explicitly set value.
          return !field.isSet();

        case EMPTY:
          final ValueValidationSupporting.ValueValidating<T> valueType = ValueValidations.fromField(field);
          final T value = field.get();

          return valueType.isEmpty(value, _globalPropertyFacts.getElement());

        case VALID:
          // A field is valid while no invalid Validation is recorded for its name, whatever its
          // current value.
          return !_invalidFields.containsKey(factOwner);

        case VALUE:
          return field.get();

        case EDITABLE:
          // Fields read through this fact base always report themselves as not editable.
          return false;

        default:
          throw new IllegalStateException("Unhandled core property!");
      }
    }

    // obtain value facts
    final ValueValidationSupporting.ValueValidating<T> value = ValueValidations.fromField(field);
    final T formValue = field.get();

    // Both exceptions from value properties become NoSuchFactException, so callers cannot tell an
    // unsupported type from an unknown property name.
    try {
      return value.getProperty(formValue, factName, _language);
    } catch (ValueValidationSupporting.PropertiesNotSupportedException pnsex) {
      throw new NoSuchFactException('\'' + factName + "' is no valid fact in this context ('" + factOwner + "')!", factOwner, factName);
    } catch (ValueValidationSupporting.UnsupportedPropertyException upsex) {
      throw new NoSuchFactException('\'' + factName + "' is no valid fact in this context ('" + factOwner + "')!", factOwner, factName);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void setFact(final String factOwner, final String factName, final Object fact) throws NoSuchFactException {
    // global props cannot be set
    if ("#global".equals(factOwner)) {
      throw new NoSuchFactException("Global facts cannot be set!", factOwner, factName);
    }

    try {
      final FormField<?> untyped = _formData.get(_language, factOwner);
      // Unlike getFact, the name is upper-cased with the English locale before lookup, so "valid"
      // and "VALID" both resolve here.
      final ValueProperty prop = ValueProperty.from(factName.toUpperCase(Locale.ENGLISH));
      if (null == prop) {
        throw new NoSuchFactException(factOwner, factName);
      }

      final Rule.Scope scope = prop.getWrite();
      if (!_scope.implies(scope)) {
        throw new NoSuchFactException('\'' + factName + "' is no valid fact for writing in this context ('" + factOwner + "')!", factOwner, factName);
      }

      switch (prop) {
        case DEFAULT:
          // Only Boolean true is accepted; false and non-Boolean values are rejected instead of
          // ignored.
          if (fact instanceof Boolean && (Boolean) fact) {
            untyped.setToDefault();
          } else {
            throw new IllegalArgumentException("'" + fact + "' is no valid value for '" + factName + "'!");
          }
          break;

        case VALID:
          if (fact instanceof Validation) {
            // an invalid state is only tracked in event scope or in the validation's own scope
            final Validation validation = (Validation) fact;
            // An invalid state is recorded only in event scope or when the validation's scope
            // equals this scope. Anything else, including a valid state, removes just that one
            // Validation, so other recorded states for the field remain.
            if (!validation.isValid() && (_scope == Rule.Scope.EVENT || _scope == validation.getScope())) {
              _invalidFields.put(factOwner, validation);
            } else {
              _invalidFields.remove(factOwner, validation);
            }
          } else {
            throw new IllegalArgumentException("'" + fact + "' is no valid value for '" + factName + "'!");
          }
          break;

        case VALUE:
          untyped.set(fact);
          break;
        default:
          throw new IllegalStateException("Unhandled core property!");
      }
    } catch (NoSuchFormFieldException nsffex) {
      throw new NoSuchFactException("This form does not contain an element named '" + factOwner + "'!", factOwner, factName);
    }
  }

  private GlobalProperty getGlobalProperty(final String factOwner, final String factName) {
    try {
      // Unknown names surface as NoSuchFactException instead of the IllegalArgumentException
      // thrown by valueOf.
      return GlobalProperty.valueOf(factName.toUpperCase(Locale.ENGLISH));
    } catch (IllegalArgumentException ex) {
      throw new NoSuchFactException('\'' + factName + "' is no valid fact in this context ('" + factOwner + "')!", factOwner, factName);
    }
  }

  @Override
  public void validateIntegrity() {
    final GomEditorProvider form = _formData.getForm();
    // Every editor name of the form is visited, so all fields are checked, not only those
    // referenced by rules.
    final List<String> editors = form.appendEditorNames(null);
    for (final String name : editors) {
      final FormField<?> field = _formData.get(_language, name);
      validateField(name, field);
    }
  }

  private <T> void validateField(final String field, final FormField<T> formField) {
    final T value = formField.get();
    if (formField instanceof IntegrityValidatable) {
      // Each returned state goes through setFact, so the scope filter there decides which states
      // are kept.
      final Set<Validation> stateSet = ((IntegrityValidatable) formField).validateIntegrity(value);
      for (final Validation state : stateSet) {
        setFact(field, ValueProperty.VALID.name(), state);
      }
    } else {
      // generate default integrity message for illegal values
      try {
        formField.validate(value);
      } catch (InappropriateValueException te) {
        // Non-validatable fields produce at most one SAVE-scoped message under the "*" key,
        // holding the exception's message.
        final Map<String, String> messages = new LinkedHashMap<String, String>();
        messages.put("*", te.getMessage());
        setFact(field, ValueProperty.VALID.name(), new Validation(false, Rule.Scope.SAVE, messages));
      }
    }
  }

  @Override
  public ServiceController getService(final String serviceOwner, final String serviceName) throws NoSuchServiceException {
    // This fact base never provides services, so hasPendingService is always false.
    throw new NoSuchServiceException("Services are not supported for form accessing rules!", null, serviceOwner, serviceName);
  }

  @Override
  public boolean hasPendingService() {
    return false;
  }

}
