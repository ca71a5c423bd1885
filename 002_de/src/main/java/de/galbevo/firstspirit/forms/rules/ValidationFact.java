package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.common.Mandatory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents a value for a validation of a form editor. This value acts as target and mirrors it's incoming data into
 * the given {@link #setFactProcessor(FactProcessor) fact processor}. Provides incoming value as {@link Validation}.
 * Uses {@link Rule.Scope#EVENT} by default.
 */
@GwtCompatible
public class ValidationFact implements FactProcessor, FactProvider {

  private static final long serialVersionUID = 1L;

  private FactProcessor _factProcessor;
  private LinkedHashMap<String, String> _messages = new LinkedHashMap<String, String>();
  private boolean _valid;
  private Rule.Scope _scope;


  ValidationFact() {
    // use static factory
  }

  /**
   * Returns a new instance of this class wrapping the given {@code factProcessor}.
   *
   * @param factProcessor The {@link de.galbevo.firstspirit.forms.rules.FactProcessor} to wrap.
   *
   * @return A validation fact using the {@link Rule.Scope#EVENT} scope.
   */
  public static ValidationFact on(final FactProcessor factProcessor) {
    return on(factProcessor, Rule.Scope.EVENT);
  }

  /**
   * Returns a new instance of this class wrapping the given {@code factProcessor}.
   *
   * @param factProcessor The fact processor instance whose {@link FactProcessor#process(Object, FactBase, FailureHandler)} method will be invoked if this fact processes a value.
   * @param scope The scope this fact will be valid for.
   * @return A new instance of this class.
   */
  public static ValidationFact on(final FactProcessor factProcessor, Rule.Scope scope) {
    // Every instance starts with a default-language "Error" message; later messages with the same
    // language key replace it.
    final ValidationMessage message = ValidationMessage.on(Validation.DEFAULT_LANGUAGE_KEY, "Error");

    final ValidationFact validationFact = new ValidationFact();
    validationFact.addMessage(message);
    validationFact.setFactProcessor(factProcessor);
    validationFact.setScope(scope);
    return validationFact;
  }

  void setScope(Rule.Scope scope) {
    _scope = scope;
  }

  public Rule.Scope getScope() {
    return _scope;
  }

  public void addMessage(final ValidationMessage message) {
    _messages.put(message.getLang(), message.getMessage());
  }

  public Map<String, String> getMessages() {
    return _messages;
  }

  @Mandatory
  public void setValue(final Boolean valid) {
    this._valid = valid;
  }

  public boolean isValid() {
    return _valid;
  }

  public void setFactProcessor(final FactProcessor factProcessor) {
    if (factProcessor == null) {
      throw new NullPointerException();
    } else {
      _factProcessor = factProcessor;
    }
  }

  public FactProcessor getFactProcessor() {
    return _factProcessor;
  }

  @Override
  public Set<String> getSources() {
    // do not trigger!
    return Collections.<String>emptySet();
  }

  @Override
  public Set<String> getTargets() {
    // trigger rules
    if (_factProcessor != null) {
      // Targets are those of the wrapped processor, so writing a validation triggers the same
      // rules it would.
      return _factProcessor.getTargets();
    } else {
      throw new IllegalStateException();
    }
  }

  @Override
  public Validation provide(final FactBase factBase, final FailureHandler failureHandler) {
    // The live message map is passed, so later addMessage calls also change earlier returned
    // validations.
    return new Validation(_valid, _scope, _messages);
  }

  @Override
  public void process(final Object value, final FactBase factBase, final FailureHandler failureHandler) {
    // Non-boolean values are only warned about; the stored validity and the processor remain
    // untouched.
    if (value instanceof Boolean) {
      setValue((Boolean) value);
      _factProcessor.process(provide(factBase, failureHandler), factBase, failureHandler);
    } else {
      failureHandler.warn("Using validation with inappropriate value: '" + value + '\'', ValidationFact.class);
    }
  }

  @Override
  public String toString() {
    return "ValidationFact{" +
            _scope +
            ",valid=" + _valid +
            ",factProcessor=" + _factProcessor +
            '}';
  }

}
