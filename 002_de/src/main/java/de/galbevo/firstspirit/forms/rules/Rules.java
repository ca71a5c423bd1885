package de.galbevo.firstspirit.forms.rules;

import de.galbevo.common.base.control.Scheduler;
import de.galbevo.common.function.Generator;
import de.galbevo.common.lock.MonitorImpl;
import de.galbevo.common.util.HashedMultiMap;
import de.galbevo.firstspirit.ApiDelegatesFactory;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.editor.validation.FormValidatingType;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLangInfo;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLangInfos;
import de.galbevo.firstspirit.agency.MultiFormValidationReport;
import de.galbevo.firstspirit.agency.MultiFormValidationReportImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.link.LinkFormData;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.FormValidator;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.server.projectmanagement.ExternalGroupDTO;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.FormAccessingFactBase;
import de.galbevo.firstspirit.store.access.GlobalPropertyFacts;
import de.galbevo.firstspirit.store.access.templatestore.RulesetContainer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static de.galbevo.common.base.Logging.logDebug;
import static de.galbevo.common.base.Logging.logError;
import static de.galbevo.common.base.Logging.logWarning;
import static de.galbevo.firstspirit.forms.rules.RuleParsingContext.create;
import static de.galbevo.firstspirit.forms.rules.Validation.DEFAULT_LANGUAGE_KEY;
import static java.util.Collections.emptyList;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * Utility class for the rule system.
 */
public final class Rules {

  /**
   * Throws rather than staying silent so reflection cannot create an instance either.
   */
  private Rules() {
    // no rules for you!
    throw new IllegalStateException("No rules for you!");
  }

  /**
   * Creates new rulesets for form element with a given id provider. If element is neither
   * a {@link de.galbevo.firstspirit.access.store.templatestore.TemplateProvider} nor a
   * {@link de.galbevo.firstspirit.store.access.templatestore.RulesetContainer}, an empty
   * collection is returned.
   *
   * @param element           The provider for formelement id.
   * @return All rule-sets associated with the file.
   */
  public static Collection<Rule> from(final IDProvider element) {
    if (element instanceof TemplateProvider) {
      return from(((TemplateProvider) element).getTemplate());
    } else if (element instanceof RulesetContainer) {
      // A user is only available from DefaultStoreElement; other containers parse with a null
      // user, which makes on() skip group filtering.
      final String rulesetDefinition = ((RulesetContainer) element).getRulesetDefinition();
      final User user;
      if (element instanceof DefaultStoreElement) {
        user = ((DefaultStoreElement) element).getUser();
      } else {
        user = null;
      }
      final List<Group> groups = element.getProject().getGroups(user);
      try {
        // A malformed definition is logged and turned into an empty ruleset instead of failing
        // validation.
        return on(rulesetDefinition, user, groups);
      } catch (IllegalArgumentException e) {
        logError(e.getMessage(), Rules.class, false);
      }
    }
    // Any element that is neither a template provider nor a ruleset container yields no rules.
    return emptyList();
  }

  /**
   * Returns the rulesets for the given rulesetDefinition
   *
   * @param rulesetDefinition The rulesetDefinition as String
   * @param user The given user, needed to parse the proper set of rules
   * @param groups the necessary groups needed to parse rules
   * @return Implementation of the interface
   */
  public static Collection<Rule> on(final String rulesetDefinition, final User user, final Collection<Group> groups) {
    final FailureHandler failureHandler = new FailureHandler() {
      @Override public void warn(final String message, final Class<?> reportingClass) {
        logWarning(message, reportingClass);
      }

      @Override public void note(final String message, final Exception cause, final Class<?> reportingClass) {
        logDebug(message, cause, reportingClass);
      }
    };
    final RuleParsingContext context = create(failureHandler);

    // Group names are only set when both user and groups are given; otherwise the context is left
    // without any group restriction.
    if(user != null && groups != null) {
      final List<ExternalGroupDTO> externalGroups = user.getGroups();
      // External groups of the user and project groups are merged into one set, so a name present
      // in both counts once.
      final HashSet<String> groupNames = new HashSet<>(groups.size() + externalGroups.size());
      for (final ExternalGroupDTO group : externalGroups) {
        groupNames.add(group.getName());
      }
      for (final Group group : groups) {
        groupNames.add(group.getName());
      }
      context.groups(groupNames);
    }

    return RuleParser.parse(rulesetDefinition, context);
  }

