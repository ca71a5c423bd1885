/*
 * Content manager for a cluster node that sends every layer read and change to the remote
 * ContentManager and mirrors the result in the inherited layer cache. The remote proxy is fetched
 * lazily from the host on first use and dropped in stopManager, so a restart fetches a fresh one.
 * startManager refuses to start on a host that is not a cluster node.
 */
package de.galbevo.firstspirit.content;

import de.galbevo.firstspirit.admin.database.LayerDTO;
import de.galbevo.firstspirit.manager.ContentManager;
import de.galbevo.firstspirit.server.ClusterNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClusterContentManager extends ContentManagerImpl {

  private ContentManager _remoteContentManager;

  public ContentManager getRemoteContentManager() {
    if (_remoteContentManager == null) {
      _remoteContentManager = ((ClusterNode) getHost()).getRemoteManager(ContentManager.class);
    }
    return _remoteContentManager;
  }

  @Override
  public void startManager() {
    if (!getHost().isClusterNode()) {
      throw new IllegalStateException("Host is not a cluster node!");
    }
    super.startManager();
  }

  @Override
  public void stopManager() {
    _remoteContentManager = null;
    super.stopManager();
  }

  @Override
  protected Map<String, LayerDTO> loadLayers(final File propertyFile) throws IOException {
    // The local property file is ignored and layers come from the remote manager, keyed by name.
    // If two layers share a name, the later one replaces the earlier one.
    final LayerDTO[] layers = getRemoteContentManager().getLayers();
    final Map<String, LayerDTO> result = new HashMap<>();
    for (LayerDTO layer : layers) {
      result.put(layer.getName(), layer);
    }

    return result;
  }

  @Override
  List<LayerDTO> getAllLayers() {
    final LayerDTO[] layers = getRemoteContentManager().getLayers();
    final List<LayerDTO> result = new ArrayList<>(layers.length);
    result.addAll(Arrays.asList(layers));

    updateLayerCache(result);
    return result;
  }

  @Override
  public LayerDTO getLayer(String name) {
    // The local cache is checked first, and only a miss queries the remote manager. A remote hit
    // is cached, so the next lookup for that name stays local.
    LayerDTO result = super.getLayer(name);

    if (result == null) {
      result = getRemoteContentManager().getLayer(name);
      if (result != null) updateLayerCache(result);
    }
    return result;
  }

  @Override
  public void setLayer(LayerDTO update) {
    // The remote call runs before the cache update, so if it throws, the local cache is left
    // unchanged. deleteLayer and addLayer follow the same order.
    getRemoteContentManager().setLayer(update);
    updateLayerCache(update);
  }

  @Override
  public void deleteLayer(final String name) {
    getRemoteContentManager().deleteLayer(name);
    removeLayerFromCache(name);
  }

  @Override
  public void addLayer(LayerDTO layer) {
    getRemoteContentManager().addLayer(layer);
    updateLayerCache(layer);
  }
}
