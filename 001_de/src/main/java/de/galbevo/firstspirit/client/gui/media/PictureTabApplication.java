/*
 * Adapts picture viewing to the tab application contract. It claims a file extension only while
 * enabled and after a type list has been set. It then configures a Swing application whose factory
 * builds a picture component from the sub tab's file accessor and tears it down on disposal.
 */
package de.galbevo.firstspirit.client.gui.media;

import de.galbevo.firstspirit.client.gui.applications.ApplicationTab;
import de.galbevo.firstspirit.client.gui.applications.ApplicationType;
import de.galbevo.firstspirit.client.gui.applications.SwingApplication;
import de.galbevo.firstspirit.client.gui.applications.SwingApplicationConfiguration;
import de.galbevo.firstspirit.client.gui.media.picture.PictureTabComponent;

import java.util.List;
import java.util.Locale;

/**
 * Small wrapper for PictureTabComponent support.
 */
class PictureTabApplication implements TabApplication<SwingApplication, SwingApplicationConfiguration> {
  private boolean _enabled;
  private List<String> _types;

  @Override
  public boolean isSupported(String extension) {
    // The extension is lower-cased with the English locale before lookup, so "PNG" matches a list
    // entry "png", but an upper-case list entry never matches; with no list, or while disabled,
    // every extension is refused.
    return _enabled && _types != null && _types.contains(extension.toLowerCase(Locale.ENGLISH));
  }

  @Override
  public ApplicationType<SwingApplication, SwingApplicationConfiguration> getType() {
    return SwingApplication.TYPE;
  }

  @Override
  public SwingApplicationConfiguration getConfiguration(MediaSubTabDefinition tab) {
    // Tabs open in the background, and each component the factory creates gets the accessor
    // captured here.
    return SwingApplicationConfiguration.GENERATOR.invoke()
      .title(tab.getTitle())
      .openInBackground(true)
      .componentFactory(new PictureComponentFactory(tab.getAccessor()));
  }

  @Override
  public void open(ApplicationTab<SwingApplication> tab, MediaFileAccessor descriptor) {
  }

  @Override
  public void setSupportedTypes(List<String> types) {
    _types = types;
  }

  public void setEnabled(boolean enabled) {
    _enabled = enabled;
  }

  private static class PictureComponentFactory
    implements SwingApplicationConfiguration.ComponentFactory<PictureTabComponent> {
    private final MediaFileAccessor _descriptor;

    PictureComponentFactory(MediaFileAccessor descriptor) {
      _descriptor = descriptor;
    }

    @Override
    public PictureTabComponent createComponent() {
      return new PictureTabComponent(_descriptor);
    }

    @Override
    public void dispose(PictureTabComponent component) {
      component.tearDown();
    }
  }
}
