/*
 * Opens media files in a browser tab: isSupported checks the enabled flag, the configured
 * extension list and the engine type, getConfiguration builds a background tab with that engine
 * and the sub-tab's title, and open loads the media's URL into the tab's browser.
 */
package de.galbevo.firstspirit.client.gui.media;

import de.galbevo.firstspirit.client.gui.applications.ApplicationTab;
import de.galbevo.firstspirit.client.gui.applications.ApplicationType;
import de.galbevo.firstspirit.client.gui.applications.browser.BrowserApplication;
import de.galbevo.firstspirit.client.gui.applications.browser.BrowserApplicationConfiguration;
import de.galbevo.firstspirit.client.gui.applications.browser.EngineType;

import java.util.List;
import java.util.Locale;

class BrowserTabApplication implements TabApplication<BrowserApplication, BrowserApplicationConfiguration> {

  protected EngineType _engineType;
  protected List<String> _types;
  protected boolean _enabled;

  @Override
  public boolean isSupported(final String extension) {
    // Extensions are lowercased with the English locale before lookup, so the configured list must
    // hold lowercase entries; e.g. "PDF" matches a list entry "pdf" but not "Pdf". Without an
    // engine type nothing is supported.
    return _enabled && _types != null && _types.contains(extension.toLowerCase(Locale.ENGLISH)) && _engineType != null;
  }

  @Override
  public ApplicationType<BrowserApplication, BrowserApplicationConfiguration> getType() {
    return BrowserApplication.TYPE;
  }

  @Override
  public BrowserApplicationConfiguration getConfiguration(final MediaSubTabDefinition tab) {
    return BrowserApplicationConfiguration.GENERATOR.invoke().openInBackground(true).engineType(_engineType).title(tab.getTitle()).useEngineTypeDependentIcon(true);
  }

  @Override
  public void open(final ApplicationTab<BrowserApplication> tab, final MediaFileAccessor descriptor) {
    // Loads the URL the accessor builds, not the file's bytes.
    tab.getApplication().openUrl(descriptor.createUrl());
  }

  public void setEngineType(final EngineType engineType) {
    _engineType = engineType;
  }

  @Override
  public void setSupportedTypes(final List<String> types) {
    _types = types;
  }

  public void setEnabled(final boolean enabled) {
    _enabled = enabled;
  }
}
