package de.galbevo.firstspirit.report;

import de.galbevo.firstspirit.access.Host;
import org.apache.commons.lang.time.FastDateFormat;

import java.text.Format;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public abstract class Data
{
  public static final FastDateFormat DATE_TIME_INSTANCE;

  static
  {
    // FastDateFormat is thread safe, so this one shared instance serves all threads.
    DATE_TIME_INSTANCE = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
  }

  protected final Host _host;
  protected final List<ReportSection> _sections;

  /**
   * Creates a new instance.
   *
   * @param host the host
   */
  public Data(Host host)
  {
    _host = host;
    _sections = new ArrayList<ReportSection>();
  }

  /**
   * Returns the {@link Host}.
   *
   * @return the host
   */
  protected Host getHost()
  {
    return _host;
  }

  /**
   * Returns the i18n string for the key, or "&lt;undefined&gt;" if there is no resource bundle.
   *
   * @param key the key
   *
   * @return a string from resource bundle
   */
  protected String getI18n(String key)
  {
    final ResourceBundle resourceBundle = getResourceBundle();
    if (resourceBundle != null)
    {
      // Throws MissingResourceException when the key is absent; only a missing host yields the
      // undefined placeholder.
      return resourceBundle.getString(key);
    }
    return "<undefined>";
  }

  /**
   * Returns the required resources, or null if there is no host.
   *
   * @return the resource bundle
   */
  protected ResourceBundle getResourceBundle()
  {
    if (getHost() == null)
    {
      return null;
    }
    // The host's bundle is fetched but discarded; the text always comes from the fixed English GUI
    // bundle.
    getHost().getResourceBundle();
    return ResourceBundle.getBundle("de.galbevo.firstspirit.client.common.locale.GUIResources", Locale.ENGLISH);
  }

  /**
   * Returns an unmodifiable data {@link List}.
   *
   * @return an unmodifiable data {@link List}
   */
  protected List<ReportSection> getSections()
  {
    // A read-only view over the live list, so later changes by subclasses show through.
    return Collections.unmodifiableList(_sections);
  }

  /**
   * Returns format.
   *
   * @return format
   */
  protected synchronized static Format getDateTimeInstance()
  {
    return DATE_TIME_INSTANCE;
  }

  /**
   * Returns the report sections.
   *
   * @return the report sections
   */
  public abstract List<ReportSection> get();
}
