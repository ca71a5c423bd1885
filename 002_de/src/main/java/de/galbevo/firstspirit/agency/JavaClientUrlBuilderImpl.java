/*
 * Collects optional project, element, language, locale and connection mode through chained setters
 * and turns them into a client start URL in createUrl. Unset fields stay null and are passed as
 * such to AccessImplUtil.generateFsUrl.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.net.URLEncoder;
import java.util.Locale;

public class JavaClientUrlBuilderImpl implements ClientUrlAgent.JavaClientUrlBuilder {

	private final Connection _connection;
	private Project _project;
	private IDProvider _element;
	private Language _language;
	private Locale _locale;
	private ConnectionMode _connectionMode;

	public JavaClientUrlBuilderImpl(final Connection connection) {
		_connection = connection;
	}

	@Override
	public ClientUrlAgent.JavaClientUrlBuilder project(final Project project) {
		_project = project;
		return this;
	}

	@Override
	public ClientUrlAgent.JavaClientUrlBuilder element(final IDProvider element) {
		_element = element;
		return this;
	}

	@Override
	public ClientUrlAgent.JavaClientUrlBuilder language(final Language language) {
		_language = language;
		return this;
	}

	@Override
	public ClientUrlAgent.JavaClientUrlBuilder locale(final Locale locale) {
		_locale = locale;
		return this;
	}

	@Override
	public ClientUrlAgent.JavaClientUrlBuilder connectionMode(final ConnectionMode connectionMode) {
		_connectionMode = connectionMode;
		return this;
	}

	@Override
	public String createUrl() {
		try {
			final StringBuilder url = new StringBuilder();
			// default connection mode flag is 1
			final int connectionMode = _connectionMode != null ? _connectionMode.getFlag() : ConnectionManager.HTTP_MODE;
			// An element's own project wins over one set with project(), so the two cannot
			// disagree.
			final Project project = _element != null ? _element.getProject() : _project;
			// The connection must be a ServerConnection; a failed cast, like any other throwable
			// here, surfaces as an IllegalStateException.
			url.append(AccessImplUtil.generateFsUrl((ServerConnection) _connection, project, connectionMode, _element, _language));
			if (_locale != null) {
				// Only the locale's language code is added, URL-encoded as UTF-8; for
				// Locale.GERMANY this appends "&locale=de".
				url.append('&').append("locale").append('=').append(URLEncoder.encode(_locale.getLanguage(), "UTF-8"));
			}
			return url.toString();
		} catch (final Throwable t) {
			// Wraps everything, errors included, so createUrl declares no checked exception.
			throw new IllegalStateException(t);
		}
	}

}
