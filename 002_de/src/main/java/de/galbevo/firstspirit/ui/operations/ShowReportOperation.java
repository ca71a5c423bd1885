package de.galbevo.firstspirit.ui.operations;

import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.client.plugin.report.Parameter;

/**
 * The {@code ShowReportOperation} allows to show a specific report to the user.
 * <p>
 * As reports might have parameters having to be set, this operation allows access to
 * those parameters via {@link #setParameter(Parameter, Object)}.
 */
public interface ShowReportOperation {
  /**
   * The {@code OperationType} which represents this operation type.
   */
  OperationType<ShowReportOperation> TYPE = new OperationType<ShowReportOperation>() {};

  /**
   * Sets a parameter required by the report.
   *
   * @param parameter the parameter to set
   * @param value     the value to be set
   */
  <T> void setParameter(Parameter<T> parameter, T value);

  /**
   * Opens a view and shows the given report
   *
   * @param reportClass the type of report that will be shown.
   */
  void perform(Class<?> reportClass);
}
