/*
 * Builds a relative link to the webstart JNLP launcher as a query string, from an application
 * type, the broker's current locale, an optional project and an optional webstart configuration.
 * The setters may be called in any order before create(), which reads the fields only when called
 * and can be called again after further changes.
 */
package de.galbevo.firstspirit.server.application;

import de.galbevo.firstspirit.access.admin.WebstartConfiguration;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class WebstartApplicationUrl {

  private final SpecialistsBroker _broker;
  private WebstartConfiguration _configuration;
  private String _app;
  private Project _project;

  public WebstartApplicationUrl(final SpecialistsBroker broker) {
    _broker = broker;
  }

  public void setConfiguration(final WebstartConfiguration configuration) {
    _configuration = configuration;
  }

  public void setType(final String app) {
    _app = app;
  }

  public void setProject(final Project project) {
    _project = project;
  }

  /**
   * Creates a relative URL to the webstart JNLP file for the configured application.
   *
   * @return URL
   */
  public String create() {
    // parameters
    final StringBuilder href = new StringBuilder();
    href.append("start/FIRSTspirit.jnlp");

    // Without a type set, the app parameter defaults to "client".
    href.append("?app=").append(_app != null ? _app : "client");

    final Locale locale = _broker.requireSpecialist(LocalizationAgent.TYPE).getLocale();
    // Only the language code of the locale is sent, so a German locale yields locale=de.
    href.append("&locale=").append(locale.getLanguage());

    if (_project != null) {
      href.append("&projectId=").append(_project.getId());
    }

    // Without a configuration, no connection settings are added; host, port, memory and parameters
    // are appended only when non-empty or positive.
    if (_configuration != null) {
      href.append("&mode=").append(_configuration.getConnectionMode());
      href.append("&usehttps=").append(_configuration.getUseHttps());
      if (!_configuration.getHost().isEmpty()) {
        href.append("&host=").append(_configuration.getHost());
      }
      if (_configuration.getPort() > 0) {
        href.append("&port=").append(_configuration.getPort());
      }
      if (_configuration.getMemory() > 0) {
        href.append("&memory=").append(_configuration.getMemory());
      }
      if (!_configuration.getParameters().isEmpty()) {
        try {
          // Encoding keeps spaces or ampersands in the free-form parameters from splitting the
          // query; UTF-8 support is required by the Java platform, so the checked exception is
          // rethrown unchecked.
          final String encoded = URLEncoder.encode(_configuration.getParameters(), "UTF-8");
          href.append("&parameters=").append(encoded);
        } catch (UnsupportedEncodingException e) {
          throw new IllegalStateException(e);
        }
      }
    }

    return href.toString();
  }

}
