package de.galbevo.firstspirit.client;

import de.galbevo.common.base.Logging;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Opens a url with the program the user bound to urls, or with the system's browser.
 */
public final class CMSExplorerURLHandler {

  private CMSExplorerURLHandler() {
  }

  /**
   * Opens the url.
   *
   * @param url         the url
   * @param handler     the command of the program to open the url with (the url is appended as last
   *                    argument); empty or null for the system's browser
   * @param environment the environment of the program ("name=value"), or null for the one of this process
   * @param directory   the working directory of the program, or null for the one of this process
   * @return whether the url could be handed on
   */
  public static boolean display(final String url, final String handler, final String[] environment, final File directory) {
    try {
      if (handler == null || handler.trim().isEmpty()) {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
          return false;
        }
        Desktop.getDesktop().browse(new URI(url));
        return true;
      }
      final List<String> command = new ArrayList<String>();
      // The handler is split at whitespace only; quotes are plain characters. For example,
      // "browser -new-tab" becomes [browser, -new-tab, url].
      final StringTokenizer tokenizer = new StringTokenizer(handler);
      while (tokenizer.hasMoreTokens()) {
        command.add(tokenizer.nextToken());
      }
      command.add(url);
      // exec does not wait for the program, so true means it was started, not that the url opened.
      Runtime.getRuntime().exec(command.toArray(new String[command.size()]), environment, directory);
      return true;
    } catch (Exception e) {
      Logging.logWarning("Cannot open url '" + url + "' with '" + handler + "'", e, CMSExplorerURLHandler.class);
      return false;
    }
  }
}
