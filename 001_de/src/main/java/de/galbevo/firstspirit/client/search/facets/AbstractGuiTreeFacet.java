package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.search.Facet;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Thin helper layer for tree based facets.
 */
public abstract class AbstractGuiTreeFacet extends AbstractGuiFacet {

  /**
   * The TreeModel backing up our gui tree.
   */
  private FacetTreeModel _treeModel;

  /**
   * The gui tree component.
   */
  private JTree _tree;

  /**
   * Remember our selection listener so it can be re-used across {@link #updateFrom(GuiFacets.GuiFacet)} invocations.
   */
  private FacetTreeSelectionListener _selectionListener;


  /**
   * Constructor.
   *
   * @param facet  the raw facet object
   * @param broker the CMS broker
   */
  public AbstractGuiTreeFacet(Facet facet, SpecialistsBroker broker) {
    super(facet, broker);
  }

  //------------------------------------------------------ AbstractGuiFacet --

  /**
   * {@inheritDoc}
   */
  @Override
  public JComponent getComponent() {
    // The tree is created lazily, once; updateFrom relies on this to get a tree even before the
    // component was shown.
    if (_tree == null) {
      _tree = createTree();
      _tree.setBorder(EMPTY_BORDER);
    }
    return _tree;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clearSelection() {
    if (_tree != null) {
      // This cast holds because FacetTree always installs a FacetTreeSelectionModel, and deSelect
      // bypasses the disabled clearSelection.
      FacetTreeSelectionModel selectionModel = (FacetTreeSelectionModel) _tree.getSelectionModel();
      selectionModel.deSelect();
    }
  }

  //--------------------------------------------------------- own methods ----

  /**
   * Gets a pre-initialized gui tree for this facet.
   *
   * @return the tree.
   */
  protected JTree createTree() {
    // The model must exist before the FacetTree, whose constructor reads it through getTreeModel.
    _treeModel = new FacetTreeModel(new FacetTreeNodeImpl(_broker, _facet));

    FacetTree tree = new FacetTree(_facet, this);
    _selectionListener = new FacetTreeSelectionListener(this, tree);
    tree.addTreeSelectionListener(_selectionListener);

    return tree;
  }

  /**
   * Gets the {@link FacetTree}.
   *
   * @param facetValueTreeNode FacetValueTreeNode
   * @return FacetTree
   */
  protected FacetTree createTree(FacetValueTreeNode facetValueTreeNode) {
    FacetTreeModel treeModel = new FacetTreeModel(facetValueTreeNode);
    FacetTree tree = new FacetTree(_facet, this);
    tree.setModel(treeModel);
    FacetTreeSelectionListener selectionListener = new FacetTreeSelectionListener(this, tree);
    tree.addTreeSelectionListener(selectionListener);
    return tree;
  }

  /**
   * Creates a {@link GuiFacets.GuiFacetValue}.
   *
   * @param guiFacet           the GuiFacet
   * @param facet              the Facet
   * @param facetValueTreeNode the facet value node
   * @return the created {@link de.galbevo.firstspirit.client.search.facets.GuiFacets.GuiFacetValue}.
   */
  protected static GuiFacets.GuiFacetValue createGuiFacetValue(GuiFacets.GuiFacet guiFacet,
                                                              Facet facet,
                                                              FacetValueTreeNode facetValueTreeNode)
  {
    return GuiFacetValues.create(guiFacet, facetValueTreeNode,
        facet, facetValueTreeNode.getText(),
        facetValueTreeNode.getAlternateText(),
        facetValueTreeNode.getIcon(), facetValueTreeNode.getFacetValue());
  }

  /**
   * @return the tree model.
   */
  protected FacetTreeModel getTreeModel() {
    return _treeModel;
  }

  //------------------------------------------------ GuiFacetProvider -------

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateFrom(GuiFacets.GuiFacet newGuiFacet) {
    JTree tree = (JTree) getComponent();
    // The listener is detached while the model root is replaced, so losing and restoring the
    // selection does not notify callbacks.
    tree.removeTreeSelectionListener(_selectionListener);

    // try and remember our selection
    TreePath oldSelectionPath = tree.getSelectionPath();
    // For a null path this yields -1, which skips the restore below.
    int oldSelectionRow = tree.getRowForPath(oldSelectionPath);

    FacetValueTreeNode oldSelectionPathComponent = null;
    if (oldSelectionPath != null) {
      oldSelectionPathComponent = (FacetValueTreeNode) oldSelectionPath.getLastPathComponent();
    }

    // update model
    FacetTreeNodeImpl rootNode = new FacetTreeNodeImpl(_broker, newGuiFacet.getFacet());
    getTreeModel().setRoot(rootNode);

    // remember the last selection row
    FacetValueTreeNode lastPathComponent = null;
    // The node now at the old row is used as a starting point; if that row no longer exists, the
    // old facet value is searched from the new root instead.
    if (oldSelectionRow > -1) {
      TreePath pathForRow = tree.getPathForRow(oldSelectionRow);
      if (pathForRow != null) {
        lastPathComponent = (FacetValueTreeNode) pathForRow.getLastPathComponent();
      } else if (oldSelectionPathComponent != null) {
        DefaultMutableTreeNode defaultMutableTreeNode = rootNode.searchBreadthFirst(oldSelectionPathComponent.getFacetValue());
        if (defaultMutableTreeNode != null) {
          lastPathComponent = (FacetValueTreeNode) defaultMutableTreeNode;
        }
      }
    }

    // try and select the old node
    if (oldSelectionPathComponent != null && lastPathComponent != null) {
      // The search starts at that node, so the old value is found only in its subtree, itself
      // included.
      DefaultMutableTreeNode node = lastPathComponent.searchBreadthFirst(oldSelectionPathComponent.getFacetValue());
      if (node != null) {
        TreePath treePath = new TreePath(node.getPath());
        tree.scrollPathToVisible(treePath);
        tree.setSelectionPath(treePath);
        tree.expandPath(treePath);
      }
    }
    // re-add listener
    tree.addTreeSelectionListener(_selectionListener);
  }

  //---------------------------------------------------------------- misc ----

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return "AbstractGuiTreeFacet{" +
        "_treeModel=" + _treeModel +
        ", _tree=" + _tree +
        "} " + super.toString();
  }

