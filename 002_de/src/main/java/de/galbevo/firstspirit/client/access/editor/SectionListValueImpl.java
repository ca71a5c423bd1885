/*
 * Editor value holding, per language, an ordered list of section entries, stored as a SECTIONS
 * element with one SELECTED child per entry. parseValue and formatValue convert between that
 * markup and the list. adopt and copy keep one internal list per language and refill it in place,
 * and assimilate accepts collections and string arrays from form input. get with an owner reorders
 * the entries to follow the owning page's section order, and getMatches searches entry names and
 * texts.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.base.Logger;
import de.galbevo.common.event.NotifyingList;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.SectionListValue;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.InvalidValueRuntimeException;
import de.galbevo.firstspirit.access.editor.value.SectionListEntry;
import de.galbevo.firstspirit.access.search.AttributeMatch;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomSectionList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Several sections could be assigned to a page with a section list. You can define the sections for different pages.
 * Thus you can use the same gom for different pages.
 */
public class SectionListValueImpl extends AbstractEditorValue<List<SectionListEntry>> implements SectionListValue {

	@Override
	public Class<List<SectionListEntry>> getValueType() {
		// A generic class literal such as List<SectionListEntry>.class cannot be written, so the
		// raw List class is cast twice; only the erased type exists at runtime.
		@SuppressWarnings( {"unchecked"})
		final Class<List<SectionListEntry>> clazz = (Class<List<SectionListEntry>>) ((Class) List.class);
		return clazz;
	}

	public Class<?> getContentType() {
		return SectionListEntry.class;
	}

	{
		// This instance initializer sets the keys before any constructor body runs; parseValue
		// reads the SECTIONS entry.
		setOldKey("data");
		setKey("SECTIONS");
	}

	@Override
	protected List<SectionListEntry> getEmpty(final Language language) {
		return new NotifyingList<SectionListEntry>();
	}

	@Override
	protected List<SectionListEntry> parseValue(final Language language, final HashMap<String, Element> attributes) {
		final Element sectionsElement = attributes.get("SECTIONS");
		log_if_deprecated_fs31_data_format(Logger.LogLevel.WARN, sectionsElement);

		List<SectionListEntry> sections = new NotifyingList<SectionListEntry>();

		// A missing SECTIONS element gives an empty list rather than null.
		if (sectionsElement != null) {
			for (org.w3c.dom.Node node = sectionsElement.getFirstChild(); node != null; node = node.getNextSibling()) {
				// Only direct children named SELECTED become entries, so other child nodes, such
				// as whitespace text, are skipped.
				if ("SELECTED".equals(node.getNodeName())) {
					final SectionListEntry section = new SectionListEntryImpl((Element)node);
					sections.add(section);
				}
			}
		}

		return sections;
	}

	@Override
	protected String formatValue(final Language language) {
		final List<SectionListEntry> list = internalGet(language);

		// Null and empty lists both serialise as an empty SECTIONS element.
		if (list == null || list.isEmpty()) {
			return "<SECTIONS/>";
		}

		final StringBuilder sb = new StringBuilder("<SECTIONS>");
		for (final SectionListEntry entry : list) {
			sb.append(entry.toXml());
		}
		sb.append("</SECTIONS>");

		return sb.toString();
	}

	@Override
	protected List<SectionListEntry> adopt(Language language, List<SectionListEntry> value) throws IllegalArgumentException {
		if (value == null)
			return null;

		List<SectionListEntry> internal = internalGet(language);
		if (internal == null)
			internal = getEmpty(language);

		// The identity check matters: copy clears its target before reading the source, so copying
		// a list onto itself would empty it.
		if (internal != value) {
			copy(value, internal);
		}

		return internal;
	}

	@Override
	protected List<SectionListEntry> copy(final List<SectionListEntry> from, List<SectionListEntry> to) {
		if (from == null) return null;

		if (to == null) {
			to = getEmpty(null);
		} else {
			to.clear();
		}

		for (final SectionListEntry entry : from) {
			// Each entry is rebuilt from its section name and text alone, so the target holds new
			// SectionListEntryImpl objects rather than the caller's instances.
			final SectionListEntry se = new SectionListEntryImpl(entry.getSectionName(), entry.getText());
			to.add(se);
		}

		return to;
	}

	@Override
	public boolean isEmpty(final List<SectionListEntry> value) {
		return value == null || value.isEmpty();
	}

	@Override
	public void assimilate(final Language language, final Object object)
		throws IllegalArgumentException, InvalidValueException
	{
		if (object instanceof Collection<?>) {
			final Collection<?> values = (Collection<?>) object;

			// An empty collection would count as both all strings and all entries, so it is
			// handled first and clears the value.
			if (values.isEmpty()) {
				clear(language);
			} else {
				boolean isStringCollection = true;
				boolean isSectionCollection = true;
				for (final Object value : values) {
					isStringCollection &= value instanceof String;
					isSectionCollection &= value instanceof SectionListEntry;
				}
				// Mixed element types, for example a String next to a SectionListEntry, leave both
				// flags false and end in the exception below.
				if (isStringCollection) {
					assimilateFromStringArray(language, values.toArray(new String[values.size()]));
				} else if (isSectionCollection) {
					final LinkedList<SectionListEntry> entries = new LinkedList<SectionListEntry>();
					for (final Object value : values) {
						entries.add((SectionListEntry) value);
					}
					set(language, entries);
				} else {
					throw new IllegalArgumentException("Cannot assimilate value from '" + object.toString() + "'!");
				}
			}
		} else if (object instanceof String[]) {
			assimilateFromStringArray(language, (String[]) object);
		} else {
			super.assimilate(language, object);
		}
	}

