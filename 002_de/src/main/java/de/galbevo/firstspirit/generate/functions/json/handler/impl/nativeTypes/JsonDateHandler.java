package de.galbevo.firstspirit.generate.functions.json.handler.impl.nativeTypes;

import de.galbevo.firstspirit.access.store.templatestore.gom.DateTimeMode;
import de.galbevo.firstspirit.generate.functions.json.JsonGenerationContext;
import de.galbevo.firstspirit.generate.functions.json.handler.JsonHandler;
import de.galbevo.firstspirit.json.values.JsonDateValue;

import java.util.Date;
import java.util.Optional;

/**
 * Handles json values of the type date.
 * A timezone independent date time mode from the context is applied to the value.
 */
public class JsonDateHandler implements JsonHandler<Date> {

  @Override
  public JsonDateValue handle(final JsonGenerationContext context, final Date date) {
    // The attribute may be absent, in which case the date is passed through unchanged.
    final Optional<DateTimeMode> optionalGomDate = context.getAttribute("ATTR_DATE_TIME_MODE");
    if (optionalGomDate.isPresent()) {
      final DateTimeMode mode = optionalGomDate.get();
      // Only timezone independent modes convert the timestamp; any other mode leaves the date as
      // given.
      if (mode.isTimezoneIndependent()) {
        // A new Date is built from the converted milliseconds, so the caller's Date is never
        // modified.
        return JsonDateValue.of(new Date(mode.toPersistencyTime(date.getTime())));
      }
    }

    return JsonDateValue.of(date);
  }

  @Override
  public Class<Date> getSupportedClass() {
    return Date.class;
  }
}
