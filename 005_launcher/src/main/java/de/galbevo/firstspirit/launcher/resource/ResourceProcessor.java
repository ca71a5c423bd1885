package de.galbevo.firstspirit.launcher.resource;

import de.galbevo.firstspirit.launcher.config.Resource;
import de.galbevo.firstspirit.launcher.event.EventManager;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * The resource processor forms the base for the Strategy-Pattern.
 */
public interface ResourceProcessor {

  /**
   * Processes an resource. This method is called "eager" - meaning it does not check whether the resource needs to be processed.
   * It gets called with the information at hand, and should check on its own, if this processor is even available, for example by
   * evaluating the current operating system.
   *
   * @param eventManager The event manager, receives different events for the resource type.
   * @param resource The data object describing the resource.
   * @param base The folder path on the local filesystem where the resource should end up.
   * @param verifyOnly Only verify the existence of the resource, without changing anything on the local filesystem - for example use cached files
   * @return Returns the path of the installed file.
   * @throws IOException The generic IO exception gets thrown by different processors. For example, a failure to download a
   * resource would throw an ConnectException.
   */
  @NotNull
  Path process(@NotNull EventManager eventManager, @NotNull Resource resource, @NotNull Path base, final boolean verifyOnly) throws IOException;
}
