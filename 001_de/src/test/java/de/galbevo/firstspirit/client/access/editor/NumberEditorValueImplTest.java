package de.galbevo.firstspirit.client.access.editor;

import static org.junit.Assert.assertEquals;

import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomNumber;
import de.galbevo.firstspirit.access.store.templatestore.gom.NumberType;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.DataValueImpl;

import java.util.Locale;

import org.junit.Test;

public class NumberEditorValueImplTest {

  @Test
  public void textValueRoundTripKeepsDecimalInCommaLocale() throws Exception {
    final Locale locale = Locale.getDefault();
    // The German locale uses a comma as the decimal separator. The text written and then read back
    // must still give 1.5.
    Locale.setDefault(Locale.GERMANY);
    try {
      final GomNumber form = new GomNumber();
      form.setType(NumberType.DOUBLE);
      form.setUseLanguages(YesNo.NO);
      final NumberEditorValueImpl value = new NumberEditorValueImpl();
      value.initialize((SpecialistsBroker) null, new DataValueImpl(new DataImpl(null, false), "n"), null, form);
      value.set(EditorValue.SOLE_LANGUAGE, 1.5);
      value.setValueFromText(EditorValue.SOLE_LANGUAGE, value.getTextValue(EditorValue.SOLE_LANGUAGE));
      // A delta of 0.0 means the value must come back exactly.
      assertEquals(1.5, value.get(EditorValue.SOLE_LANGUAGE).doubleValue(), 0.0);
    } finally {
      // Restores the default locale even on failure so that other tests keep theirs.
      Locale.setDefault(locale);
    }
  }
}
