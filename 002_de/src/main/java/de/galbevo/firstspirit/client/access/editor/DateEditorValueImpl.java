/*
 * Keeps one date per language for an editor whose form is a GomDate, reading and writing it as a
 * DATE element that holds milliseconds. parseValue turns the element text into a date: "today"
 * becomes the shared Today instance, and any other number goes through the form mode's
 * toApplicationTime. formatValue maps back with toPersistencyTime. Stored dates are NotifyingDate
 * containers that copy and adopt fill in place, except that Today is never written to. Searches
 * match clauses against the short localized date-time text, and indexing adds the date under
 * "value".
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.StringUtil;
import de.galbevo.common.Today;
import de.galbevo.common.event.NotifyingDate;
import de.galbevo.common.util.Dates;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.DateEditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.templatestore.gom.DatePreset;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDate;
import de.galbevo.firstspirit.access.store.templatestore.gom.Preset;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class DateEditorValueImpl extends AbstractEditorValue<Date> implements DateEditorValue {
  public DateEditorValueImpl() {
    setOldKey("DATE");
    setKey("DATE");
  }

  @Override
  public Class<Date> getValueType() {
    return Date.class;
  }

  @Override
  protected Date parseValue(Language language, final HashMap<String, Element> attributes) {
    // Without a DATE entry the value is null. An empty DATE element instead goes through
    // parseDate, which may still yield a date when the preset is modified.
    final Element date = attributes.get("DATE");
    if (date == null) {
      return null;
    } else {
      return parseDate(parseString(date));
    }
  }

  @Override
  protected String formatValue(Language language) {
    String value = null;
    final Date date = internalGet(language);

    if (date != null) {
      // The date is converted by the form's mode, so the persisted number can differ from
      // date.getTime().
      value = Long.toString(getFormNotNull().mode().toPersistencyTime(date.getTime()));
    } else if (!isDefault() && isModifiedDate()) {
      value = Long.toString(getFormNotNull().mode().toPersistencyTime(System.currentTimeMillis()));
    }

    // could also check date == null, but better make sure that the tag is written in any case
    return value == null ? "<DATE/>" : "<DATE>" + value + "</DATE>";
  }

  @Override
  protected Date adopt(Language language, final Date value) {
    if (value == null) {
      return null;
    }
    final Date target = internalGet(language);
    // Adopting the object already held returns it unchanged instead of copying it onto itself.
    if (target == value) {
      return target;
    }
    // copy keeps the held date object and only replaces its time, unless that object is missing or
    // is the Today instance.
    return copy(value, target);
  }

  @Override
  public void set(final Language language, final Date date) throws InvalidValueException {
    // The form's mode adjusts the date before storing, so get may return a different time than the
    // one passed in.
    super.set(language, getFormNotNull().mode().adjustDate(date));
  }

  private Date getContainer() {
    return new NotifyingDate();
  }

  @Override
  protected Date copy(final Date source, Date target) {
    if (source == null) {
      return null;
    }
    if (target == null || target == Today.getInstance()) { // Today is read-only
      // A fresh container is used so the time of the shared Today instance is never overwritten.
      target = getContainer();
    }
    target.setTime(source.getTime());
    return target;
  }

  protected Date parseDate(final String milliSeconds) {
    if (!StringUtil.isEmpty(milliSeconds)) {
      // "today" in any letter case yields the shared Today instance rather than a fixed time.
      if ("today".equalsIgnoreCase(milliSeconds)) {
        return Today.getInstance();
      } else {
        final Date date = getContainer();
        // Non-numeric text throws NumberFormatException here. A number such as "0" becomes
        // whatever time toApplicationTime(0) returns.
        date.setTime(getFormNotNull().mode().toApplicationTime(Long.parseLong(milliSeconds)));
        return date;
      }
    } else if (!isDefault() && isModifiedDate()) {
      return getContainer();
    } else {
      return null;
    }
  }

  @Override
  public GomDate getForm() {
    return (GomDate) super.getForm();
  }

  /**
   * Falls back to a new default GomDate when no form is set, so mode(), preset() and name() need
   * no null check. The fallback is not stored.
   */
  private GomDate getFormNotNull() {
    final GomDate form = getForm();
    if (form == null) {
      return new GomDate();
    }
    return form;
  }

  @Override
  public boolean getAllowEmpty() {
    return allowsEmpty();
  }

  private boolean isModifiedDate() {
    return getFormNotNull().preset().isModified();
  }

  @Override
  protected Date handlePreset(Language language, final Preset preset) {
    // Only an unset value with a DatePreset whose created flag is on receives a new container;
    // every other case returns null.
    if (preset instanceof DatePreset && isUnset(language)) {
      final DatePreset datePreset = (DatePreset)preset;
      if (datePreset.isCreated()) {
        return getContainer();
      }
    }

    return null;
  }

  private String getDateString(Language language, final Date date) {
    if (date != null) {
      // Short date and short time in the language's locale. Search patterns match this text, so
      // the same date can match differently per language.
      DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, language.getLocale());
      return format.format(date);
    }

    return "";
  }

  @Override
  protected Date convertIfPossible(Language language, final Object value) throws IllegalArgumentException {
    if ((value instanceof String) && "today".equalsIgnoreCase((String) value)) {
      return Today.getInstance();
    } else if (value instanceof Long) {
      // A Long is treated as GMT milliseconds and shifted to local time before wrapping.
      return new Date(Dates.convertGmtToLocal((Long) value));
    } else {
      return super.convertIfPossible(language, value);
    }
  }

  @Override
  public List<Match> getMatches(Language language, final Request request) {
    final Date date = internalGet(language);
    final List<Match> matches = new ArrayList<Match>();

    if (date != null) {
      final String value = getDateString(language, date);

      for (final PatternClause clause : request.getClauses()) {
        final String variable = clause.getVariable();

        // A clause without a variable applies to every field; otherwise it must name this form.
        if (variable == null || variable.equals(getFormNotNull().name())) {
          final Pattern pattern = request.toPattern(clause);
          final Matcher matcher = pattern.matcher(value);
          // matches() requires the whole formatted text to fit the pattern, so a hit always spans
          // the entire string.
          final boolean match = matcher.matches();

          if (match) {
            matches.add(new Match(clause, matcher.start(), matcher.end()));
          } else if (request.getJunction() == Request.Junction.AND) {
            return Collections.emptyList();
          }
        }
      }
    }

    return matches;
  }

  @Override
  public void appendIndexData(final ValueIndexer indexer, Language language, boolean indexMode) {
    final Date value = internalGet(language);

    if (value != null) {
      indexer.appendDate("value", value);
    }
  }

  @Override
  @Deprecated
  public Object getValue(Language language) {
    return get(language);
  }
}
