package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterAllowEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterList;
import org.junit.Test;

import java.util.Collection;

import static org.junit.Assert.assertTrue;

public class ReferenceTypeSelectionFilterTest {

	@Test
	public void allowedMediaEntryReportsPictures() {
		final GomFilterList list = new GomFilterList();
		list.add(new GomFilterAllowEntry(GomFilterEntry.FilterType.MEDIA));

		final Collection<GomFilterEntry.FilterType> types = new ReferenceTypeSelectionFilter(list, null, null).getAllowedMediaTypesIfAny();

		assertTrue(types.toString(), types.contains(GomFilterEntry.FilterType.PICTURE));
	}
}
