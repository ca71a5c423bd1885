package de.galbevo.firstspirit.server.search;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FacetsTest {

	@Test
	public void adoptStructureLeavesSourceCountsAlone() {
		final Facets server = new Facets();
		server.getFacetNotNull("f", SimpleFacet.PROTOTYPE, null).add("a");

		final Facets local = new Facets();
		local.adoptStructure(server);
		local.getFacet("f").add("a");
		local.getFacet("f").add("a");

		assertEquals(1, server.getFacet("f").getValues().iterator().next().getCount());
		assertEquals(2, local.getFacet("f").getValues().iterator().next().getCount());
	}
}
