/*
 * Searches the current project's open tasks, excluding closed ones, and hands them out in batches
 * from an iterator that start creates. getNext skips tasks that Tasks.isAllowed rejects. close
 * drops the iterator, after which isRunning returns false and getNext returns null.
 */
package de.galbevo.firstspirit.client.gui.navigation.homepage;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.Tasks;
import de.galbevo.firstspirit.access.search.SearchService;
import de.galbevo.firstspirit.access.search.TaskQuery;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * {@link HomepageReportProvider} fuer die Suche von offenen Aufgaben auf dem Dashboard-Panel.
 */
public class HomepageReportTasksProvider implements HomepageReportProvider<Task> {

  // --- Variable ---------------------------------------------------------

  private Iterator<Task> _iterator;
  /**
   * Counts only the tasks handed out so far, so getTotal grows with each batch rather than giving
   * the full count up front; start and close reset it to zero.
   */
  private int _total;
  private SpecialistsBroker _broker;

  // --- Konstruktor ------------------------------------------------------

  /**
   * Standardkonstruktor.
   */
  public HomepageReportTasksProvider() {
  }

  // --- HomepageReportProvider<Task> -------------------------------------

  @Override
  public void start(BaseContext context) {
    _broker = context;
    ServicesBroker services = _broker.requireSpecialist(ServicesBroker.TYPE);
    SearchService searchServicer = services.getService(SearchService.class);
    long projectId = _broker.requireSpecialist(ProjectAgent.TYPE).getId();
    TaskQuery query = TaskQuery.create();
    query.includeOpen(true);
    query.includeClosed(false);
    Iterable<Task> tasks = searchServicer.searchTasks(projectId, query);
    _total = 0;
    _iterator = tasks.iterator();
  }

  @Override
  public List<Task> getNext(int count) {
    Iterator<Task> it = _iterator;
    if (it != null && it.hasNext()) {
      List<Task> list = new ArrayList<Task>();
      // A batch can come back short or even empty. For example, with count 10 and three remaining
      // tasks that are all rejected, an empty list is returned, not null.
      while (it.hasNext() && list.size() < count) {
        Task task = it.next();
        if (Tasks.isAllowed(task, _broker)) {
          list.add(task);
          _total++;
        }
      }
      return list;
    } else {
      return null;
    }
  }

  @Override
  public boolean isRunning() {
    // While this returns true, HomepageReportListModel treats the search as having more results
    // and keeps loading.
    return _iterator != null && _iterator.hasNext();
  }

  @Override
  public int getTotal() {
    return _total;
  }

  @Override
  public void close() {
    _total = 0;
    _iterator = null;
  }
}
