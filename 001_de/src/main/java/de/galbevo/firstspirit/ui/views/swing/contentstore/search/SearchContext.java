/*
 * Gives search components a specialists broker, the table template being searched, change
 * notification and a way to start the search.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.search;

import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

public interface SearchContext extends SpecialistsBroker {
    TableTemplate getTemplate();

    void notifyModification(SearchComponent<?> comp);

    void startSearch();
}
