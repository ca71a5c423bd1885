package de.galbevo.firstspirit.ui.diff;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Accepting the non-conflicting changes of one side when merging. */
public class MergePaneFactoryTest {

	@Test
	public void acceptingModifiedRemovesLinesOnlyTheResultHas() {
		final MergePaneFactory.MergePane mergePane = new MergePaneFactory(false, AcceptNonConflicts.MODIFIED, null).create();
		mergePane.setFromText("a\nb\nc\nd");
		mergePane.setOtherText("a\nd");
		mergePane.setToText("a\nb\nc\nd");

		mergePane.merge();

		// b and c exist only in the result. Accepting MODIFIED must remove them and leave a and d.
		assertEquals("a\nd", mergePane.getToText());
	}
}
