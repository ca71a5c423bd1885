package de.galbevo.firstspirit.access.store.globalstore;

import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;

/**
 * Ein Abschnitt, der das Body-Element näher beschreibt.
 * Sein Template ist immer eine {@link SectionTemplate}.
 *
 */
public interface GCASection extends Section<SectionTemplate> {

}
