/*
 * Turns one date facet value, a slash-separated path whose length gives its level (7 characters
 * for a month, 10 for a day, 13 for an hour, any other length for a year), into tree-node text.
 * The short label is built once in the constructor from the last path segment. The longer tooltip
 * text is built lazily by parsing the whole value with GuiDateFacet's parsers, and it is cached
 * after the first successful parse. accept filters result entries by prefix, so a coarser node
 * also matches entries of every finer date beneath it.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.common.util.Dates;
import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.search.FacetValue;
import org.apache.commons.lang.time.FastDateFormat;

import java.text.ParseException;
import java.util.Date;

import javax.swing.Icon;

/**
 * Display logic for date facets.
 */
public class DateFacetValueTreeNode extends FacetValueTreeNode {

  /**
   * The Display-Text (Year, Month, Day or Hour).
   */
  private final String _displayText;

  /**
   * The full name to display in a balloon tip.
   */
  private String _fullDisplayString;

  public DateFacetValueTreeNode(final SpecialistsBroker broker, final String facetName, final FacetValue facetValue) {
    super(broker, facetName, facetValue);

    _displayText = getDisplayString(facetValue.getValue());
  }

  @Override
  public Icon getIcon() {
    return null;
  }

  @Override
  public String getText() {
    return _displayText;
  }

  @Override
  public String getAlternateText() {

    return getFullDisplayString(getFacetValue().getValue());

  }

  @Override
  public boolean accept(final ResultEntryWrapper element) {
    final String facetValue = getFacetValue().getValue();

    final Object data = element.getData(getFacetName());
    // Multi-valued data matches when any element starts with this node's value; any other data
    // type, including null, returns false.
    if (data instanceof String[]) {
      for (final String value : (String[]) data) {
        if (value.startsWith(facetValue)) {
          return true;
        }
      }
    } else if (data instanceof String) {
      return ((String) data).startsWith(facetValue);
    }
    return false;
  }

  private static String getDisplayString(final String value) {
    final int partIndex = value.lastIndexOf('/');
    // With no slash, lastIndexOf gives -1, so the whole value becomes the part.
    final String part = value.substring(partIndex + 1);

    switch (value.length()) {
      case 7:
        // month (MMM)
        return GuiDateFacet.MONTH_NAMES[Integer.parseInt(part) - 1];
      case 10:
        // day ('d.')
        if (part.charAt(0) == '0') {
          return part.substring(1) + '.';
        } else {
          return part + '.';
        }
      case 13:
        // hour ('HH:00')
        return part + ":00";
      default:
        // year ('yyyy')
        return part;
    }
  }

  private String getFullDisplayString(final String value) {
    // Once a string is cached the argument is ignored; the only caller always passes this node's
    // own value.
    if (_fullDisplayString == null) {
      final int partIndex = value.lastIndexOf('/');
      final String part = value.substring(partIndex + 1);

      switch (value.length()) {
        case 7:
          // month ('MMMM yyyy')
          try {
            final Date date = Dates.parseDate(value, GuiDateFacet.DATE_PARSERS);
            _fullDisplayString = FastDateFormat.getInstance("MMMM yyyy").format(date);
            break;
          } catch (ParseException ignore) {
            // For months and hours, a parse failure returns the short label without caching it, so
            // the parse is tried again on the next call.
            return GuiDateFacet.MONTH_NAMES[Integer.parseInt(part) - 1];
          }
        case 10:
          // day ('EEEE dd MMMM yyyy')
          try {
            final Date date = Dates.parseDate(value, GuiDateFacet.DATE_PARSERS);
            _fullDisplayString = FastDateFormat.getInstance("EEEE dd MMMM yyyy").format(date);
            break;
          } catch (ParseException ignore) {
            if (part.charAt(0) == '0') {
              return part.substring(1) + '.';
            }
            break;
          }
        case 13:
          // hour ('EEEE dd MMMM yyyy : HH:00')
          try {
            final Date date = Dates.parseDate(value, GuiDateFacet.DATE_PARSERS);
            _fullDisplayString = FastDateFormat.getInstance("EEEE dd MMMM yyyy : HH:00").format(date);
            break;
          } catch (ParseException ignore) {
            return part + ":00";
          }
        default:
          // year ('yyyy')
          return part;
      }
    }

    return _fullDisplayString;
  }

  @Override
  public String toString() {
    return "DateFacetValueTreeNode{" +
        "_displayText='" + _displayText + '\'' +
        "} " + super.toString();
  }
}
