/*
 * Declares a specialist that lists URL creator specifications, either all of them or only the
 * visible ones, and looks one up by name; TYPE is the key clients request it by.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.generate.UrlCreatorSpecification;

import java.util.List;

/**
 * Lists available {@link de.galbevo.firstspirit.generate.UrlCreatorSpecification}s.
 */
public interface UrlCreatorAgent {
    public static final SpecialistType<UrlCreatorAgent> TYPE = new SpecialistType<UrlCreatorAgent>() {};

    public List<UrlCreatorSpecification> getSpecifications();
    public List<UrlCreatorSpecification> getVisibleSpecifications();
    public UrlCreatorSpecification getSpecificationByName(final String name);
}
