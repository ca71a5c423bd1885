package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.common.gui.JSmoothScrollPane;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.search.Facet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Thin helper layer for multi tree facets.
 */
public class AbstractMultiTreeFacet extends AbstractGuiTreeFacet {

  /**
   * List of sub trees.
   */
  private final List<FacetTree> _subTrees = new ArrayList<FacetTree>();

  /**
   * The main component.
   */
  private JSmoothScrollPane _component;


  /**
   * @see de.galbevo.firstspirit.client.search.facets.AbstractGuiTreeFacet#AbstractGuiTreeFacet(Facet, de.galbevo.firstspirit.agency.SpecialistsBroker)
   */
  public AbstractMultiTreeFacet(Facet facet, SpecialistsBroker broker) {
    super(facet, broker);
  }

  //------------------------------------------------ AbstractGuiTreeFacet ----

  /**
   * {@inheritDoc}
   */
  @Override
  public JComponent getComponent() {
    if (_component == null) {
      JPanel container = new JPanel();
      // Sub trees are added to a panel inside the scroll pane; createSubTrees also fills
      // _subTrees, which clearSelection and updateFrom walk over.
      JSmoothScrollPane wheelingScrollPane = new JSmoothScrollPane(container, false);
      container.setBorder(EMPTY_BORDER);

      List<FacetTree> subTrees = createSubTrees();
      for (FacetTree subTree : subTrees) {
        container.add(subTree);
      }
      container.validate();
      container.repaint();
      _component = wheelingScrollPane;
    }

    return _component;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clearSelection() {
    super.clearSelection();
    // super.clearSelection only handles the single tree, which may never be created here, so each
    // sub tree is cleared separately.
    for (FacetTree facetTree : _subTrees) {
      if (facetTree.getSelectionPath() != null) {
        FacetTreeSelectionModel selectionModel = (FacetTreeSelectionModel) facetTree.getSelectionModel();
        selectionModel.deSelect();
      }
    }
  }

  //------------------------------------------ AbstractMultiTreeFacet -------

  /**
   * Returns all sub trees.
   *
   * @return all sub trees
   */
  protected List<FacetTree> getSubTrees() {
    return _subTrees;
  }

  /**
   * Creates all sub trees required by a facet.
   *
   * @return all sub trees required.
   */
  protected List<FacetTree> createSubTrees() {
    FacetTreeNodeImpl root = new FacetTreeNodeImpl(_broker, _facet);
    List<FacetValueTreeNode> topLevelNodes = root.getTopLevelNodes();

    // Each call appends new trees to _subTrees without removing old ones, so calling this twice
    // duplicates entries.
    for (FacetValueTreeNode topLevelNode : topLevelNodes) {
      FacetTreeModel treeModel = new FacetTreeModel(topLevelNode);
      FacetTree tree = new FacetTree(_facet, treeModel);
      FacetTreeSelectionListener selectionListener = new FacetTreeSelectionListener(this, tree);
      tree.addTreeSelectionListener(selectionListener);
      _subTrees.add(tree);
    }

    // Callers get a read-only view of _subTrees that still reflects later additions.
    return Collections.unmodifiableList(_subTrees);
  }

  /**
   * Gets a tree at a given index. Requires that {@link #createSubTrees()} has already been invoked.
   *
   * @param index the tree index
   * @return the tree at the given index.
   */
  protected FacetTree getTreeAt(int index) {
    return _subTrees.get(index);
  }

  /**
   * Gets the tree by facet.
   *
   * @param facet the facet
   * @return the tree or <code>null</code> if none exist for the given facet.
   */
  protected FacetTree getTreeByFacet(Facet facet) {
    for (FacetTree tree : _subTrees) {
      if (tree.getFacet().equals(facet)) {
        return tree;
      }
    }

    return null;
  }

  /**
   * Gets a tree by name of the root node.
   *
   * @param rootNodeName the root node name to find
   * @return the tree or <code>null</code> if none exist for the given node name.
   */
  protected FacetTree getTreeByRootNodeName(String rootNodeName) {
    for (FacetTree tree : _subTrees) {
      String rootNodeText = ((FacetValueTreeNode) tree.getModel().getRoot()).getText();
      if (rootNodeText.equals(rootNodeName)) {
        return tree;
      }
    }

    return null;
  }

  //------------------------------------------------ GuiFacetProvider -------

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateFrom(GuiFacets.GuiFacet newGuiFacet) {
    FacetTreeNodeImpl root = new FacetTreeNodeImpl(_broker, newGuiFacet.getFacet());
    List<FacetValueTreeNode> topLevelNodes = root.getTopLevelNodes();

    for (FacetValueTreeNode topLevelNode : topLevelNodes) {
      // Trees are matched by root text, so top level nodes with the same name share one tree; the
      // first match wins.
      FacetTree tree = getTreeByRootNodeName(topLevelNode.getText());
      if (tree == null) {
        // A tree created here is neither stored in _subTrees nor added to any container.
        tree = createTree(topLevelNode);
      }

      FacetTreeSelectionListener facetTreeSelectionListener = tree.getFacetTreeSelectionListener();
      tree.removeTreeSelectionListener(facetTreeSelectionListener);

      // try and remember our selection
      TreePath oldSelectionPath = tree.getSelectionPath();
      int oldSelectionRow = tree.getRowForPath(oldSelectionPath);

      FacetValueTreeNode oldSelectionPathComponent = null;
      if (oldSelectionPath != null) {
        oldSelectionPathComponent = (FacetValueTreeNode) oldSelectionPath.getLastPathComponent();
      }
      // update model
      tree.getModel().setRoot(topLevelNode);

      // try and select the old node
      if (oldSelectionRow > -1 && oldSelectionPathComponent != null) {
        // The old facet value is searched in the new model; if it is gone, the tree is left
        // without a selection.
        DefaultMutableTreeNode defaultMutableTreeNode = tree.getModel().searchBreadthFirst(oldSelectionPathComponent.getFacetValue());
        if (defaultMutableTreeNode != null) {
          TreePath selectionPath = new TreePath(tree.getModel().getPathToRoot(defaultMutableTreeNode));
          TreePath treePath = selectionPath;
          // For a leaf, its parent is expanded instead, since expanding a leaf path has no effect.
          if (tree.getModel().isLeaf(treePath.getLastPathComponent())) {
            treePath = treePath.getParentPath();
          }
          tree.makeVisible(treePath);
          tree.scrollPathToVisible(treePath);
          tree.makeVisible(selectionPath);
          tree.setSelectionPath(selectionPath);
          tree.expandPath(treePath);
          tree.expandPath(selectionPath);
        }
      }


      // re-add listener
      tree.addTreeSelectionListener(facetTreeSelectionListener);
    }
  }

}
