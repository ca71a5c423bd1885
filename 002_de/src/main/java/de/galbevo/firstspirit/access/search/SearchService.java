package de.galbevo.firstspirit.access.search;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.manager.SearchSettings;

import java.util.List;

/**
 * Every search method here returns a provider as soon as the search has started. The caller must
 * poll isDone() and touch() until the search ends before it can rely on getResults() being
 * complete. The two string-based variants are deprecated; the Request-based variant is the one
 * that returns stores instead of IDs. In both getSuggestions methods, a scope id of -1 widens the
 * search to the whole project, and a null language falls back to the default.
 */
public interface SearchService {
	/**
	 * Starts a search thread using an initial query string for simple configurations. This query string will be parsed.
	 * So it must follow the standard SQL format. For more details look at {@link de.galbevo.firstspirit.access.search.Request#fromForm(String)}.
	 * The search will start immediately. The program does not wait until the search is finished.<br>
	 * <br>
	 * ATTENTION: To search for stores and get stores instead of IDs, use {@link #search(de.galbevo.firstspirit.access.project.Project, de.galbevo.firstspirit.access.search.Request)}<br>
	 * <br>
	 * Create a new result provider, call this method in order to start searching a project, and then use the returned
	 * result provider to view the initial results and create an instance of one or more elements afterwards.<br>
	 * <br>
	 * The following example shows how a form can be searched for in a project. A specified locale and a selection of
	 * media incorporate the search. Next to the localization, a particular row will be targeted as well. All of the
	 * regarded form is shown after wards.<br>
	 * <br>
	 * <i><b>Example: Search for a simple form and show the retrieved results</b></i>
	 * {@code
	 * // get the active connection---&gt; Reep open the connection while searching process!<br>
	 * Connection connection = (Connection) mBroker.getSpecialist(ConnectionManager.TYPE).getConnection();
	 * <br>
	 * // create a new result provider
	 * SearchService searchService = mProj.getSearchService();
	 * <br>
	 * // search for a specific form element
	 * ResultProvider prov = searchService.search(mProj, query + " $L(" +  mLoc.getIsoCode() + ")$ $M(" + mMedium.getName() + ")$");
	 * while (!prov.isDone())<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;prov.touch();<br>
	 * <br>
	 * for (ResultEntry entry : prov.getResults()) {<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;FormObject form = (FormObject) entry.createElement();<br>
	 * <br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;for(Row row : form.getRows(true))<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;{<br>
	 * <br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;System.out.println(row.getText(mLoc.getIsoCode()));<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;}<br>
	 * }
	 *
	 * @param project     Project instance to operate on
	 * @param user        User instance
	 * @param queryString standard SQL search statement
	 */
	@Deprecated
	@HideJavaDoc
	ResultProvider search(Project project, User user, String queryString);


	/**
	 * Starts a search thread using an initial search settings.  This search settings will be parsed in the constructor of
	 * the request-object. <br>
	 * The search will start immediately. The program does not wait until the search is finished.<br>
	 * <br>
	 * ATTENTION: To search for stores and get stores instead of IDs, use {@link #search(de.galbevo.firstspirit.access.project.Project, de.galbevo.firstspirit.access.search.Request)}<br>
	 * <br>
	 * Create a new result provider, call this method in order to start searching a project, and then use the returned
	 * result provider to view the initial results and create an instance of one or more elements afterwards.<br>
	 * <br>
	 * The following example shows how a form can be searched for in a project. A specified locale and a selection of
	 * media incorporate the search. Next to the localization, a particular row will be targeted as well. All of the
	 * regarded form is shown after wards.<br>
	 * <br>
	 * <i><b>Example: Search for a simple form and show the retrieved results</b></i>
	 * {@code
	 * // get the active connection---&gt; Reep open the connection while searching process!<br>
	 * Connection connection = (Connection) mBroker.getSpecialist(ConnectionManager.TYPE).getConnection();
	 * <br>
	 * // create a new result provider
	 * SearchService searchService = mProj.getSearchService();
	 * <br>
	 * // create the search setting
	 * SearchSettings searchSettings = de.galbevo.firstspirit.manager.Managers.getSearchManager().createDefaultSearchSettings();
	 * <br>
	 * searchSettings.setLinearSearchString(query + " $L(" + mLoc.getIsoCode() + ")$ $M(" + mMedium.getName() + "$)");
	 * <br>
	 * searchSettings.setSearchRootStore(FSServices.getServerConfig().getRootNode(mProj));<br>
	 * <br>
	 * // search for a specific form element
	 * ResultProvider prov = searchService.search((String)connection.getParams()[0], searchSettings);<br>
	 * while (!prov.isDone())<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;prov.touch();<br>
	 * <br>
	 * for (ResultEntry entry : prov.getResults()) {<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;FormObject form = (FormObject) entry.createElement();<br>
	 * <br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;for(Row row : form.getRows(true))<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;{<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;System.out.println(row.getText(mLoc.getIsoCode()));<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;}<br>
	 * }
	 *
	 * @param queryString SQL search statement
	 * @param settings    search settings
	 */
	@Deprecated
	@HideJavaDoc
	ResultProvider search(String queryString, SearchSettings settings);

	/**
	 * Starts a search thread using a search request. (see {@link de.galbevo.firstspirit.access.search.Request}).
	 * The search will start immediately. The program does not wait until the search is finished.
	 * <br><br>
	 * Create a new result provider, call this method in order to start searching a project, and then use the returned
	 * result provider to view the initial results and create an instance of one or more elements afterwards.
	 * <br>
	 * {@code
	 * Request request = (Request) Project.createRequestObject(new TypeConstraint(
	 * <br>&nbsp;&nbsp;TypeConstraint.TypeClass.FORM);
	 * <br>
	 * // Add clause to request
	 * request.addClause(new FormConstraint("firstname", Matcher.Op.EQUALS_IGNORE_CASE, "Max"));
	 * request.addClause(new FormConstraint("lastname", Matcher.Op.EQUALS_IGNORE_CASE, "Mustermann"));
	 * <br>
	 * SearchProvider provider = Managers.getSearchManager().createSearchProvider(project);<br>
	 * return provider.search(request);<br>
	 * }
	 * <br>
	 *
	 * @param project FirstSpirit project instance
	 * @param request A search object containing information about type and content of the sought-for elements,
	 *                optionally depending on the channel used for the operation
	 */
	ResultProvider search(Project project, Request request);


	/**
	 * Returns a list of store elements according to passed hint.
	 *
	 * @param scopeId The scope id to limit the result. If -1 is passed, the whole project will be scanned for possible
	 *                hits.
	 * @param hint    String to search for.
	 * @param lang    Force localization language, if null, default is taken.
	 * @return List containing matching store elements
	 */
	List<String> getSuggestions(Long scopeId, String hint, Language lang);

	/**
	 * Returns a list of store elements according to passed hint.
	 *
	 * @param scopeId     The scope id to limit the result. If -1 is passed, the whole project will be scanned for possible
	 *                    hits.
	 * @param hint        String to search for.
	 * @param seg         Segment
	 * @param lang        Force localization language, if null, default is taken.
	 */
	List<String> getSuggestions(long scopeId, String hint, String seg, Language lang);

	/**
	 * Searches for all tasks of passed parent ID.
	 *
	 * @param parentTaskId Parent ID to match for, -1 means all elements.
	 * @param query        Search parameters
	 */
	@Deprecated
	Iterable<Task> searchTasks(Long parentTaskId, TaskQuery query);
}
