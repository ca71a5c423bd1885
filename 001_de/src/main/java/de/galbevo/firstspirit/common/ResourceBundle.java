/*
 * Each constant describes one properties bundle: the directory its files live in, their base
 * filename, and a Settings object filled by an anonymous callback while the constant is
 * constructed. Settings holds directories to include and exclude, other bundles this one depends
 * on, ignored keys grouped by IgnoreScope, a single-tick quoting flag and an optional key pattern.
 * The accessors resolve the properties file for a ResourceLanguage and filter the configured paths
 * down to directories that exist. All paths are relative, so java.io.File resolves them against
 * the working directory.
 */
package de.galbevo.firstspirit.common;

import de.galbevo.common.io.IoError;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public enum ResourceBundle
{
  /**
   * The include path here is a different directory from the bundle's own path.
   */
  FS4ROOT(
      "firstspirit/server/src/impl/de/galbevo/firstspirit/client/root",
      "FS4root",
      new SettingsCallback()
      {
        @Override
        public void setUp(final Settings settings)
        {
          settings.addIncludePath("web/fs5root");
        }
      }
  ),

  FSWEBMONITOR(
      "firstspirit/server/src/impl/de/galbevo/firstspirit/io/servlet",
      "FSWebMonitor",
      new SettingsCallback()
      {
        @Override
        public void setUp(final Settings settings)
        {
          settings.addIncludePath("firstspirit/server/src/impl/de/galbevo/firstspirit/io/servlet");
          settings.addIgnore("fs.webmon.HealthMonitor.Overview_LicenseType_", IgnoreScope.UNDEFINED);
        }
      }
  ),

  BASICMESSAGES(
      "firstspirit/fs/src/impl/de/galbevo/firstspirit/common/locale/",
      "BasicMessages",
      new SettingsCallback()
      {
        @Override
        public void setUp(final Settings settings)
        {
          settings.addIncludePath("firstspirit/fs/de/galbevo/firstspirit/agency");
          settings.addIncludePath("firstspirit/fs/de/galbevo/firstspirit/server");
          settings.addIncludePath("firstspirit/fs/de/galbevo/firstspirit/store/access");
        }
      }
  ),

  GUIRESOURCES(
      "firstspirit/gui/src/impl/de/galbevo/firstspirit/client/common/locale",
      "GUIResources",
      new SettingsCallback()
      {
        @Override
        public void setUp(final Settings settings)
        {
          // A dependency must name a constant declared earlier in the enum; the callback runs
          // during constant construction, so a later constant would still be null and null would
          // be added to the set.
          settings.addDependency(BASICMESSAGES);
          settings.addIncludePath("firstspirit/adminclient");
          settings.addIncludePath("firstspirit/gui");
          settings.addIncludePath("firstspirit/javaclient");
          settings.addIncludePath("firstspirit/repositoryclient");
          settings.addIncludePath("libraries");
          // This excludes, inside the included firstspirit/gui tree, the same directory that
          // IMAGEEDITOR uses as its include path.
          settings.addExcludePath("firstspirit/gui/src/impl/com/jhlabs");
          settings.addExcludePath("libraries/or");
          settings.addIgnore("jalnevia.undo.", IgnoreScope.UNDEFINED);
          settings.addIgnore("global.language_", IgnoreScope.UNDEFINED);
          settings.addIgnore("fs-resource.fs.store.access.templatestore.", IgnoreScope.UNDEFINED);
          settings.addIgnore("fs-dyn-resource.fs.client.gui.search.facets.GuiFacet_Title_", IgnoreScope.UNDEFINED);
          settings.addIgnore("fs-resource.fs.client.gui.tree.store.LocalizedComments_Unlock", IgnoreScope.UNDEFINED);
          // These keys are also covered by the broader jalnevia.undo. entry with UNDEFINED scope
          // above; here they are added to the INTEGRITY set as well.
          settings.addIgnore("jalnevia.undo.flatten", IgnoreScope.INTEGRITY);
          settings.addIgnore("jalnevia.undo.replace_Element", IgnoreScope.INTEGRITY);
          settings.addIgnore("fs-resource.", IgnoreScope.UNDEFINED);
          // Settings keeps this text as a plain string in the ignore set; the identical text is
          // compiled as a regular expression only for LOCALIZEDCOMMENTS.
          settings.addIgnore("fs-resource.fs.client.gui.tree.store.LocalizedComments.*", IgnoreScope.UNDEFINED);
        }
      }
  ),

  WEBEDIT5(
      "firstspirit/webedit/src/impl/de/galbevo/firstspirit/webedit/client/resources",
      "WebeditMessages",
      new SettingsCallback()
      {
        @Override
        public void setUp(final Settings settings)
        {
          settings.addDependency(BASICMESSAGES);
          settings.addIncludePath("firstspirit/webedit");
          settings.addIgnore("fs-resource.fs.stores_pageStore", IgnoreScope.UNDEFINED);
          settings.addIgnore("fs-resource.fs.stores_siteStore", IgnoreScope.UNDEFINED);
          // WEBEDIT5 is the only constant that enables this flag; every other bundle keeps the
          // default false.
          settings.setQuoteSingleTicks(true);
        }
      }
  ),

  IMAGEEDITOR(
      "firstspirit/gui/src/impl/com/jhlabs/util",
      "Resources",
      new SettingsCallback()
      {
        @Override
        public void setUp(final Settings settings)
        {
          settings.addIncludePath("firstspirit/gui/src/impl/com/jhlabs");
        }
      }
  ),

  LOCALIZEDCOMMENTS(
      "firstspirit/fs/src/impl/de/galbevo/firstspirit/common/locale",
      "LocalizedComments",
      new SettingsCallback()
      {
        @Override
        public void setUp(final Settings settings)
        {
          settings.addIncludePath("firstspirit/fs/src/impl/de/galbevo/firstspirit/common/locale");
          // LOCALIZEDCOMMENTS is the only constant that sets a pattern, so getPattern returns null
          // for all the others.
          settings.setPattern(Pattern.compile("fs-resource.fs.client.gui.tree.store.LocalizedComments.*"));
        }
      }
  ),

  MOD_DEBUGGERAPP(
      "modules/core/debuggerapp/src/impl/de/galbevo/firstspirit/debugger/client",
      "DebuggerMessages",
      new SettingsCallback()
      {
        @Override
        public void setUp(final Settings settings)
        {
          settings.addIncludePath("modules/core/debuggerapp");
        }
      }
  ),

  MOD_DROPBOX(
      "modules/development/dropbox/src/impl/de/galbevo/firstspirit/opt/dropbox/resources",
      "Messages",
      new SettingsCallback()
      {
        @Override
        public void setUp(final Settings settings)
        {
          settings.addIncludePath("modules/development/dropbox");
        }
      }
  ),

  MOD_EDITORIALSAR(
      "modules/sample/editorialsar/src/impl/de/galbevo/firstspirit/opt/example/editorialsar",
      "EditorialSARMessages",
      new SettingsCallback()
      {
        @Override
        public void setUp(final Settings settings)
        {
          settings.addIncludePath("modules/sample/editorialsar");
        }
      }
  ),

  MOD_EXAMPLE_WEBEDIT_ELEMENTSTATUSPROVIDER(
      "modules/sample/example_webedit/src/impl/de/galbevo/firstspirit/opt/example/webedit/elementstatusprovider",
      "ElementStatusProviderMessages",
      new SettingsCallback()
      {
        @Override
        public void setUp(final Settings settings)
        {
          settings.addIncludePath("modules/sample/example_webedit/src/impl/de/galbevo/firstspirit/opt/example/webedit/elementstatusprovider");
        }
      }
  ),

  MOD_EXAMPLE_WEBEDIT_INLINEEDIT(
      "modules/sample/example_webedit/src/impl/de/galbevo/firstspirit/opt/example/webedit/inlineedit",
      "InlineEditMessages",
      new SettingsCallback()
      {
        @Override
        public void setUp(final Settings settings)
        {
          settings.addIncludePath("modules/sample/example_webedit/src/impl/de/galbevo/firstspirit/opt/example/webedit/inlineedit");
        }
      }
  ),

  MOD_EXAMPLE_WEBEDIT_REPORT(
      "modules/sample/example_webedit/src/impl/de/galbevo/firstspirit/opt/example/universal/report",
      "ReportMessages",
      new SettingsCallback()
      {
        @Override
        public void setUp(final Settings settings)
        {
          settings.addIncludePath("modules/sample/example_webedit/src/impl/de/galbevo/firstspirit/opt/example/universal/report");
          settings.addIgnore("TextBlocksDataProvider.contents.", IgnoreScope.UNDEFINED);
        }
      }
  ),

  MOD_EXAMPLE_WEBEDIT_TOOLBAR(
      "modules/sample/example_webedit/src/impl/de/galbevo/firstspirit/opt/example/webedit/toolbar",
      "ToolbarMessages",
      new SettingsCallback()
      {
        @Override
        public void setUp(final Settings settings)
        {
          settings.addIncludePath("modules/sample/example_webedit/src/impl/de/galbevo/firstspirit/opt/example/webedit/toolbar");
        }
      }
  ),

  MOD_EXAMPLE_WEBEDIT_WORKFLOW(
      "modules/sample/example_webedit/src/impl/de/galbevo/firstspirit/opt/example/webedit/workflow",
      "WorkflowMessages",
      new SettingsCallback()
      {
        @Override
        public void setUp(final Settings settings)
        {
          settings.addIncludePath("modules/sample/example_webedit/src/impl/de/galbevo/firstspirit/opt/example/webedit/workflow");
        }
      }
  ),

  MOD_GEOLOCATION(
      "modules/opt/geolocation/src/impl/de/galbevo/firstspirit/opt/geolocation",
      "Messages",
      new SettingsCallback()
      {
        @Override
        public void setUp(final Settings settings)
        {
          settings.addIncludePath("modules/opt/geolocation");
        }
      }
  ),

  MOD_JETTY(
      "modules/core/jetty/src/impl/de/galbevo/firstspirit/modules/jetty",
      "Messages",
      new SettingsCallback()
      {
        @Override
        public void setUp(final Settings settings)
        {
          settings.addIncludePath("modules/core/jetty");
        }
      }
  ),

  MOD_OFFICE(
      "modules/opt/office/src/impl/de/galbevo/firstspirit/opt/office/resources/locale",
      "Messages",
      new SettingsCallback()
      {
        @Override
        public void setUp(final Settings settings)
        {
          settings.addIncludePath("modules/opt/office");
        }
      }
  ),

  MOD_PRESENTTABS(
      "modules/core/presenttabs/src/impl/de/galbevo/firstspirit/opt/app/presenttabs/resources/i18n",
      "Messages",
      new SettingsCallback()
      {
        @Override
        public void setUp(final Settings settings)
        {
          // Only direct dependencies are recorded; GUIRESOURCES's own dependency on BASICMESSAGES
          // is not copied here.
          settings.addDependency(GUIRESOURCES);
          settings.addIncludePath("modules/core/presenttabs");
        }
      }
  ),

  MOD_TECHDOC(
      "infrastructure/techdoc/src/impl/de/galbevo/firstspirit/opt/techdoc/resources/locale",
      "Messages",
      new SettingsCallback()
      {
        @Override
        public void setUp(final Settings settings)
        {
          settings.addDependency(GUIRESOURCES);
          settings.addIncludePath("infrastructure/techdoc");
          settings.addIgnore("de.galbevo.firstspirit.opt.techdoc_ModuleName", IgnoreScope.INTEGRITY);
        }
      }
  ),

  MOD_VSCAN(
      "modules/opt/vscan/src/impl/de/galbevo/firstspirit/opt/vscan/resources/locale",
      "Messages",
      new SettingsCallback()
      {
        @Override
        public void setUp(final Settings settings)
        {
          settings.addIncludePath("modules/opt/vscan");
        }
      }
  ),

  MOD_AGENCYSUPPORT(
      "modules/core/agencysupport/src/impl/de/galbevo/firstspirit/opt/agency/resources/i18n",
      "Messages",
      new SettingsCallback()
      {
        @Override
        public void setUp(final Settings settings)
        {
          settings.addDependency(GUIRESOURCES);
          settings.addIncludePath("modules/core/agencysupport");
          // The varargs call adds the same key to both the INTEGRITY and the EMPTY set.
          settings.addIgnore("fs-mod.fs.client.opt.agency.MappingState_Html_Conflict", IgnoreScope.INTEGRITY, IgnoreScope.EMPTY);
        }
      }
  );

  private final String _path;
  private final String _filename;
  /**
   * Each constant owns its own Settings, which is only changed inside the callback during
   * construction.
   */
  private final Settings _settings;

  ResourceBundle(final String path, final String filename, final SettingsCallback settingsCallback)
  {
    _path = path;
    _filename = filename;
    _settings = new Settings();
    // The callback runs once per constant while the enum class is initialised, and it fills the
    // Settings before any accessor can read it.
    settingsCallback.setUp(_settings);
  }

  public String getName()
  {
    return _filename;
  }

  public String getFilename(final ResourceLanguage language)
  {
    // Only the bare file name is returned, such as GUIResources_de.properties, without any
    // directory.
    return getFile(language).getName();
  }

  public String getPath(final ResourceLanguage language)
  {
    try
    {
      // getCanonicalPath resolves the relative path against the working directory; its checked
      // IOException is wrapped in IoError, which the method does not declare, so it must be
      // unchecked.
      return getFile(language).getCanonicalPath();
    }
    catch (final IOException e)
    {
      throw new IoError(e);
    }
  }

  public File getFile(final ResourceLanguage language)
  {
    // Example: GUIRESOURCES with DE gives GUIResources_de.properties inside the bundle's path; the
    // abbreviation is lower-cased with an English locale.
    File file = new File(_path, _filename + '_' + language.getAbbreviation().toLowerCase(Locale.ENGLISH) + ".properties");
    // Only the FALLBACK language falls back to the suffix-less file, such as
    // GUIResources.properties. The returned File may still not exist, so callers must check for
    // that.
    if (!file.exists() && language == ResourceLanguage.FALLBACK)
    {
      file = new File(_path, _filename + ".properties");
    }
    return file;
  }

  public Set<File> getIncludeDirs()
  {
    // Each call builds a new mutable set, and configured paths that are missing or are not
    // directories are dropped without notice.
    final Set<File> dirs = new HashSet<File>();
    for (final String path : _settings.getIncludePaths())
    {
      final File file = new File(path);
      if (file.exists() && file.isDirectory())
      {
        dirs.add(file);
      }
    }
    return dirs;
  }

  public Set<File> getExcludeDirs()
  {
    final Set<File> dirs = new HashSet<File>();
    for (final String path : _settings.getExcludePaths())
    {
      final File file = new File(path);
      if (file.exists() && file.isDirectory())
      {
        dirs.add(file);
      }
    }
    return dirs;
  }

  public Set<String> getIgnoredKeys(final IgnoreScope scope)
  {
    // Never null, because the Settings constructor creates a set for every scope; the returned
    // view is read-only.
    return _settings.getIgnoredKeys(scope);
  }

  public Set<ResourceBundle> getDependencies()
  {
    // The view is read-only and holds only the direct dependencies.
    return _settings.getDependencies();
  }

  public boolean quoteSingleTicks()
  {
    return _settings.getQuoteSingleTicks();
  }

  public Pattern getPattern()
  {
    return _settings.getPattern();
  }

  public static ResourceBundle forName(final String name)
  {
    try
    {
      // The match is on the constant name, ignoring case: "guiresources" and "GUIResources" both
      // give GUIRESOURCES, but the filename "WebeditMessages" gives null. A null name throws
      // NullPointerException.
      return valueOf(name.toUpperCase(Locale.ENGLISH));
    }
    catch (final IllegalArgumentException e)
    {
      return null;
    }
  }

  /**
   * Lets each constant fill its Settings in its own code block; it is used only by the
   * constructor.
   */
  private static interface SettingsCallback
  {
    void setUp(Settings settings);
  }

  /**
   * A key can sit in several scopes at once; each scope keeps a separate set in Settings.
   */
  public static enum IgnoreScope
  {
    /**
     * IntegrityTool and ResourceBundleTool will ignore this key. Other tools won't be affected.
     */
    INTEGRITY,
    /**
     * RemoveEmptyLanguage tool and CheckTranslators hook will ignore this key.
     */
    EMPTY,
    /**
     * All tools will ignore this key. Use with caution!
     */
    UNDEFINED
  }

  /**
   * Only ResourceBundle can reach the mutators. Every getter for a set returns a read-only view,
   * so outside code cannot change a bundle's configuration.
   */
  private static class Settings implements Serializable
  {
    private static final long serialVersionUID = -1L;

    private final Set<ResourceBundle> _dependencies = new HashSet<ResourceBundle>();
    private final Set<String> _includePaths = new HashSet<String>();
    private final Set<String> _excludePaths = new HashSet<String>();
    /**
     * Filled with an empty set for every scope in the constructor, so get(scope) in addIgnore and
     * getIgnoredKeys finds a set.
     */
    private final EnumMap<IgnoreScope, Set<String>> _ignoredMissingKeys = new EnumMap<IgnoreScope, Set<String>>(IgnoreScope.class);
    private boolean _quoteSingleTicks;
    private Pattern _pattern;

    Settings()
    {
      for (final IgnoreScope ignoreScope : IgnoreScope.values())
      {
        _ignoredMissingKeys.put(ignoreScope, new HashSet<String>());
      }
    }

    public Set<ResourceBundle> getDependencies()
    {
      return Collections.unmodifiableSet(_dependencies);
    }

    void addDependency(final ResourceBundle bundle)
    {
      _dependencies.add(bundle);
    }

    Set<String> getIncludePaths()
    {
      return Collections.unmodifiableSet(_includePaths);
    }

    void addIncludePath(final String includePath)
    {
      _includePaths.add(includePath);
    }

    Set<String> getExcludePaths()
    {
      return Collections.unmodifiableSet(_excludePaths);
    }

    void addExcludePath(final String excludePath)
    {
      _excludePaths.add(excludePath);
    }

    Set<String> getIgnoredKeys(final IgnoreScope scope)
    {
      return Collections.unmodifiableSet(_ignoredMissingKeys.get(scope));
    }

    /**
     * Calling with no scopes records nothing; a key added twice to the same scope is stored once.
     */
    void addIgnore(final String key, final IgnoreScope... scopes)
    {
      for (final IgnoreScope scope : scopes)
      {
        _ignoredMissingKeys.get(scope).add(key);
      }
    }

    boolean getQuoteSingleTicks()
    {
      return _quoteSingleTicks;
    }

    void setQuoteSingleTicks(final boolean quoteSingleTicks)
    {
      _quoteSingleTicks = quoteSingleTicks;
    }

    Pattern getPattern()
    {
      return _pattern;
    }

    void setPattern(final Pattern pattern)
    {
      _pattern = pattern;
    }
  }
}