  /**
   * {@link FacetTree} implementation.
   */
  protected static class FacetTree extends JTree {

    /**
     * The color for the selected gradient bg.
     */
    private static final Color GRADIENT_BG_COLOR_2 = new Color(0xEBEBEB);

    /**
     * The color for the border of the selected item.
     */
    private static final Color BORDER_COLOR = new Color(0xE3E3E3);

    /**
     * Underlying facet.
     */
    private final Facet _facet;

    /**
     * The fit selection listener.
     */
    private FacetTreeSelectionListener _facetTreeSelectionListener;

    /**
     * Constructor.
     *
     * @param facet     the facet belonging to the tree
     */
    protected FacetTree(Facet facet, FacetTreeModel model) {
      super(model);
      _facet = facet;
      setUI(new FacetTreeUI());
      setSelectionModel(new FacetTreeSelectionModel());
      setName("NoLineTree");
      // These two constructors configure the tree identically and differ only in where the model
      // comes from.
      setLargeModel(true);
      setRowHeight(20);
      setBorder(null);
      setOpaque(false);
      setBackground(Color.WHITE);
      // At most one row is selected.
      getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      setToggleClickCount(1);
      setScrollsOnExpand(true);
      setRootVisible(false);
      setExpandsSelectedPaths(true);
      setCellRenderer(new FacetValueTreeCellRenderer());
      setBorder(EMPTY_BORDER);
    }

    /**
     * Constructor.
     *
     * @param facet     the facet belonging to the tree
     */
    protected FacetTree(Facet facet, AbstractGuiTreeFacet treeFacet) {
      super(treeFacet.getTreeModel());
      _facet = facet;
      setUI(new FacetTreeUI());
      setSelectionModel(new FacetTreeSelectionModel());
      setName("NoLineTree");
      setLargeModel(true);
      setRowHeight(20);
      setBorder(null);
      setOpaque(false);
      setBackground(Color.WHITE);
      getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      setToggleClickCount(1);
      setScrollsOnExpand(true);
      setRootVisible(false);
      setExpandsSelectedPaths(true);
      setCellRenderer(new FacetValueTreeCellRenderer());
      setBorder(EMPTY_BORDER);
    }

    /**
     * Returns the {@link FacetTreeModel}
     *
     * @return our model
     */
    @Override
    public FacetTreeModel getModel() {
      return (FacetTreeModel) super.getModel();
    }

    /**
     * @return the facet.
     */
    public Facet getFacet() {
      return _facet;
    }