  /**
   * Validates given data on the base of a form element with a given type id.
   *
   * @param element           The provider for formelement id.
   * @param data              The form data to valuate.
   * @param containerType     The pagetype/segment that applies (if any).
   * @param scope             The scope to work on.
   * @param languages         All relevant languages.
   * @param validateEmptyData Whether to validate also for empty data.
   * @param broker            The specialists broker
   * @return The validation report.
   */
  public static MultiFormValidationReportImpl validate(final IDProvider element, final Data data, final ContainerType containerType, final Rule.Scope scope, final Iterable<Language> languages,
                                                       final boolean validateEmptyData, final SpecialistsBroker broker) {
    final Collection<Rule> ruleset = from(element);
    return validate(element, element.getStore().getType(), ruleset, data, containerType, validateEmptyData, scope, languages, broker);
  }

  /**
   * Validates given data on the base of a form element with a given type id.
   *
   * @param element       The element.
   * @param formData      The FS-List data to valuate.
   * @param containerType The pagetype/segment that applies (if any).
   * @param scope         The scope to work on.
   * @param languages     All relevant languages.
   * @param broker        The specialists broker
   *
   * @return The validation report.
   */
  public static MultiFormValidationReport validate(final IDProvider element, final FormData formData, final ContainerType containerType, final Rule.Scope scope,
                                                   final Iterable<Language> languages, final SpecialistsBroker broker) {
    final Collection<Rule> ruleset = from(element);
    final Map<Language, HashedMultiMap<String, Validation>> reports = validate(formData, element, scope, null, ruleset, languages, element.getStore().getType(), containerType, broker);
    return new MultiFormValidationReportImpl(reports);
  }

  /**
   * Validates given data on the base of a given form element.
   *
   * @param formData         The form data to valuate.
   * @param containerType    The pagetype/segment that applies (if any).
   * @param languages        All relevant languages.
   * @param scope            The scope to work on.
   * @param broker           The specialists broker
   * @return The validation report.
   */
  public static MultiFormValidationReport validate(final FormData formData, final ContainerType containerType, final Iterable<Language> languages, final Rule.Scope scope,
                                                   final SpecialistsBroker broker) {
    return validate(formData, containerType, null, languages, scope, broker);
  }

  /**
   * Validates given data on the base of a given form element.
   *
   * @param formData         The form data to valuate.
   * @param containerType    The pagetype/segment that applies (if any).
   * @param contextualElement The contextual element for scripts.
   * @param languages        All relevant languages.
   * @param scope            The scope to work on.
   * @param broker           The specialists broker
   * @return The validation report.
   */
  public static MultiFormValidationReport validate(final FormData formData, final ContainerType containerType, final IDProvider contextualElement, final Iterable<Language> languages,
                                                   final Rule.Scope scope, final SpecialistsBroker broker) {
    // Unwraps API delegates first, since the instanceof checks below must see the underlying
    // implementation.
    FormData data = ApiDelegatesFactory.extract(formData);
    if (data instanceof IdProvidingFormData) {
      final IdProvidingFormData idProvidingFormData = (IdProvidingFormData) data;
      final Collection<Rule> rules = from(idProvidingFormData.getTemplate());
      return validate(data, containerType, contextualElement, rules, languages, scope, broker);
    } else if (data instanceof LinkFormData) {
      final LinkFormData linkFormData = (LinkFormData) data;
      final Collection<Rule> rules = from(linkFormData.getTemplate());
      return validate(data, containerType, contextualElement, rules, languages, scope, broker);
    }
    // Form data without a template yields an empty report, never null.
    return new MultiFormValidationReportImpl(Collections.<Language, HashedMultiMap<String, Validation>>emptyMap());
  }

