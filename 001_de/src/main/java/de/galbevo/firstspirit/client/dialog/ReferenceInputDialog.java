/*
 * Builds a tree chooser over the site store, the media store or both, for picking a page reference
 * or a media element, by configuring an AccessTreeInputDialog builder. The public constructor
 * turns its two flags into start nodes, and the private one aggregates one tree model per
 * requested store under a project root. The real dialog is built on the first getResult or
 * getResults call and then reused.
 */
package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.client.gui.tree.AccessChildTreeModel;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.GuiProjectRoot;
import de.galbevo.firstspirit.store.gui.AggregatingStoreTreeModel;

import java.awt.Frame;
import java.util.ArrayList;

public class ReferenceInputDialog {

  /**
   * Built dialog; null until the first getTid call.
   */
  private AccessTreeInputDialog _tid;
  private AccessTreeInputDialog.Builder _tidBuilder;

  public ReferenceInputDialog(final Frame parent, final GuiHost host, final boolean showSiteStore,
    final boolean showMediaStore, final String ref, boolean mediaBrowserEnabled)
  {
    // Each true flag becomes the "root" start node and each false flag null; multi-selection stays
    // off.
    this(parent, host, showSiteStore ? "root" : null, showMediaStore ? "root" : null, ref,
      mediaBrowserEnabled, false);
  }

  private ReferenceInputDialog(final Frame parent, final GuiHost host, String siteStoreStartNode,
    String mediaStoreStartNode, final String ref, final boolean mediaBrowserEnabled, boolean multiSelect)
  {

    // With neither store requested, both are shown, so the chooser never starts without a store.
    if (siteStoreStartNode == null && mediaStoreStartNode == null)
    {
      siteStoreStartNode = "root";
      mediaStoreStartNode = "root";
    }

    GuiProjectRoot guiRoot = new GuiProjectRoot();
    guiRoot.setGuiHost(host);

    AggregatingStoreTreeModel rootModel;
    rootModel = new AggregatingStoreTreeModel(guiRoot, new ArrayList());

    if (siteStoreStartNode != null)
    {
      // "root" starts at the store root element; any other value is taken as the UID of a site
      // store folder.
      if (siteStoreStartNode.equals("root"))
      {
        AccessChildTreeModel ssModel = new AccessChildTreeModel(host, host.getSiteStoreRoot());
        rootModel.addModel(ssModel);
      }
      else
      {
        StoreElement startNode = host.getSiteStoreRoot().getStoreElement(siteStoreStartNode,
          IDProvider.UidType.SITESTORE_FOLDER);
        // For an unknown folder UID a warning is logged and the site store is left out of the
        // tree.
        if (startNode != null)
        {
          AccessChildTreeModel ssModel = new AccessChildTreeModel(host, startNode);
          rootModel.addModel(ssModel);
        }
        else
        {
          Logging
            .logWarning("could not find specified sitestore start node '" + siteStoreStartNode + "'",
              ReferenceInputDialog.class);
        }
      }
    }

    if (mediaStoreStartNode != null)
    {
      // Same rule as for the site store: "root" or the UID of a media store folder, which is
      // skipped with a warning if not found.
      if (mediaStoreStartNode.equals("root"))
      {
        AccessChildTreeModel msModel = new AccessChildTreeModel(host, host.getMediaStoreRoot());
        rootModel.addModel(msModel);
      }
      else
      {
        StoreElement startNode = host.getMediaStoreRoot().getStoreElement(mediaStoreStartNode,
          IDProvider.UidType.MEDIASTORE_FOLDER);
        if (startNode != null)
        {
          AccessChildTreeModel msModel = new AccessChildTreeModel(host, startNode);
          rootModel.addModel(msModel);
        }
        else
        {
          Logging.logWarning("could not find specified mediastore start node '" + mediaStoreStartNode + "'",
            ReferenceInputDialog.class);
        }
      }
    }

    // Only Media and PageRef elements pass the selection filter; ref is the initial reference and
    // mediaBrowserEnabled switches previews on.
    setTidBuilder(AccessTreeInputDialog.getBuilder().masterWindow(parent).host(host).treeModel(rootModel)
      .label(host.getResourceBundle().getString("de.galbevo.firstspirit.client_PageMediaMsg"))
      .title(host.getResourceBundle().getString("de.galbevo.firstspirit.client_PageMediaStoreMsg"))
      .reference(ref).showPreviews(mediaBrowserEnabled)
      .selectionFilter(StoreElementFilter.on(Media.class, PageRef.class))
      .multiSelect(multiSelect));
  }

  private void setTidBuilder(final AccessTreeInputDialog.Builder tidBuilder)
  {
    _tidBuilder = tidBuilder;
  }

  /**
   * The builder is run under its own lock on first use; later calls return the cached _tid.
   */
  private AccessTreeInputDialog getTid()
  {
    if (_tid == null)
    {
      synchronized (_tidBuilder)
      {
        _tid = _tidBuilder.build();
      }
    }

    return _tid;
  }

  public GuiStoreElement getResult()
  {
    // Builds the dialog if needed and returns its single selected element.
    return getTid().getResult();
  }

  /**
   * Returns the selected {@link GuiStoreElement} objects of the dialog.
   */
  public GuiStoreElement[] getResults()
  {
    return getTid().getResults();
  }
}
