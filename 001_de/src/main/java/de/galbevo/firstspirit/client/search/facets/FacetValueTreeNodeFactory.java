/*
 * Chooses the tree node class for a facet value from the kind of facet and, for simple facets,
 * from the facet's name. Each node receives the broker and either the facet or its name, and facet
 * kinds not handled here are rejected.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.search.CustomFacet;
import de.galbevo.firstspirit.server.search.DateFacet;
import de.galbevo.firstspirit.server.search.Facet;
import de.galbevo.firstspirit.server.search.FacetValue;
import de.galbevo.firstspirit.server.search.FilesizeFacet;
import de.galbevo.firstspirit.server.search.PathFacet;
import de.galbevo.firstspirit.server.search.SimpleFacet;
import de.galbevo.firstspirit.server.search.TemplateHitFacet;
import de.galbevo.firstspirit.server.search.TranslatedFacet;

class FacetValueTreeNodeFactory {

	FacetValueTreeNode create(final SpecialistsBroker broker, final Facet facet, final FacetValue facetValue) {
		// The instanceof checks run in a fixed order, and a facet that matches several of them
		// gets the first matching branch.
		if (facet instanceof PathFacet) {
			// Only path nodes receive the facet itself; every other node gets just the facet's
			// name.
			return new PathFacetValueTreeNode(broker, facet, facetValue);
		} else if (facet instanceof DateFacet) {
			return new DateFacetValueTreeNode(broker, facet.getName(), facetValue);
		} else if (facet instanceof FilesizeFacet) {
			return new FilesizeFacetValueTreeNode(broker, facet.getName(), facetValue);
		} else if (facet instanceof SimpleFacet) {
			// Simple facets are told apart by name; the name checks come before the CustomFacet
			// test, so a custom facet carrying one of these names gets the named node.
			if (GuiFacets.TYPE.equals(facet.getName())) {
				return new TypeFacetValueTreeNode(broker, facet.getName(), facetValue);
			} else if (GuiFacets.CHANGED_BY.equals(facet.getName()) || "createdBy".equals(facet.getName()) || "releasedBy".equals(facet.getName())) {
				return new UserFacetValueTreeNode(broker, facet.getName(), facetValue);
			} else if (GuiFacets.WORKFLOW.equals(facet.getName())) {
				return new WorkflowFacetValueTreeNode(broker, facet.getName(), facetValue);
			} else if (GuiFacets.META.equals(facet.getName())) {
				return new MetaFacetValueTreeNode(broker, facet.getName(), facetValue);
			}else if(facet instanceof CustomFacet){
				return new CustomFacetValueTreeNodeImpl(broker,facet.getName(), facetValue);
			}else if(GuiFacets.RELEASE_STATUS.equals(facet.getName())) {
			}

			// Simple facets with any other name fall back to the default node.
			return new DefaultFacetValueTreeNode(broker, facet.getName(), facetValue);
		} else if (facet instanceof TranslatedFacet) {
			return new DefaultFacetValueTreeNode(broker, facet.getName(), facetValue);
		} else if (facet instanceof TemplateHitFacet) {
			return new TemplatesFacetValueTreeNode(broker, facet.getName(), facetValue);
		} else {
			// Any facet kind not listed above fails, with the facet's class name in the message.
			throw new UnsupportedOperationException("Unsupported facet value type: " + facet.getClass().getSimpleName());
		}
	}
}
