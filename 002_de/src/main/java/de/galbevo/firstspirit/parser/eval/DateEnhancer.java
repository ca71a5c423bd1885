/*
 * Lets templates treat a Date like a Calendar. print, and equals with a Date argument, are handled
 * here, and every other method call and attribute goes to a Calendar set to the same time.
 * Calendar.getInstance builds a new Calendar per call, so fields such as the day follow the
 * default time zone.
 */
package de.galbevo.firstspirit.parser.eval;

import de.galbevo.firstspirit.access.template.Evaluator;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class DateEnhancer implements Enhancer {
    public Class getEnhancedClass() {
        return Date.class;
    }

    @Override
    public Object invokeMethod(final String name, final Class clazz, final Object instance, final List argList, final Evaluator evaluator) throws Exception {
        final Date date = (Date) instance;
        // special methods for Date value
        if ("print".equals(name)) {
            print(evaluator, date);
            return null;
        } else if ("equals".equals(name) && argList.size() == 1) {
            final Object value = argList.get(0);
            if (value instanceof Date) {
                return instance.equals(value);
            }
        }
        // follow through to Calendar methods
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return evaluator.invokeMethod(calendar, name, argList);
    }

    @Override
    public Object resolveAttribute(final String name, final Class clazz, final Object instance, final Evaluator evaluator) throws Exception {
        // follow through to Calendar attributes
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime((Date) instance);
        return evaluator.getAttribute(calendar, name);
    }

    /**
     * Writes only the date, in medium style for the evaluator's locale; the time of day is left
     * out.
     */
    public static void print(final Evaluator evaluator, final Date date) throws IOException {
        // print a-la Java
        evaluator.getOut().write(SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, evaluator.getLocale()).format(date));
    }
}
