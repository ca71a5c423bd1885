package de.galbevo.common.xml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XmlUtilitiesTest {

	private static final String EMOJI = "\ud83d\ude00";

	@Test
	public void normalizeTextKeepsSurrogatePair() {
		assertEquals("a" + EMOJI + "&lt;b", XmlUtilities.normalizeText("a" + EMOJI + "<b"));
	}

	@Test
	public void normalizeAttributeWritesSupplementaryCharAsOneReference() {
		assertEquals("a&#x1f600;", XmlUtilities.normalizeAttribute("a" + EMOJI));
	}
}
