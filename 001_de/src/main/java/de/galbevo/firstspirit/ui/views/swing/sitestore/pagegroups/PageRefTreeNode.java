/*
 * A leaf Swing tree node that wraps one site store page reference and supplies its icon, tree
 * color and snippet texts for display. The icon, color, header and extract are each computed on
 * first request and cached in the node's fields. Snippet data comes from a snippet provider that
 * is looked up through the specialists broker on every call. The node reports no children and
 * keeps the parent it was built with.
 */
package de.galbevo.firstspirit.ui.views.swing.sitestore.pagegroups;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.agency.ContextAgent;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.SnippetAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.datatransfer.ui.clipboard.StoreTypeTreeColorProvider;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.ui.ColorProviding;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

import java.awt.Color;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

/**
 * Tree node representing a {@link de.galbevo.firstspirit.access.store.sitestore.PageRef}.
 */
public class PageRefTreeNode
  implements TreeNode, ColorProviding {

  /**
   * Returned unchanged by getParent; the node never changes its parent.
   */
  private final TreeNode _parent;
  private final PageRef _pageRef;
  private final SpecialistsBroker _broker;

  /**
   * Lazily filled caches; null means the value has not been computed yet.
   */
  private Icon _icon;
  private Color _color;
  private String _header;
  private String _extract;

  /**
   * Creates a new {@link de.galbevo.firstspirit.ui.views.swing.sitestore.pagegroups.PageRefTreeNode} for the given
   * {@link de.galbevo.firstspirit.access.store.sitestore.PageRef} as a child of the given {@link javax.swing.tree.TreeNode}.
   *
   * @param parent    the parent node
   * @param pageRef   the pageref wrapped in this node
   * @param broker specialists broker
   */
  PageRefTreeNode(final TreeNode parent, final PageRef pageRef, final SpecialistsBroker broker) {
    this._parent = parent;
    this._pageRef = pageRef;
    this._broker = broker;
  }

  public PageRef getPageRef() {
    return this._pageRef;
  }

  public Icon getIcon() {
    if (this._icon == null) {
      this._icon = StoreElementIcons.getIcon(PageRef.class);
    }
    return this._icon;
  }

  @Override
  public Color getColor() {
    if(_color == null) {
      _color = StoreTypeTreeColorProvider.INSTANCE.getColor(Store.Type.SITESTORE);
    }
    return _color;
  }

  public String getHeader() {
    if (this._header == null) {
      // The header uses the broker's current context language rather than a caller-supplied one,
      // and is cached after the first call.
      final Language language = this._broker.requireSpecialist(ContextAgent.TYPE).getLanguage();
      this._header = this.getSnippetProvider().getHeader(language);
    }
    return this._header;
  }

  /**
   * Computed with the language of the first call and returned unchanged by later calls.
   */
  public String getExtract(final Language language) {
    if (this._extract == null) {
      this._extract = this.getSnippetProvider().getExtract(language);
    }
    return this._extract;
  }

  /**
   * Not cached: each call fetches a fresh snippet provider and thumbnail.
   */
  public Image<?> getThumb(final Language language) {
    return this.getSnippetProvider().getThumbnail(language);
  }

  protected SnippetProvider getSnippetProvider() {
    // The provider is looked up again on each call, so getHeader, getExtract and getThumb each
    // trigger their own lookup.
    return this._broker.requireSpecialist(SnippetAgent.TYPE).getSnippetProvider(this._pageRef);
  }

  @Override
  public TreeNode getChildAt(int childIndex) {
    return null;
  }

  @Override
  public int getChildCount() {
    return 0;
  }

  @Override
  public TreeNode getParent() {
    return this._parent;
  }

  @Override
  public int getIndex(TreeNode node) {
    // -1 is the TreeNode answer for a node that is not a child, which always holds because this
    // node has none.
    return -1;
  }

  @Override
  public boolean getAllowsChildren() {
    return false;
  }

  @Override
  public boolean isLeaf() {
    return true;
  }

  @Override
  public Enumeration children() {
    return null;
  }
}