	private void assimilateFromStringArray(final Language language, final String[] values) throws InvalidValueException {
		List<SectionListEntry> sections = new ArrayList<SectionListEntry>(values.length);
		for (int i = 0, c = values.length; i < c; i++) {
			String value = values[i];
			// Only values carrying the 13-character ###CHECKED### prefix start an entry, and each
			// must be followed by its text. Example: ["###CHECKED###intro", "Intro", "news"]
			// yields one entry with name intro and text Intro; "news" has no prefix and is
			// skipped.
			if (value.startsWith("###CHECKED###")) {
				// a checked name is followed by its text
				final String sectionName = value.substring(13);
				final String sectionText = values[i + 1];
				sections.add(new SectionListEntryImpl(sectionName, sectionText));

				// skip the consumed text
				i++;
			}
		}

		set(language, sections);
	}

	@Override
	public List<SectionListEntry> get(final Language language, final IDProvider owner) {
		// original value
		List<SectionListEntry> list = get(language);

		// try to get the page
		IDProvider parent = owner;
		// A section's parent may be a Body, in which case the Body's parent is taken; the page
		// order applies only when this walk reaches a Page.
		if (parent instanceof Section) {
			parent = parent.getParent();
			if (parent instanceof Body)
				parent = parent.getParent();
		}

		// Without a page, the stored order is kept but copied into a new ArrayList, so changes to
		// the result do not reach the stored list.
		if (parent instanceof Page) {
			// accumulate section entries
			Map<String, SectionListEntry> sectionEntries = new HashMap<String, SectionListEntry>(list.size());
			for (final SectionListEntry entry : list) {
				// Entries are keyed by section name, so of two entries with the same name only the
				// later one survives.
				sectionEntries.put(entry.getSectionName(), entry);
			}

			// now read the section order of the page
			list = new ArrayList<SectionListEntry>(sectionEntries.size());
			// The result follows the page's section order and drops entries that name no section
			// of the page. Example: stored [b, a, x] on a page with sections a then b gives [a,
			// b].
			for (final Section section : ((Page) parent).getChildren(Section.class, true)) {
				final SectionListEntry entry = sectionEntries.get(section.getName());
				if (entry != null)
					list.add(entry);
			}
		} else
			list = new ArrayList<SectionListEntry>(list);

		return list;
	}

	@Override
	public GomSectionList getForm() {
		return (GomSectionList) super.getForm();
	}

	@Override
	public List<AttributeMatch> getMatches(
		final Language language, final Request request
	) {
		final List<SectionListEntry> entries = internalGet(language);
		final List<AttributeMatch> result = new ArrayList<AttributeMatch>();
		if (entries == null || entries.isEmpty()) {
			return result;
		}
		for (final PatternClause clause : request.getClauses()) {
			// Skip this clause if it is bound to another store element attribute
			if (clause.getVariable() != null &&
				!clause.getVariable().equals(getForm().name()))
			{
				// Clauses bound to a variable other than this form's name are skipped; unbound
				// clauses always apply.
				continue;
			}
			final Pattern pattern = request.toPattern(clause);

			boolean clauseMatches = false;
			for (final SectionListEntry entry : entries) {
				if (addMatch(pattern, clause, entry.getSectionName(),
					"name", result))
				{
					clauseMatches = true;
				}
				if (addMatch(pattern, clause, entry.getText(),
					"text", result))
				{
					clauseMatches = true;
				}
			}
			// With an AND junction, a single clause that matches no entry empties the whole
			// result.
			if (!clauseMatches &&
				request.getJunction() == Request.Junction.AND)
			{
				return Collections.emptyList();
			}
		}
		return result;
	}
	
	@Override
	@Deprecated
	public SectionListEntry[] getListEntries(final Language language) {
		final List<SectionListEntry> entries = get(language);
		return entries.toArray(new SectionListEntryImpl[entries.size()]);
	}
	
	@Override
	@Deprecated
	public void setListEntries(final Language language, final SectionListEntry[] entries) {
		try {
			set(language, Arrays.asList(entries));
		} catch (InvalidValueException e) {
			// The checked InvalidValueException from set is rethrown unchecked, because this
			// signature declares none.
			throw new InvalidValueRuntimeException(e);
		}
	}
	
	@Override
	@Deprecated
	public Object getValue(Language language) {
		// Returns the serialised SECTIONS markup rather than the list.
		return formatValue(language);
	}

}
