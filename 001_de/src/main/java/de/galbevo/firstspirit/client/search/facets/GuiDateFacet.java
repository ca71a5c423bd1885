/*
 * A tabbed facet for dates that turns slash-separated date values into readable labels by the
 * length of the value. It is titled with a localized label for the change-date facet and is a
 * default facet only for the latest-change-date facet.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.common.util.Dates;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.search.Facet;
import org.apache.commons.lang.time.FastDateFormat;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.util.Date;

public class GuiDateFacet extends AbstractGuiTabbedFacet {


	/**
	 * The parsers cover the value lengths handled below: "yyyy/MM" is 7 characters, "yyyy/MM/dd"
	 * 10, "yyyy/MM/dd/HH" 13.
	 */
	final static String[] DATE_PARSERS = new String[]{"yyyy", "yyyy/MM", "yyyy/MM/dd", "yyyy/MM/dd/HH"};
	/**
	 * Month names from the default locale, indexed from 0, used when a year/month value cannot be
	 * parsed.
	 */
	final static String[] MONTH_NAMES = new DateFormatSymbols().getMonths();

	public GuiDateFacet(Facet facet, SpecialistsBroker broker) {
		super(facet, broker);
	}

	@Override
	public String getTitle() {
		// Only the CHANGE_DATE facet gets the localized modification-date title; all other facets
		// keep the inherited title.
		return GuiFacets.CHANGE_DATE.equals(_facet.getName()) ? getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.dialog.search.SortCriterion_ModificationDate") : super.getTitle();
	}

	@Override
	public boolean isDefault() {
		return GuiFacets.CHANGE_DATE_LATEST.equals(_facet.getName());
	}

	@Override
	public String getDisplayName(final Object data) {
		String fullDisplayString = null;
		if(data instanceof String) {
			String value = String.valueOf(data);
			final int partIndex = value.lastIndexOf('/');
			// The part after the last slash, e.g. "03" from a yyyy/MM value, or the whole value
			// when there is no slash.
			final String part = value.substring(partIndex + 1);

			Date date;
			// Lengths 7, 10 and 13 match the yyyy/MM, yyyy/MM/dd and yyyy/MM/dd/HH shapes. Any
			// other length, such as a bare four-digit year, returns just the last part.
			switch(value.length()) {
				case 7:
					try {
						date = Dates.parseDate(value, DATE_PARSERS);
						fullDisplayString = FastDateFormat.getInstance("MMMM yyyy").format(date);
						break;
					} catch(ParseException ignore) {
						// A month part of "03" gives MONTH_NAMES[2], the third month's name.
						return MONTH_NAMES[Integer.parseInt(part) - 1];
					}
				case 10:
					try {
						date = Dates.parseDate(value, DATE_PARSERS);
						fullDisplayString = FastDateFormat.getInstance("EEEE dd MMMM yyyy").format(date);
						break;
					} catch(ParseException p) {
						// A day part of "05" gives "5.". Other unparsable days break out with no
						// string, so super.getDisplayName is used.
						if(part.charAt(0) == '0') {
							return part.substring(1) + '.';
						}
						break;
					}
				case 13:
					try {
						date = Dates.parseDate(value, DATE_PARSERS);
						fullDisplayString = FastDateFormat.getInstance("EEEE dd MMMM yyyy : HH:00").format(date);
						break;
					} catch(ParseException p) {
						return part + ":00";
					}
				default:
					return part;
			}
		}

		// Non-String data, and the unparsed day case, fall back to the inherited display name.
		return fullDisplayString != null ? fullDisplayString : super.getDisplayName(data);
	}
}
