package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.common.gui.JSmoothScrollPane;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.search.Facet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.tree.TreePath;

/**
 * Thin helper layer for tabbed facets.
 */
public class AbstractGuiTabbedFacet extends AbstractMultiTreeFacet
    implements FsTabbedPane.SelectionCallback, GuiFacets.GuiFacetScrollPaneProvider
{

  /**
   * Our tabbed pane.
   */
  private FsTabbedPane _tabbedPane;

  /**
   * Remembers the last selection so it can be propagated as the 'old' selection while notifying gui selection callbacks.
   */
  private GuiFacets.GuiFacetValue _oldSelection;

  /**
   * Remember the facet trees we're displaying in our tabs.
   */
  private List<FacetTree> _reversedSubTrees;


  /**
   * Constructor.
   *
   * @param facet the raw facet object
   * @param broker the CMS broker
   */
  public AbstractGuiTabbedFacet(Facet facet, SpecialistsBroker broker) {
    super(facet, broker);
  }

  //--------------------------------------------------- AbstractGuiTreeFacet --

  /**
   * {@inheritDoc}
   */
  @Override
  public JComponent getComponent() {
    // The tabbed pane and its tabs are built lazily on first request, so later calls return the
    // same instance and createTabs runs only once.
    if (_tabbedPane == null) {
      _tabbedPane = new FsTabbedPane();
      _tabbedPane.addSelectionCallback(this);
      createTabs();
    }

    return _tabbedPane;
  }

  private void createTabs() {
    List<FacetTree> subTrees = createSubTrees();
    // Sub trees are reversed before becoming tabs, so tab index i maps to
    // _reversedSubTrees.get(i); onSelection and updateFrom rely on that same order.
    List<FacetTree> reversedSubTrees = new ArrayList<FacetTree>(subTrees);
    Collections.reverse(reversedSubTrees);
    _reversedSubTrees = reversedSubTrees;

    int reversedSubTreesSize = reversedSubTrees.size();
    for (int i = 0; i < reversedSubTreesSize; i++) {
      FacetTree facetTree = reversedSubTrees.get(i);
      FacetValueTreeNode root = (FacetValueTreeNode) facetTree.getModel().getRoot();

      JSmoothScrollPane component = new TabWheelingScrollPane(facetTree);
      // expand the first two rows
      facetTree.expandRow(0);
      // Row 1 exists only once row 0 is expanded and has a child, so the path may be null for an
      // empty tree.
      TreePath pathForRow = facetTree.getPathForRow(1);
      if (pathForRow != null) {
        facetTree.expandPath(pathForRow);
      }

      component.setPreferredSize(facetTree.getPreferredScrollableViewportSize());
      component.setOpaque(false);
      component.setBorder(null);

      int count = root.getFacetValue().getCount();
      // A zero count shows no badge and greys out the title; a count of 12 shows "(12)".
      _tabbedPane.addTab(root.getText(), null, component, count == 0 ? "" : ("(" + count + ")"));
      _tabbedPane.setTitleInactiveAt(i, count == 0);
    }
  }

  //--------------------------------------------- AbstractMultiTreeFacet ------

  /**
   * {@inheritDoc}
   */
  @Override
  public void clearSelection() {
    super.clearSelection();
    if (_tabbedPane != null) {
      _tabbedPane.deSelect();
    }
    // Listeners hear the previous tab selection turn into null even when no tabbed pane exists
    // yet; _oldSelection itself is left unchanged.
    notifySelectionCallbacks(_oldSelection, null);
  }

  //------------------------------------------ FsTabbedPane.SelectionCallback --

  /**
   * {@inheritDoc}
   */
  @Override
  public void onSelection(int tabIndex) {
    // An index of -1 means no tab is selected, and there is no facet value to report for it.
    if (tabIndex == -1) {
      return;
    }

    List<FacetTree> subTrees = _reversedSubTrees;
    FacetTree facetTree = subTrees.get(tabIndex);
    FacetValueTreeNode root = (FacetValueTreeNode) facetTree.getModel().getRoot();

    GuiFacets.GuiFacetValue newSelection = createGuiFacetValue(this, getFacet(), root);
    notifySelectionCallbacks(_oldSelection, newSelection);
    // Stored only after notifying, so the callback receives the previous value as its 'old'
    // selection.
    _oldSelection = newSelection;
  }

  //------------------------------------------------ GuiFacetProvider -------

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateFrom(GuiFacets.GuiFacet newGuiFacet) {
    super.updateFrom(newGuiFacet);

    if (_tabbedPane != null) {
      // The callback is detached while titles are rewritten, so the refresh does not fire
      // selection notifications; it is reattached at the end.
      _tabbedPane.removeSelectionCallback(this);

      // Assumes the same number of sub trees as when the tabs were created, since tab i is
      // addressed directly by index.
      int reversedSubTreesSize = _reversedSubTrees.size();
      for (int i = 0; i < reversedSubTreesSize; i++) {
        FacetTree subTree = _reversedSubTrees.get(i);
        FacetValueTreeNode root = (FacetValueTreeNode) subTree.getModel().getRoot();

        String title = root.getText();
        int count = root.getFacetValue().getCount();
        _tabbedPane.setTitleAt(i, title, count == 0 ? "" : ("(" + count + ")"));
        _tabbedPane.setTitleInactiveAt(i, count == 0);
      }
      _tabbedPane.validate();
      _tabbedPane.addSelectionCallback(this);
    }
  }

  /**
   * Scroll pane holding the facet tree of a tab.
   */
  private static class TabWheelingScrollPane extends JSmoothScrollPane {

    /**
     * The facet tree contained in the scroll pane.
     */
    private final FacetTree _facetTree;

    /**
     * Constructor.
     *
     * @param tree the underlying facet tree
     */
    private TabWheelingScrollPane(FacetTree tree) {
      super(tree);
      _facetTree = tree;
    }

    /**
     * Gets the FacetTree used.
     *
     * @return the {@link FacetTree}
     */
    public FacetTree getFacetTree() {
      return _facetTree;
    }

  }

}
