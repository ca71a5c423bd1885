/*
 * Maps each known resource kind to a directory name and a fallback file name, which a resource's
 * own name replaces when present.
 */
package de.galbevo.firstspirit.launcher.resource;

import de.galbevo.firstspirit.launcher.config.Resource;

import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Known resource types
 */
public enum ResourceType {

  /**
   * Java Runtime
   */
  JRE("jre.zip"),

  /**
   * Client JAR file
   */
  JAR("fs-client.jar"),

  /**
   * Policy file
   */
  POLICY("fs-client.policy");

  private final String _defaultFileName;

  ResourceType(@NotNull final String defaultFileName) {
    _defaultFileName = defaultFileName;
  }

  @NotNull
  public String getDirectoryName() {
    // JRE becomes "jre"; Locale.ROOT keeps the result independent of the default locale.
    return name().toLowerCase(Locale.ROOT);
  }

  @NotNull
  public String getFileName(@NotNull final Resource resource) {
    // A null name falls back to the default, so JAR gives "fs-client.jar".
    return Objects.toString(resource.getName(), _defaultFileName);
  }
}
