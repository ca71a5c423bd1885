/*
 * Opens media files in a browser tab driven by a GDataClient. On each open it decides whether to
 * upload by comparing the file's revision with a per-filename cache, wires a browser listener and
 * a tab listener to the client, authenticates and syncs. The cache takes a revision only after a
 * successful sync or through updateRevisionCache. When the tab closes, the tab listener undoes the
 * wiring and tears the client down.
 */
package de.galbevo.firstspirit.client.gui.media;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.applications.ApplicationTab;
import de.galbevo.firstspirit.client.gui.applications.TabListener;
import de.galbevo.firstspirit.client.gui.applications.browser.BrowserApplication;
import de.galbevo.firstspirit.client.gui.applications.browser.BrowserApplicationConfiguration;
import de.galbevo.firstspirit.client.gui.applications.browser.BrowserListener;
import de.galbevo.firstspirit.client.gui.applications.gdata.GDataClient;
import de.galbevo.firstspirit.client.gui.applications.gdata.Util;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"UnusedDeclaration", "unused"})
public class GDataTabApplication extends BrowserTabApplication {
  // Maps each name from Util.makeFilename to the last revision known to be synced; a missing entry
  // means no sync from here yet.
  private final Map<String, Long> _fileNameRevisionCache = new ConcurrentHashMap<String, Long>();

  @Override
  public boolean isSupported(final String extension) {
    // Unlike the parent, no engine type is required here.
    return _enabled && _types.contains(extension.toLowerCase(Locale.ENGLISH));
  }

  @Override
  public BrowserApplicationConfiguration getConfiguration(final MediaSubTabDefinition tab) {
    final BrowserApplicationConfiguration configuration = super.getConfiguration(tab);
    // Adds to the parent's settings: no address bar and the Google Docs icon.
    configuration.showAddressBar(false);
    return configuration.icon(IconLibrary.googleDocs);
  }

  @Override
  public void open(final ApplicationTab<BrowserApplication> tab, final MediaFileAccessor fileAccessor) {
    boolean upload = false;
    final long revisionId = Util.getRevisionId(fileAccessor);
    // The cache is updated only after syncing, so a failed sync is retried on the next open of the
    // same revision.
    final String fileName = Util.makeFilename(fileAccessor);
    final Long lastKnownRevision = _fileNameRevisionCache.get(fileName);
    // Upload when the name is unknown or the revision grew; e.g. cached 4 and current 5 uploads,
    // while cached 5 and current 5 or 3 does not.
    if(lastKnownRevision == null) {
      upload = true;
    } else {
      if(revisionId > lastKnownRevision) {
        upload = true;
      }
    }

    final GDataClient client = new GDataClient(tab, fileAccessor);
    client.setApplication(this);

    final GDataAppBrowserListener browserListener = new GDataAppBrowserListener(client);
    tab.getApplication().addBrowserListener(browserListener);
    tab.addTabListener(new GDataAppTabAdapter(client, browserListener));

    client.updateFileAccessor(fileAccessor);
    client.authenticate();
    if(client.isAuthenticated()) {
      // No sync happens when authentication fails. The cache then keeps its old revision, as it
      // does when the sync fails.
      if(client.syncDocument(upload)) {
        _fileNameRevisionCache.put(fileName, revisionId);
      }
    }
  }

  public void updateRevisionCache(final MediaFileAccessor fileAccessor) {
    final long revisionId = Util.getRevisionId(fileAccessor);
    // put returns the prior revision for the debug log; the new revision replaces it even when it
    // is lower.
    final Long lastKnownRevision = _fileNameRevisionCache.put(Util.makeFilename(fileAccessor), revisionId);
    Logging.logDebug("Updated - updateRevisionCache. lastKnownRevision=" + lastKnownRevision + " - revisionId="+revisionId, GDataTabApplication.class);
  }

  private static class GDataAppBrowserListener implements BrowserListener {
    private final GDataClient _client;

    private GDataAppBrowserListener(final GDataClient client) {
      _client = client;
    }

    @Override
    public void onLocationChange(final String url) {
    }

    @Override
    public void onDocumentComplete(final String url) {
      // Any loaded URL containing ServiceLogin makes the client inject credentials, called with 0.
      if(url.contains("ServiceLogin")) {
        _client.tryInjectCredentials(0);
      }
    }
  }

  private class GDataAppTabAdapter extends TabListener.Adapter {
    private final GDataClient _client;
    private final GDataAppBrowserListener _browserListener;

    private GDataAppTabAdapter(final GDataClient client, final GDataAppBrowserListener browserListener) {
      _client = client;
      _browserListener = browserListener;
    }

    @Override
    public void tabClosed() {
      // Both listeners are removed before tearDown, so no browser or tab event reaches the client
      // after it is torn down.
      _client.getTab().getApplication().removeBrowserListener(_browserListener);
      _client.getTab().removeTabListener(this);
      _client.tearDown();
    }
  }
}
