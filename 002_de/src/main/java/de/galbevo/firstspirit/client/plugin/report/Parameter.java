package de.galbevo.firstspirit.client.plugin.report;

import com.google.common.annotations.GwtCompatible;

import java.io.Serializable;
import java.util.List;

/**
 * Interface containing methods that are common to all report parameters.
 *
 * @param <T>
 * <p/>
 * Furthermore this is considered to be a simple data model
 * which can be used in GWT.
 */
@GwtCompatible
public interface Parameter<T> extends Serializable {

  /**
   * Key that identifies this parameter, for example in a ParameterMap.
   */
  String getName();

  T getDefaultValue();


  /**
   * Static helpers that hide the concrete implementation classes behind the parameter interfaces.
   * Each one passes its arguments straight to the matching constructor.
   */
  class Factory {
    public static ParameterBoolean createBoolean(final String name, final String label, final Boolean defaultValue) {
      return new ParameterBooleanImpl(name, label, defaultValue);
    }

    /**
     * A null item list gives an empty selection, because the constructor skips null.
     */
    public static ParameterSelect createSelect(final String name, final List<ParameterSelect.SelectItem> items, final String defaultValue) {
      return new ParameterSelectImpl(name, items, defaultValue);
    }

    /**
     * The only public way to build a SelectItem, since SelectItemImpl is package-private.
     */
    public static ParameterSelect.SelectItem createSelectItem(final String label, final String value) {
      return new ParameterSelectImpl.SelectItemImpl(label, value);
    }

    public static ParameterText createText(final String name, final String placeholder, final String defaultValue) {
      return new ParameterTextImpl(name, placeholder, defaultValue);
    }
  }

}
