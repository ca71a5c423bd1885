package de.galbevo.firstspirit.client.plugin.report;

import com.google.common.annotations.GwtCompatible;

import java.io.Serializable;
import java.util.List;

/**
 * Interface for a report parameter with select values.
 */
@GwtCompatible
public interface ParameterSelect extends Parameter<String> {

  /**
   * Options offered for this parameter; the default value is presumably one of their values.
   */
  List<SelectItem> getItems();


  /**
   * One option, pairing a label that is displayed with a value that is stored.
   */
  interface SelectItem extends Serializable {
    String getLabel();

    String getValue();
  }

}