  /**
   * Validates given data on the base of a given form element.
   *
   * @param formData         The form data to valuate.
   * @param containerType    The pagetype/segment that applies (if any).
   * @param contextualElement the contextual element for scripts
   * @param rule             The rules to apply to perform the valuation.
   * @param languages        All relevant languages.
   * @param scope            The scope to work on.
   * @param broker           The specialists broker
   * @return The validation report.
   */
  public static MultiFormValidationReportImpl validate(final FormData formData, final ContainerType containerType, final IDProvider contextualElement, final Collection<Rule> rule,
                                                       final Iterable<Language> languages, final Rule.Scope scope, final SpecialistsBroker broker) {
    final Map<Language, HashedMultiMap<String, Validation>> reports = validate(formData, contextualElement, scope, null, rule, languages, null, containerType, broker);
    return new MultiFormValidationReportImpl(reports);
  }

  /**
   * Validates given data on the base of a given form element.
   *
   * @param formData         The form data to valuate.
   * @param containerType    The pagetype/segment that applies (if any).
   * @param contextualElement the contextual element for scripts
   * @param rule             The rules to apply to perform the valuation.
   * @param languages        All relevant languages.
   * @param scope            The scope to work on.
   * @param timeOfExecution  The time at which the rule is executed.
   * @param broker           The specialists broker
   * @return The validation report.
   */
  public static MultiFormValidationReportImpl validate(final FormData formData, final ContainerType containerType, final IDProvider contextualElement, final Collection<Rule> rule,
                                                       final Iterable<Language> languages, final Rule.Scope scope,
                                                       final Rule.TimeOfExecution timeOfExecution, final SpecialistsBroker broker) {
    final Map<Language, HashedMultiMap<String, Validation>> reports = validate(formData, contextualElement, scope, timeOfExecution, rule, languages, null, containerType, broker);
    return new MultiFormValidationReportImpl(reports);
  }

  /**
   * Utility method to perform validation on a per-data base with additional decision logic for actual validation.
   *
   * @param element           The provider for formelement id.
   * @param storeType         The store type.
   * @param ruleset             The rules to perform the valuation.
   * @param data              The form data to valuate.
   * @param containerType     The pagetype/segment that applies (if any).
   * @param scope             The scope to work on.
   * @param languages         All relevant languages.
   * @param validateEmptyData Whether to validate also for empty data.
   * @param broker            The specialists broker
   * @return The validation report.
   */
  public static MultiFormValidationReportImpl validate(final IDProvider element, final Store.Type storeType, final Collection<Rule> ruleset, final Data data,
                                                       final ContainerType containerType, final boolean validateEmptyData, final Rule.Scope scope,
                                                       final Iterable<Language> languages, final SpecialistsBroker broker) {
    return validate(ruleset, element, data, validateEmptyData, scope, languages, storeType, containerType, broker);
  }

  /**
   * Validates the given data with the rules of the given table template, using the content store as store type.
   *
   * @param template      The store element template.
   * @param data          The form data to valuate.
   * @param containerType The pagetype/segment that applies (if any).
   * @param scope         The scope to work on.
   * @param languages     All relevant languages.
   * @param broker        The specialists broker
   * @return The validation report.
   */
  public static MultiFormValidationReport validate(final TableTemplate template, final Data data,
                                                   final ContainerType containerType, final Rule.Scope scope,
                                                   final Iterable<Language> languages, final SpecialistsBroker broker) {
    return validate(from(template), null, data, false, scope, languages, Store.Type.CONTENTSTORE, containerType, broker);
  }

