/*
 * Resolves message keys, element names and revision comments through one combined localization, to
 * which further localizations can be added. getMessage looks a key up; parseMessage and the
 * LocalizableError variant then render the text found as a simple template, using a copy of the
 * caller's variables and the getUser and print functions of the nested factory. A locale set by
 * setLocale takes precedence over the localization's own locale. The revision comment table and
 * the no-access label are built on first use and then kept.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.LocalizableError;
import de.galbevo.common.base.Logging;
import de.galbevo.common.locale.CombinedLocalization;
import de.galbevo.common.locale.Localization;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.globalstore.ProjectProperties;
import de.galbevo.firstspirit.access.store.globalstore.RootFolder;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.TemplateDocument;
import de.galbevo.firstspirit.client.common.locale.Localizable;
import de.galbevo.firstspirit.client.common.locale.Localizables;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.locale.Localizations;
import de.galbevo.firstspirit.common.locale.LocalizedComments;
import de.galbevo.firstspirit.generate.NullWriter;
import de.galbevo.firstspirit.parser.ContextImpl;
import de.galbevo.firstspirit.parser.EvaluatorImpl;
import de.galbevo.firstspirit.parser.impl.Parser;
import de.galbevo.firstspirit.parser.impl.functions.ReflectionFunctionFactory;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.access.templatestore.SubRoot;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;

/**
 * Default implementation of the localization specialist.
 */
public class LocalizationAgentImpl implements LocalizationAgent {
  private static final List<String> CLASSES_TO_IGNORE =
      Arrays.asList(CombinedLocalization.class.getName(), LocalizationAgentImpl.class.getName());
  /**
   * Message templates use this broker to reach the ServicesBroker when they are parsed.
   */
  protected final SpecialistsBroker _broker;
  private final CombinedLocalization _localization;
  /**
   * Created on the first getRevisionComment call, from the locale current at that moment; a later
   * setLocale leaves it unchanged.
   */
  private LocalizedComments _localizedComments;
  private String _noAccessLabel;
  private Locale _locale;

  /**
   * Creates a new instance that uses the given localizations
   * to resolve resource messages.
   *
   * @param broker                   The agent instance that creates this specialist
   * @param resolveSystemLocalizations <tt>true</tt> if FirstSpirit system localizations are to be resolved, <tt>false</tt> otherwise
   */
  protected LocalizationAgentImpl(SpecialistsBroker broker, boolean resolveSystemLocalizations) {
    this._broker = broker;
    // The flag decides whether the system localizations take part in resolving keys.
    this._localization = Localizations.createCombinedLocalization(resolveSystemLocalizations);
  }

  void addLocalization(Localization l) {
    _localization.addIfAbsent(l);
  }

  Collection<Localization> getLocalizations() {
    return _localization.getLocalizations();
  }

  /**
   * Creates an LocalizationAgent that uses the global FirstSpirit server localizations.
   *
   * @param broker the Specialistsbroker
   * @return the agent
   */
  public static LocalizationAgentImpl createSystemAgent(final SpecialistsBroker broker) {
    return new LocalizationAgentImpl(broker, true);
  }

  @Override
  public String getMessage(final String message, final String... parameters) throws MissingResourceException {
    // Any parameters are handed to the localization. A null result means the key is unknown, and
    // that becomes a MissingResourceException naming the key.
    String result = this._localization.getMessage(message, parameters);
    if (result != null) {
      return result;
    }
    throw new MissingResourceException("missing resource key: " + message, LocalizationAgentImpl.class.getName(), message);
  }

  public void setLocale(final Locale locale) {
    this._locale = locale;
  }

  @Override
  public Locale getLocale() {
    if (this._locale != null) {
      return _locale;
    }
    return this._localization.getLocale();
  }

  @Override
  public String parseMessage(String message, Map<String, ?> context) {
    // The key is resolved without parameters first, so an unknown key throws before any template
    // parsing starts.
    return parseMessage(_broker, getMessage(message), context);
  }

