/*
 * Declares an agent looked up under TYPE that creates a delta generation object and lists the
 * names of generated files.
 */
package de.galbevo.firstspirit.scheduling.agency;

import de.galbevo.firstspirit.access.schedule.DeltaGeneration;
import de.galbevo.firstspirit.agency.SpecialistType;

public interface GenerationAgent {
    SpecialistType<GenerationAgent> TYPE = new SpecialistType<GenerationAgent>() {};

    DeltaGeneration createDeltaGeneration();
    Iterable<String> getGeneratedFiles();
}