  private static MultiFormValidationReportImpl validate(final Collection<Rule> ruleset, final IDProvider element, final Data data, final boolean validateEmptyData, final Rule.Scope scope, final Iterable<Language> languages, final Store.Type storeType, final ContainerType containerType, final SpecialistsBroker broker) {
    // Null data, or empty data when empty data is not to be validated, gives an empty report
    // without running any rule.
    if (data == null || (!validateEmptyData && !data.hasData())) {
      return new MultiFormValidationReportImpl(new HashMap<Language, HashedMultiMap<String, Validation>>());
    } else if (data.getGomProvider() == null) {
      // data without a form cannot be validated, so report an empty validation
      return new MultiFormValidationReportImpl(new HashMap<Language, HashedMultiMap<String, Validation>>());
    } else {
      final Map<Language, HashedMultiMap<String, Validation>> reports = validate(new DataWrappingFormData(data), element, scope, null, ruleset, languages, storeType, containerType, broker);
      return new MultiFormValidationReportImpl(reports);
    }
  }

  /**
   * Utility method to perform validation on a per-data base.
   *
   * @param formData        The form data to valuate.
   * @param element         The provider for formelement id.
   * @param scope           The scope that this is validated in.
   * @param timeOfExecution The time at which this is executed.
   * @param ruleset           The rules to perform the valuation.
   * @param languages       All relevant languages.
   * @param storeType       The store type.
   * @param containerType   The pagetype/segment that applies (if any).
   * @param broker          The specialists broker
   * @return All validated languages mapped to their validation reports.
   */
  private static Map<Language, HashedMultiMap<String, Validation>> validate(final FormData formData, final IDProvider element, final Rule.Scope scope,
                                                                            final Rule.TimeOfExecution timeOfExecution, final Collection<Rule> ruleset,
                                                                            final Iterable<Language> languages, final Store.Type storeType,
                                                                            final ContainerType containerType, final SpecialistsBroker broker) {
    // A fresh engine is built per call; the scheduler throws on use, so rules here must not
    // schedule delayed or repeated work.
    final RuleEngine ruleEngine = new RuleEngine(scope, ruleset, new LoggingFailureHandler(), new DummyScheduler(), new MonitorImpl());

    final FormData data = ApiDelegatesFactory.extract(formData);
    final GomEditorProvider formRoot = data.getForm();
    final Iterable<GomFormElement> forms = formRoot.forms();

    final Map<Language, HashedMultiMap<String, Validation>> problems = new HashMap<>();
    for (final Language language : languages) {
      // Languages flagged to ignore validation get no entry at all in the result map.
      if (language.ignoreValidation()) {
        continue;
      }

      final GlobalPropertyFacts globalPropertyFacts = new GlobalPropertyFacts(broker, language, element, containerType, false, false);
      final FormAccessingFactBase factBase = new FormAccessingFactBase(scope, data, language, globalPropertyFacts);
      ruleEngine.setFactBase(factBase);

      // On lock the lock hook runs before reset; on save the save hook runs after reset, so it
      // sees the reset state.
      if (timeOfExecution == Rule.TimeOfExecution.ON_LOCK) {
        ruleEngine.onLock(null);
      }
      ruleEngine.reset(null);
      if (timeOfExecution == Rule.TimeOfExecution.ON_SAVE) {
        ruleEngine.onSave(null);
      }

      // wait for rules to apply changes to the form data before validating it ...
      ruleEngine.setEmptyQueueTimeout(1000);
      // Waiting polls with SLEEPER, which sleeps 100 ms per round, so a timeout of 1000 allows
      // about ten rounds; a timeout is only logged and validation proceeds on whatever state
      // exists.
      final boolean queueEmpty = ruleEngine.waitForEmptyQueue(SLEEPER);
      if (!queueEmpty) {
        logDebug("Performing rules timed out.", Rules.class);
      }

      // collect validations
      final HashedMultiMap<String, Validation> validationStates = HashedMultiMap.create(factBase.getValidationStates());
      for (final GomFormElement form : forms) {
        final String name = form.name();
        try {
          final FormField<?> formField = data.get(language, name);
          if (formField instanceof FormValidatingType) {
            // The validator collects nested results under this field's name in the current
            // language's states.
            final FormValidator validator = new FormValidatorImpl(broker, scope, element, storeType, languages, name, validationStates);
            ((FormValidatingType) formField).validateForm(validator, language);
          }
        } catch (NoSuchFormFieldException e) {
          // A form element without a matching field in this language is skipped, not treated as
          // invalid.
          logDebug(e.getMessage(), Rules.class);
        }
      }

      problems.put(language, validationStates);
    }

    return problems;
  }