  private static String parseMessage(final SpecialistsBroker broker, final String message, final Map<String, ?> context) {
    try {
      // Parse errors, evaluation errors and a null context all raise runtime exceptions inside
      // this try. Those are logged at debug level, and the raw message text is returned instead of
      // a rendered one.
      final TemplateDocument doc = Parser.parseSimpleTemplate(message,
          new LocalizableErrorFunctionFactory(broker.requireSpecialist(ServicesBroker.TYPE)));
      final StringWriter stringWriter = new StringWriter();
      final Evaluator evaluator = new EvaluatorImpl();
      // Evaluation errors go to a writer that discards them, not to the output, and "<NULL>" is
      // set as the evaluator's default expression.
      evaluator.setErrorOut(NullWriter.INSTANCE);
      evaluator.setDefaultExpression("<NULL>");
      evaluator.setOut(stringWriter);
      // The variables are copied into a new map before becoming the root context, so the evaluator
      // is not given the caller's map.
      evaluator.pushContext(new ContextImpl(new HashMap<String, Object>(context), "root"));
      try {
        evaluator.print(doc);
      } finally {
        evaluator.popContext();
        evaluator.setOut(null);
      }
      return stringWriter.toString();
    } catch (final IOException e) {
      // Writer failures are rethrown unchecked as IOError; they do not fall back to the raw
      // message.
      throw new IOError(e);
    } catch (final RuntimeException e) {
      Logging.logDebug(e.toString(), e, LocalizationAgentImpl.class);
      return message;
    }
  }

  @Override
  public String getLocalizedMessage(final LocalizableError error) {
    // The error's message is looked up first and then rendered with the error's own context as the
    // template variables.
    return parseMessage(_broker, Localizables.getMessage(error, _localization), error.getContext());
  }

  @Override
  public String getLocalizedMessage(final Localizable localizable) {
    return Localizables.getMessage(localizable, _localization);
  }

  @Override
  public String getRevisionComment(final String comment) {
    // A comment with no localized entry is returned as given.
    final String result = getLocalizedComments().get(comment);
    return result != null ? result : comment;
  }

  private LocalizedComments getLocalizedComments() {
    if (this._localizedComments == null) {
      this._localizedComments =  LocalizedComments.of(getLocale());
    }
    return this._localizedComments;
  }

  @Override
  public String getLocalizedName(final IDProvider idProvider, final Language language) {
    // An element the user cannot see always gets the no-access label, whatever its kind. Visible
    // system roots get a resource-based name, and every other element gets its display name in the
    // given language.
    if (idProvider.getPermission().canSee()) {
      if (isSystemElement(idProvider)) {
        return getSystemElementLocalizedName(idProvider, language);
      } else {
        return idProvider.getDisplayName(language);
      }
    } else {
      return getNoAccessLabel();
    }
  }

  private String getSystemElementLocalizedName(final IDProvider idProvider, final Language language) {
    try {
      // The name comes from the resource key registered for the element's class and from this
      // agent's localization, not from the given language. A missing message falls back to the
      // element's name, and a class with no registered features falls back to its display name.
      final StoreElements.Features features = StoreElements.getFeatures(idProvider.getClass());
      final String key = features.getResourceKey();
      final String displayName = _localization.getMessage(key);
      return displayName != null ? displayName : idProvider.getName();
    } catch (final NoSuchElementException ignored) {
      return idProvider.getDisplayName(language);
    }
  }

  public String getNoAccessLabel() {
    if (_noAccessLabel == null) {
      // Built only once; if the key resolves to null, string concatenation yields "**null**".
      _noAccessLabel = "**" + _localization.getMessage("fs-resource.global_NoAccess") + "**";
    }
    return _noAccessLabel;
  }

  static boolean isSystemElement(final IDProvider idProvider) {
    return idProvider instanceof Store
        || idProvider instanceof SubRoot
        || idProvider instanceof RootFolder
        || idProvider instanceof ProjectProperties;
  }

  /**
   * Supplies the functions for message templates. getMethodProvider returns the factory itself, so
   * its public getUser and print methods are what parsed messages can call.
   */
  private static class LocalizableErrorFunctionFactory extends ReflectionFunctionFactory {
    private final ServicesBroker _servicesBroker;

    LocalizableErrorFunctionFactory(ServicesBroker servicesBroker) {
      _servicesBroker = servicesBroker;
    }

    @Override
    protected Object getMethodProvider() {
      return this;
    }

    public User getUser(Long id) {
      return _servicesBroker.getService(AdminService.class).getUserStorage().getUserByID(id);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static String print(User user) {
      // Formats a user as the name followed by the id, so a user named admin with id 7 prints as
      // "admin (id=7)".
      return user.getName() + " (id=" + user.getId() + ')';
    }
  }
}