    /**
     * Gets the {@link FacetTreeSelectionListener}.
     *
     * @return FacetTreeSelectionListener
     */
    public FacetTreeSelectionListener getFacetTreeSelectionListener() {
      return _facetTreeSelectionListener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addTreeSelectionListener(TreeSelectionListener tsl) {
      // Only the last FacetTreeSelectionListener added is remembered; updateFrom in the multi tree
      // facet uses it to detach and reattach.
      if (tsl instanceof FacetTreeSelectionListener) {
        _facetTreeSelectionListener = (FacetTreeSelectionListener) tsl;
      }
      super.addTreeSelectionListener(tsl);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeTreeSelectionListener(TreeSelectionListener tsl) {
      if (tsl == _facetTreeSelectionListener) {
        _facetTreeSelectionListener = null;
      }
      super.removeTreeSelectionListener(tsl);
    }

    @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
    @Override
    public void paintComponent(Graphics g) {
      // first fill with white
      g.setColor(getBackground());
      // The background is filled manually because the tree is non-opaque, and the selection
      // gradient has to go beneath the cell rendering.
      g.fillRect(0, 0, getWidth(), getHeight());

      // content part
      if (getSelectionCount() > 0 && getSelectionRows() != null) {
        for (int i : getSelectionRows()) {
          Rectangle r = getRowBounds(i);
          Graphics2D g2 = (Graphics2D) g;

          g2.setPaint(new GradientPaint(
              r.x, r.y, Color.WHITE,
              r.x, r.y + r.height, GRADIENT_BG_COLOR_2,
              false));

          // The gradient spans the full component width, not just the row bounds, so the highlight
          // runs edge to edge.
          g2.fillRect(0, r.y, getWidth(), r.height);
        }
      }

      // Painted after the gradient so cells draw on top of it, and before the border so the border
      // stays visible.
      super.paintComponent(g);

      if (getLeadSelectionPath() != null) {
        Rectangle r = getRowBounds(getRowForPath(getLeadSelectionPath()));

        if (r != null) {
          g.setColor(BORDER_COLOR);
          // The width and height are reduced by one so the outline stays inside the row; drawRect
          // covers width + 1 pixels.
          g.drawRect(0, r.y, getWidth() - 1, r.height - 1);
        }
      }
    }

  }


  /**
   * Notifies the callback on changes.
   */
  protected static class FacetTreeSelectionListener implements TreeSelectionListener {

    /**
     * The last selection.
     */
    private FacetValueTreeNode _oldSelection;

    /**
     * The JTree.
     */
    private final FacetTree _tree;

    /**
     * The GUI Facet.
     */
    private final AbstractGuiFacet _guiFacet;

    /**
     * Constructor.
     *
     * @param guiFacet the {@link GuiFacets.GuiFacet}
     * @param tree     the Tree.
     */
    public FacetTreeSelectionListener(AbstractGuiFacet guiFacet, FacetTree tree) {
      _tree = tree;
      _guiFacet = guiFacet;
    }

    /**
     * Gets the {@link FacetTree}.
     *
     * @return FacetTree
     */
    public FacetTree getTree() {
      return _tree;
    }

    /**
     * Gets the {@link GuiFacets.GuiFacet}.
     *
     * @return GuiFacet
     */
    public AbstractGuiFacet getGuiFacet() {
      return _guiFacet;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void valueChanged(TreeSelectionEvent e) {
      TreePath selectionPath = _tree.getSelectionPath();

      // A null path means the selection was cleared; callbacks get the previous value and null, or
      // nothing if there was no previous selection.
      if (selectionPath == null) {
        // selection must have been cleared

        if (_oldSelection == null) {
          return;
        }

        FacetTreeNodeImpl facetTreeNode = FacetUtil.getFacetTreeNode(_oldSelection);
        Facet facet = facetTreeNode.getFacet();
        GuiFacets.GuiFacetValue guiFacetValue = createGuiFacetValue(_guiFacet, facet, _oldSelection);
        _guiFacet.notifySelectionCallbacks(guiFacetValue, null);
        return;
      }

      Object selection = selectionPath.getLastPathComponent();

      GuiFacets.GuiFacetValue oldSelection = null;
      if (selection instanceof FacetValueTreeNode) {

        if (_oldSelection != null) {
          FacetTreeNodeImpl facetTreeNode = FacetUtil.getFacetTreeNode(_oldSelection);
          Facet facet = facetTreeNode.getFacet();
          oldSelection = createGuiFacetValue(_guiFacet, facet, _oldSelection);
        }

        FacetValueTreeNode facetValueTreeNode = (FacetValueTreeNode) selection;
        Facet facet = FacetUtil.getFacetTreeNode(facetValueTreeNode).getFacet();
        GuiFacets.GuiFacetValue newSelection = createGuiFacetValue(_guiFacet, facet, facetValueTreeNode);
        _guiFacet.notifySelectionCallbacks(oldSelection, newSelection);
      }
      // This is recorded even when the selection is not a FacetValueTreeNode; the cast would then
      // throw.
      _oldSelection = (FacetValueTreeNode) selection;
    }

    /**
     * @return the last selection.
     */
    public FacetValueTreeNode getLastSelection() {
      return _oldSelection;
    }
  }


  /**
   * Wraps around the original JTree selection model class to add API to clear the selection.
   */
  protected static class FacetTreeSelectionModel extends DefaultTreeSelectionModel {

    /**
     * Deselects the selected tree row. Use that instead of {@link #clearSelection()} because some logic is in place to prevent
     * that method's use.
     */
    public void deSelect() {
      super.clearSelection();
    }

    /**
     * Overrides the public super method to prevent it's use externally.
     */
    @Override
    public void clearSelection() {
      // prevent external tree selection clearing
    }
  }

}
