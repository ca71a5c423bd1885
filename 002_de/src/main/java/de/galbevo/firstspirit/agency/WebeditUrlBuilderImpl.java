/*
 * Builds the address that opens the web editing client for a project, and optionally for an
 * element, a content language and a UI locale. The setters only store values and return the
 * builder for chaining. createUrl reads all of them at once, so the setters may be called in any
 * order before it. A set element decides the project over any value given to project().
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.WebServerManager;
import de.galbevo.firstspirit.module.WebEnvironment;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * Implementation of the {@link ClientUrlAgent.WebeditUrlBuilder}.
 */
public class WebeditUrlBuilderImpl implements ClientUrlAgent.WebeditUrlBuilder {
    private final Connection _connection;
    /**
     * Optional inputs: null leaves out the matching query part, except that either a project or an
     * element must be set.
     */
    private Project _project;
    private IDProvider _element;
    private Language _language;
    private Locale _locale;

    public WebeditUrlBuilderImpl(Connection connection) {
        _connection = connection;
    }

    @Override
    public ClientUrlAgent.WebeditUrlBuilder project(Project project) {
        _project = project;
        return this;
    }

    @Override
    public ClientUrlAgent.WebeditUrlBuilder element(IDProvider element) {
        _element = element;
        return this;
    }

    @Override
    public ClientUrlAgent.WebeditUrlBuilder language(Language language) {
        _language = language;
        return this;
    }

    @Override
    public ClientUrlAgent.WebeditUrlBuilder locale(Locale locale) {
        _locale = locale;
        return this;
    }

    @Override
    public String createUrl() {
        try {
            final StringBuilder url = new StringBuilder();

            // Any connection that is not server-side throws ClassCastException here, and the catch
            // below turns it into IllegalStateException.
            ServerConnection connection = (ServerConnection) _connection;
            final WebServerManager manager = connection.getManager(WebServerManager.class);

            String baseUrl = AccessImplUtil.getTrimmedBaseUrl(connection.getManager(ServerManager.class));

            // With neither an element nor a project set, project.getId() throws, and createUrl
            // ends in IllegalStateException.
            Project project = _element != null ? _element.getProject() : _project;
            // The URL starts as prefix, slash, then the query. For example, prefix P and project
            // id 7 give P/?project=7.
            url.append(manager.getUrlPrefix(project.getId(), WebEnvironment.WebScope.WEBEDIT, baseUrl)).append('/');
            url.append('?').append("project").append('=').append(project.getId());

            if (_element != null) {
                IDProvider baseElement = _element;

                // datasets are addressed via their entity and their content2 (or table template)
                if (_element instanceof Dataset) {
                    // A dataset's entity is given by its technical id. The store and element
                    // parameters then name the owning content2, not the dataset.
                    url.append('&').append("entity").append('=').append(ContentUtil.getTechnicalId(((Dataset) _element).getEntity()));
                    Content2 content2 = (Content2) _element.getParent();
                    if (content2 != null) {
                        baseElement = content2;
                    } else {
                        // Without a parent content2, the dataset's table template is used as the
                        // addressed element.
                        baseElement = ((Dataset) _element).getTableTemplate();
                    }
                }

                // The store is named by the name of its type, and the element by its numeric id.
                url.append('&').append("store").append('=').append(baseElement.getStore().getType().getName());
                url.append('&').append("element").append('=').append(baseElement.getId());
            }

            if (_language != null) {
                // The language abbreviation and the locale language are URL-encoded as UTF-8. Only
                // the locale's language code is sent, so its country and variant are dropped.
                url.append('&').append("language").append('=').append(URLEncoder.encode(_language.getAbbreviation(), "UTF-8"));
            }

            if (_locale != null) {
                url.append('&').append("locale").append('=').append(URLEncoder.encode(_locale.getLanguage(), "UTF-8"));
            }

            return url.toString();
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }
}
