package de.galbevo.firstspirit.client.gui.media;

import de.galbevo.firstspirit.client.gui.applications.ApplicationTab;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTabConfiguration;
import de.galbevo.firstspirit.client.gui.applications.ApplicationType;

import java.util.List;

/**
 * Interface for custom file handling.
 */
interface TabApplication<T, C extends ApplicationTabConfiguration> {

  /**
   * This method shall return true if the TabApplication gets
   * support for a given file extension, e.g. "png".
   *
   * @return True if extension file type is supported. Otherwise false.
   */
  boolean isSupported(String extension);

  /**
   * Get application type descriptor for editor.
   *
   * @return Some application descriptor to be installed into application.
   */
  ApplicationType<T, C> getType();

  /**
   * Get application configuration descriptor for editor.
   *
   * @param tab Sub tab descriptor to query from.
   * @return Some configuration descriptor to be used in tabs for application.
   */
  C getConfiguration(MediaSubTabDefinition tab);

  /**
   * This method will notify about opening an according display area
   * for a media file.
   *
   * @param tab Tab instance for creating new content.
   * @param descriptor Some file descriptor for new content.
   */
  void open(ApplicationTab<T> tab, MediaFileAccessor descriptor);

  /**
   * Notifies about setting types supported by this instance.
   *
   * @param types Types supported by this instance.
   */
  void setSupportedTypes(List<String> types);
}
