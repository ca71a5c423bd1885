package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.forms.rules.Rule;

import java.util.Collection;

/**
 * Interface whose implementations provide formData validation rules for a given data
 * object.
 *
 */
public interface FormDataValidating<D>
{
  /**
   * The type (singleton) for this control aspect.
   */
  static final SessionAspectType<FormDataValidating> TYPE = SessionAspectType.create( FormDataValidating.class );

  /**
   * Returns a set of form data validation rules related to the given data object.
   *
   * @param dataObject the data object to get the rules for
   * @return returns a set of form data validation rules, never returns null
   */
  Collection<Rule> getRuleset( D dataObject );
}
