/*
 * Tree node for a package pool element whose child nodes are built from the element only on first
 * access. While no child nodes exist, getChildCount reports the element's filtered child count,
 * and the first getChildAt builds all child nodes in sorted order. Nodes built as pool roots offer
 * a popup with a remove entry. Every node also has a remove action that asks for confirmation
 * first. Both paths send a removeFromPackage event for the element through the ActionProcessor
 * found by LookUp.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.packages.tree;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.navigation.ppool.ContentEntryTreeModel;
import de.galbevo.firstspirit.client.gui.navigation.ppool.ContentEntryTreeNodeImpl;
import de.galbevo.firstspirit.client.gui.navigation.ppool.packages.PackagePoolEvents;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

/**
 * Tree node of an element in the package pool tree; child nodes are created lazily.
 */
public class PackagePoolTreeNode extends ContentEntryTreeNodeImpl {

    /**
     * True for nodes built as pool roots, as the store root does for its start nodes; it decides
     * whether getPopup returns a menu.
     */
    private final boolean _isPoolRoot;

    /**
     * Used for lazily loaded children, which are never pool roots.
     */
    public PackagePoolTreeNode(final IDProvider element, final ContentEntryTreeModel treeModel) {
        super(element, treeModel);
        _isPoolRoot = false;
    }

    public PackagePoolTreeNode(final IDProvider element, final ContentEntryTreeModel treeModel,
                               final boolean isPoolRoot) {
        super(element, treeModel);
        _isPoolRoot = isPoolRoot;
    }

    @Override
    public JPopupMenu getPopup() {
        // Nodes that are not pool roots get no popup, so null is returned.
        if (_isPoolRoot) {
            final JPopupMenu popupMenu = new JPopupMenu();

            final SpecialistsBroker broker = getTreeModel().getBroker();
            final LocalizationAgent locAgent = broker.requireSpecialist(LocalizationAgent.TYPE);

            popupMenu.add(new AbstractAction(locAgent.getMessage("global_Remove")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The element is cast to PackagePoolItem, so it must be one or the action
                    // throws.
                    LookUp.getNotNull(ActionProcessor.class).process(
                            PackagePoolEvents.removeFromPackage((PackagePoolItem) getElement()));
                }
            });
            return popupMenu;
        } else {
            return null;
        }
    }

    @Override
    public void removeActionCalled(final Point point) {
        // Ask the user, if she really wants to remove the selected tree node entry!
        final SpecialistsBroker broker = getTreeModel().getBroker();
        // If no RequestOperation is available, the method does nothing: no dialog is shown and
        // nothing is removed.
        final RequestOperation requestOperation = broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE);

        if (requestOperation != null) {
            final LocalizationAgent locAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
            final UIAgent uiAgent = broker.requireSpecialist(UIAgent.TYPE);

            // Shows an error-kind question with Yes and No answers.
            requestOperation.setKind(de.galbevo.firstspirit.ui.gadgets.aspects.operations.RequestOperation.Kind.ERROR);
            final RequestOperation.Answer yes = requestOperation.addYes();
            requestOperation.addNo();
            final IDProvider element = getElement();
            final String msg =
                    locAgent.getMessage("fs-resource.fs.client.feature.tree.AcceptRemoveMsg", uiAgent.getDisplayName(element), String.valueOf(element.getId()));
            final RequestOperation.Answer result = requestOperation.perform(msg);

            // Answers are compared by identity with the Yes answer; any other result leaves the
            // package unchanged.
            if (result == yes) {
                LookUp.getNotNull(ActionProcessor.class).process(
                        PackagePoolEvents.removeFromPackage((PackagePoolItem) element));
            }
        }
    }

    // creates the child nodes on first access
    @Override
    public TreeNode getChildAt(final int index) {
        // super.getChildCount counts only created nodes, so zero means the children have not been
        // loaded yet or were cleared.
        if (super.getChildCount() == 0) {
            // fill my children
            int current = 0;
            TreeNode result = null;
            // Uses the same filter and flag as getChildCount, so the count it reported matches the
            // nodes built here.
            final List<StoreElement> children = getElement().getChildren((Filter.TypedFilter) _filter, false).toList();

            // sort children to keep the child indices stable
            Collections.sort(children);

            for (StoreElement child : children) {
                final IDProvider idChild = (IDProvider) child;
                final PackagePoolTreeNode treeNode = new PackagePoolTreeNode(idChild, getTreeModel());
                // Each child is inserted at the running position, so node order follows the sorted
                // list.
                getTreeModel().insert(treeNode, this, current);
                // All children are built whatever index was asked for; for example, index 2 with
                // five children builds all five and returns the third, while an index past the end
                // returns null.
                if (index == current) {
                    result = treeNode;
                }
                ++current;
            }
            return result;
        } else {
            // Once loaded, children are read from the existing nodes and the element is not
            // queried again.
            return super.getChildAt(index);
        }
    }

    // falls back to the element's children while no child nodes have been created yet
    @Override
    public int getChildCount() {
        final int mySize = super.getChildCount();
        // While child nodes exist, their count is returned and the element's current children are
        // not re-read.
        if (mySize > 0) {
            return mySize;
        } else {
            final IDProvider element = getElement();
            // A node without an element reports 0; otherwise the element's filtered children are
            // loaded as a full list just to count them.
            return element != null ? element.getChildren((Filter.TypedFilter) _filter, false).toList().size() : 0;
        }
    }
}
