package de.galbevo.firstspirit.client.root.tags;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.admin.Quickstart;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.io.servlet.WebAuthentication;
import de.galbevo.firstspirit.server.application.ApplicationPlugin;
import de.galbevo.firstspirit.server.application.ContentCreatorApplicationPlugin;
import de.galbevo.firstspirit.server.application.QuickstartSupporting;
import de.galbevo.firstspirit.server.application.SiteArchitectApplicationPlugin;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Tag that enumerates application plugins for a project.
 *
 * @see QuickstartSupporting
 */
public class ApplicationPluginsTag extends BodyTagSupport {

  private static final long serialVersionUID = 1L;

  private static final Class<ApplicationPluginsTag> LOGGER = ApplicationPluginsTag.class;

  /**
   * Variable name for the plugin icon in the generated context.
   * Use this name to access the plugin icon inside the tag body.
   * Type: {@link String}
   */
  static final String ICON = "icon";

  /**
   * Variable name for the plugin URL in the generated context.
   * Use this name to access the plugin url inside the tag body.
   * Type: {@link String}
   */
  static final String URL = "url";

  /**
   * Variable name for the plugin enabled flag in the generated context.
   * Use this name to access the plugin enabled flag inside the tag body.
   * Type: boolean
   */
  static final String ENABLED = "enabled";

  /**
   * Variable name for the plugin label in the generated context.
   * Use this name to access the plugin label inside the tag body.
   * Type: {@link String}
   */
  static final String LABEL = "label";

  /**
   * Variable name for the plugin description in the generated context.
   * Use this name to access the plugin description inside the tag body.
   * Type: {@link String}
   */
  static final String DESCRIPTION = "description";

  /**
   * Variable name for the plugin in the generated context.
   * Use this name to access the plugin inside the tag body.
   */
  static final String PLUGIN = "plugin";

  /**
   * Set in doStartTag and advanced by next(); each tag invocation rebuilds it.
   */
  private transient Iterator<ApplicationPlugin> _iterator;
  private transient Project _project;
  private transient Quickstart _quickstart;

  private ApplicationPlugin.IconType _iconType;
  private String _configuration;
  private List<Class<? extends ApplicationPlugin>> _fallback;
  private Class<? extends ApplicationPlugin> _plugin;

  @Override
  public int doEndTag() throws JspTagException {
    try {
      if (bodyContent != null) bodyContent.writeOut(bodyContent.getEnclosingWriter());
      return EVAL_PAGE;
    }
    catch (IOException e) {
      throw new JspTagException("IO Error: " + e.getMessage());
    }
  }

  @Override
  public int doStartTag() throws JspException {
    final HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
    final WebConnection connection = WebAuthentication.getConnection(request);
    if (connection == null) throw new JspException("Not connected");
    // A new list is built per request, so plugin instances never outlive one tag run.
    final ApplicationPluginList plugins = new ApplicationPluginList(connection, request, _project);

    // The single plugin goes first, ahead of the configured ids. For example, setQuickstart puts
    // the quickstart's own client plugin at the head.
    if (_plugin != null) plugins.addByType(_plugin);
    plugins.addByConfiguration(_configuration);
    // The fallback applies only when nothing at all was added. A configuration that names only
    // invisible plugins still blocks it, because visibility is checked later in next().
    if (plugins.isEmpty() && _fallback != null) {
      for (final Class<? extends ApplicationPlugin> type : _fallback) {
        plugins.addByType(type);
      }
    }

    _iterator = plugins.iterator();
    // The body is skipped entirely when no visible plugin exists.
    return next() ? EVAL_BODY_INCLUDE : SKIP_BODY;
  }

