/*
 * Hands out one GuiHost per revision id. Each is a DelegatingGuiHost around the main host whose
 * user service and project come from that revision, built on first request and kept in a map.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.gui.tree.store.GuiStoreElementCache;

import java.util.HashMap;
import java.util.Map;

public class HistoricalGuiHostProviderImpl implements HistoricalGuiHostProvider {
  private GuiHost _mainHost;
  private final Map<Long, GuiHost> _hosts;

  public HistoricalGuiHostProviderImpl(GuiHost mainHost) {
    _mainHost = mainHost;
    _hosts = new HashMap<>();
  }

  @Override
  public GuiHost requestGuiHost(final long revisionId) {
    // A miss builds and caches the host once. For example, two calls with revision 7 return the
    // same instance, while revision 8 gets its own.
    GuiHost guiHost = _hosts.get(revisionId);
    if (guiHost == null) {
      final UserService historicalUs = _mainHost.getProject().getUserService(revisionId);
      DelegatingGuiHost host = new DelegatingGuiHost(_mainHost) {
        @Override
        public UserService getUserService() {
          return historicalUs;
        }

        @Override
        public Project getProject() {
          return historicalUs.getProject();
        }
      };
      // Each historical host gets its own action processor, labelled with the revision, e.g.
      // Historical(7).
      host.setGuiStoreElementCache(new GuiStoreElementCache(host,
          new ActionProcessorImpl("Historical(" + revisionId + ')', false)));
      _hosts.put(revisionId, host);
      guiHost = host;
    }
    return guiHost;
  }
}
