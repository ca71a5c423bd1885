/*
 * Supplies completion suggestions by asking the search service for terms that match the typed
 * string in the current project and the UI's display language.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.search.SearchService;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.common.gui.SuggestionProvider;

import java.util.List;

public class SearchServiceSuggestionProvider implements SuggestionProvider {

  private final SpecialistsBroker _broker;


  public SearchServiceSuggestionProvider(SpecialistsBroker broker) {
    _broker = broker;
  }


  @Override
  public List<String> getSuggestions(String string) {
    // Project, service and language are looked up on every call, so suggestions follow the project
    // and language that are current at that moment.
    final long projectId = _broker.requireSpecialist(ProjectAgent.TYPE).getId();
    final SearchService service = _broker.requireSpecialist(ServicesBroker.TYPE).getService(SearchService.class);
    return service.getSuggestions(projectId, string, _broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage());
  }
}
