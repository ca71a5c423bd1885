package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.firstspirit.client.plugin.report.Parameter;
import de.galbevo.firstspirit.client.plugin.report.ParameterMap;

import java.util.List;

/**
 * (Optional) An instance of this aspect is used when a prepared report should be updated.
 *
 * <p>
 * The dam module can prepare report parameters. When a report with not an uniquely
 * determined value for a parameter is chosen, the user can enter some own values, the
 * type of the parameter determines which widget is used:
 * {@link de.galbevo.firstspirit.client.plugin.report.ParameterDictionary ParameterDictionary}:
 *   a selection box with the keys in the dictionary to be selected by the user<br>
 * {@link de.galbevo.firstspirit.client.plugin.report.ParameterType ParameterType}:
 *   an input box to enter an own value, not associated with the given dictionary
 * </p>
 *
 * Updating takes the list of parameters, asks for the value and returns them. While
 * asking, a UI should appear to allow the user to choose the values, if the UI should
 * be modal is a parent decision. It is not recommended to place such a dialog in this
 * implementation, because the parameter are ideally requested for completeness, so the
 * dialog should be created elsewhere.

 * @see de.galbevo.firstspirit.client.plugin.report.Parameter
 * @see de.galbevo.firstspirit.client.plugin.report.ParameterDictionary
 * @see de.galbevo.firstspirit.client.plugin.report.ParameterType
 */
public interface Updating {

  /**
   * The aspect type of this aspect.
   */
  StreamBuilderAspectType<Updating> TYPE = StreamBuilderAspectType.create(Updating.class);
  
  /**
   * Update the given parameter list. Some parameter values have to be selected by
   * the user.
   *
   * @param parameters the parameter objects, which are to be filled with new values.
   * @return a new parameter list, should NOT be <code>null</code>
   */
  List<Parameter<?>> updateParameters(final ParameterMap valueStore, final List<Parameter<?>> parameters);
}
