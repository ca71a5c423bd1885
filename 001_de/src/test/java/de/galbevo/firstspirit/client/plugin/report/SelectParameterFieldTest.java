package de.galbevo.firstspirit.client.plugin.report;

import static org.junit.Assert.assertEquals;

import de.galbevo.common.function.UnaryProcedure;

import java.util.Arrays;

import org.junit.Test;

/** The value a {@link SelectParameterField} reports for its parameter. */
public class SelectParameterFieldTest {

  @Test
  public void firstItemShownWithoutDefaultIsTheValue() {
    final ParameterSelect parameter = Parameter.Factory.createSelect("p", Arrays.asList(
        Parameter.Factory.createSelectItem("One", "1"), Parameter.Factory.createSelectItem("Two", "2")), null);
    final String[] value = new String[1];
    new SelectParameterField(parameter, new UnaryProcedure<String>() {
      @Override
      public void invoke(final String newValue) {
        value[0] = newValue;
      }
    });
    // Building the field already reports a value. Without a default, that is the first item's
    // value "1", not its label.
    assertEquals("1", value[0]);
  }
}
