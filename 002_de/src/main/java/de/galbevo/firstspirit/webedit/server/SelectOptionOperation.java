package de.galbevo.firstspirit.webedit.server;

import de.galbevo.firstspirit.agency.OperationType;

/**
 * This {@link de.galbevo.firstspirit.agency.OperationAgent42 OperationAgent42} can be used to display  a dropdown with user defined labels to the user. 
 * The selected option is returned as a string value. 
 */
public interface SelectOptionOperation {
  /**
   * Type of this {@link SelectOptionOperation}.
   */
  OperationType<SelectOptionOperation> TYPE = new OperationType<SelectOptionOperation>() {};


  /**
   * Prepares the {@link SelectOptionOperation} by adding a new option with the given {@code label} and given {@code value}. The value is the result of the whole operation. 
   *
   * @param value
   *          value which $this$.perform() returns after user selected the option
   * @param label
   *          labels to display with this operation to distinguish the different options for selection
   */
  void addOption(String value, String label);


  /**
   * Presents a dropdown with the specified options, listed as {@code labels} and returns the {@code value} for the selected entry.
   *
   * @return the selected value for the given lables in this operation
   */
  String perform();
}