  /**
   * Switches to the next visible plugin. Tears down every plugin once it has been processed.
   * @return true - when a visible plugin was found, otherwise false
   */
  private boolean next() {
    while (_iterator.hasNext()) {
      final ApplicationPlugin plugin = _iterator.next();
      try {
        // Invisible plugins are skipped, and the loop moves on to the next one.
        if (plugin.isVisible()) {
          pageContext.setAttribute(PLUGIN, plugin);
          // WHITE_BACKGROUND is the icon type when none was set.
          final Image<?> icon = plugin.getIcon(NullSafe.nvl(_iconType, ApplicationPlugin.IconType.WHITE_BACKGROUND));
          // The consumer returns the supplied URL unchanged, so ICON always holds a String.
          final String image = icon.supply(new Image.Consumer<String>() {
            @Override
            public String consume(final String url) {
              return url;
            }
          });
          final boolean enabled = plugin.isEnabled();
          pageContext.setAttribute(ICON, image);
          pageContext.setAttribute(ENABLED, enabled);
          if (enabled) {
            final String url;
            // A quickstart-specific URL is used only when a quickstart was set and the plugin
            // supports it; otherwise the plain URL is used.
            if (_quickstart != null && plugin instanceof QuickstartSupporting) {
              url = ((QuickstartSupporting)plugin).getUrl(_quickstart);
            }
            else {
              url = plugin.getUrl();
            }
            // "#" stands in for a null URL, and disabled plugins always get "#".
            pageContext.setAttribute(URL, NullSafe.nvl(url, "#"));
          }
          else {
            pageContext.setAttribute(URL, "#");
          }
          // A missing label falls back to the class's simple name; a missing description falls
          // back to "".
          pageContext.setAttribute(LABEL, NullSafe.nvl(plugin.getLabel(), plugin.getClass().getSimpleName()));
          pageContext.setAttribute(DESCRIPTION, NullSafe.nvl(plugin.getDescription(), ""));
          return true;
        }
      }
      catch (Throwable t) {
        Logging.logError("Process plugin " + plugin.getClass() + " failed", t, LOGGER, false);
      }
      finally {
        try {
          plugin.tearDown();
        }
        catch (Throwable t) {
          Logging.logError("Tear down of plugin " + plugin.getClass() + " failed", t, LOGGER, false);
        }
      }
    }
    return false;
  }

  @Override
  public int doAfterBody() throws JspException {
    return next() ? EVAL_BODY_AGAIN : SKIP_BODY;
  }

  /**
   * Sets the current project.
   * @param project current project
   */
  public void setProject(final Project project) {
    _project = project;
  }

  /**
   * Sets the expected icon type.
   * The tag body can handle different types by consuming
   * the {@link Image} instance returned by
   * {@link ApplicationPlugin#getIcon(de.galbevo.firstspirit.server.application.ApplicationPlugin.IconType)}.
   * @param iconType the expected icon type
   */
  public void setIconType(final ApplicationPlugin.IconType iconType) {
    _iconType = iconType;
  }

  /**
   * Sets an optional plugin configuration.
   * The configuration can be used to restrict the plugin list to
   * plugins whose ids are contained in the configuration.
   * Comma can be used to separate the plugin ids.
   * e.g. "1e318180-7380-4297-9d80-61e460b556e6,0b9c0634-8e62-4ab4-b1bc-5831b64a68df"
   * @param plugins comma separated list of plugin ids.
   */
  public void setConfiguration(final String plugins) {
    _configuration = plugins;
  }

  /**
   * Sets the optional fall back list of plugins that are appended
   * when no other plugins are available.
   * Type: List&lt;Class&lt;? extends ApplicationPlugin&gt;&gt;.
   * @param fallback list of plugins
   */
  public void setFallback(final List<Class<? extends ApplicationPlugin>> fallback) {
    _fallback = fallback;
  }

  /**
   * Sets an optional plugin that should be added as first entry of this list.
   * Type: ApplicationPlugin.
   * @param plugin plugin type
   */
  public void setPlugin(final Class<? extends ApplicationPlugin> plugin) {
    _plugin = plugin;
  }

  /**
   * Sets the current quickstart dto.
   * @param qs quickstart dto
   */
  public void setQuickstart(final Quickstart qs) {
    // A non-null quickstart replaces any project and plugin set earlier. A setProject or setPlugin
    // call that follows it overrides it in turn, so attribute order matters.
    _quickstart = qs;
    if (_quickstart != null) {
      _project = _quickstart.getProject();
      // Other quickstart types leave _plugin as it was.
      if (_quickstart.getType() == Quickstart.Type.JAVA_CLIENT) {
        _plugin = SiteArchitectApplicationPlugin.class;
      }
      else if (_quickstart.getType() == Quickstart.Type.WEBEDIT) {
        _plugin = ContentCreatorApplicationPlugin.class;
      }
    }
  }
}
