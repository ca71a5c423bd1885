/*
 * Adapts a page section to the section list data sheet interface. Name, template and data are read
 * from the section on each call, while the id is the value fixed at construction, boxed to Long by
 * getId.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.editor.value.SectionList;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;

public class SectionSheet implements SectionList.DataSheet {
	private final Section _section;
	private final long _id;

	public SectionSheet(Section section, long id) {
		_section = section;
		_id = id;
	}

	@Override
	public String getName() {
		return _section.getName();
	}

	@Override
	public SectionTemplate getTemplate() {
		return _section.getTemplate();
	}

	@Override
	public Long getId() {
		return _id;
	}

	@Override
	public Data getData() {
		return _section.getData();
	}
}