  /**
   * A validator for the given tuple of form, element and scope.
   */
  private static class FormValidatorImpl implements FormValidator {
    private final Rule.Scope _scope;
    private final IDProvider _element;
    private final Store.Type _storeType;
    private final Iterable<Language> _languages;
    private final String _name;
    private final HashedMultiMap<String, Validation> _validationStates;
    private final SpecialistsBroker _broker;

    FormValidatorImpl(final SpecialistsBroker broker,
                      final Rule.Scope scope, final IDProvider element, final Store.Type storeType, final Iterable<Language> languages, final String name,
                      final HashedMultiMap<String, Validation> validationStates) {
      _broker = broker;
      _scope = scope;
      _element = element;
      _storeType = storeType;
      _languages = languages;
      _name = name;
      _validationStates = validationStates;
    }

    @Override
    public boolean validate(final FormData formData, final ContainerType containerType, final Template template, final Iterable<Language> languages) {
      final Collection<Rule> ruleset = Rules.from(template);
      // A null language list falls back to the languages of the outer validation.
      final Map<Language, HashedMultiMap<String, Validation>> problems = Rules.validate(formData, _element, _scope, null, ruleset, languages == null ? _languages : languages,
              _storeType, containerType, _broker);

      final GomEditorProvider form = formData.getForm();
      for (final HashedMultiMap<String, Validation> validationStates : problems.values()) {
        for (final Map.Entry<String, Validation> entry : validationStates.entries()) {
          // resolve language keys
          final Map<String, String> names = new HashMap<>();
          // Each nested result is wrapped with the nested editor's labels per language, keeping
          // the original validation as cause.
          final GomFormElement editor = form.findEditor(entry.getKey());
          assert editor != null;
          final GomLangInfos langInfos = editor.getLangInfos();
          for (final GomLangInfo langInfo : langInfos) {
            names.put(langInfo.getLang().toString(), langInfo.getLabel());
          }

          _validationStates.put(_name, new Validation(names, entry.getValue()));
        }
      }

      // True only when no language produced a report map; languages with validation states still
      // add an entry, so this is false as soon as any language was validated.
      return problems.isEmpty();
    }

    @Override
    public void reportBroken() {
      // Records a single invalid entry with a default-language message, shown for every language
      // lacking its own text.
      _validationStates.put(_name, new Validation(false, _scope, Collections.singletonMap(DEFAULT_LANGUAGE_KEY, "Editor contains a broken form.")));
    }
  }

  /**
   * The standalone validation logic does not need a scheduler, but the rule engine expects one. This is not used!
   */
  private static class DummyScheduler implements Scheduler {
    @Override
    public Task repeat(final long period, final Command command) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Task schedule(final long delay, final Command command) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void shutDown() {
    }
  }

  /**
   * Returns false when interrupted, which lets the waiting loop stop early.
   */
  private static final Generator<Boolean> SLEEPER = new Generator<Boolean>() {
    @Override
    public Boolean invoke() {
      try {
        MILLISECONDS.sleep(100);
        return true;
      } catch (final InterruptedException e) {
        return false;
      }
    }
  };
}
