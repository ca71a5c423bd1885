/*
 * Leaf node shown beneath a dataset node to stand for that dataset's entity GIDs. It holds no
 * entity state of its own: the GIDs, the entity-source flag and the FeatureEntities object are all
 * read from the parent node. It therefore reflects whatever the parent last received from the
 * model. Its popup and remove action ask the user to confirm, then post events that drop both the
 * entities and the entity-source mark for the dataset.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.transport;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.feature.FeatureCreationModel;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

/**
 * This tree node represents entities that are assigned to a feature.
 *
 * @see FeatureCreationModel#getContent2EntityGids
 */
public class EntitiesTreeNode extends ContentEntryEntityTreeNode {

    private static final long serialVersionUID = 1L;

    /**
     * The dataset node that created this node; every entity query is forwarded to it.
     */
    private final ContentEntryEntityTreeNode _parent;

    /**
     * Passes on the parent's state and tree model. The inherited constructor starts with no GIDs
     * of its own, so no nested entities node is created.
     */
    EntitiesTreeNode(final ContentEntryEntityTreeNode parent, final IDProvider element) {
        super(element, parent.getState(), parent.getTreeModel());
        _parent = parent;
    }

    @Override
    public JPopupMenu getPopup() {
        final JPopupMenu popupMenu = new JPopupMenu();

        final SpecialistsBroker broker = getTreeModel().getBroker();
        final LocalizationAgent locAgent =
            broker.requireSpecialist(LocalizationAgent.TYPE);

        // Checked when the parent dataset is an entity source; selecting it toggles that flag
        // through the same action the parent uses.
        final JCheckBoxMenuItem toggleEntitySource = new JCheckBoxMenuItem(new ToggleEntitySourceAction(locAgent.getMessage(
            "fs-resource.fs.client.gui.navigation.ppool.transport.ContentEntryEntityTreeNode.ToggleEntitySource"),// NON-NLS
            this));
        toggleEntitySource.setSelected(isEntitySource());
        popupMenu.add(toggleEntitySource);

        // Enabled only while the parent has GIDs.
        popupMenu.add(new RemoveAllEntitiesAction(locAgent.getMessage(
                "fs-resource.fs.client.gui.navigation.ppool.transport.ContentEntryEntityTreeNode.RemoveAllEntities"), // NON-NLS
                this));

        return popupMenu;
    }

    @Override
    public boolean hasRemoveAction() {
        // Offers removal even when the superclass would not, as long as GIDs exist.
        return super.hasRemoveAction() || !getEntityGids().isEmpty();
    }

    @Override
    public void removeActionCalled(final Point point) {
        // The click position is not used; removal goes through the same confirmation as the popup
        // action.
        removeEntities(getTreeModel().getBroker(), getElement(), this);
    }

    /**
     * Asks a yes/no question whose message carries the GID count, for example "3" for three GIDs.
     * Only on yes does it post two events: first removal of those GIDs, then removal of the
     * dataset as an entity source. A node without an element does nothing.
     */
    private static void removeEntities(
        final SpecialistsBroker broker,
        final Content2 content2,
        final ContentEntryEntityTreeNode node) {

        if (content2 != null) {
            final RequestOperation requestOperation =
                broker.requireSpecialist(OperationAgent.TYPE).getOperation(
                    RequestOperation.TYPE);
            final LocalizationAgent locAgent =
                broker.requireSpecialist(LocalizationAgent.TYPE);

            final RequestOperation.Answer yes = requestOperation.addYes();
            requestOperation.addNo();

            requestOperation.setTitle(locAgent.getMessage("fs-resource.fs.client.feature.tree.AcceptRemoveTitle")); // NON-NLS

            final Collection<UUID> entityGids = node.getEntityGids();
            final RequestOperation.Answer result =
                requestOperation.perform(locAgent.getMessage("fs-resource.fs.client.feature.tree.AcceptRemoveDatasetsMsg", String.valueOf(
                    entityGids.size()))); // NON-NLS

            // Compares the returned answer by identity with the yes answer created above; any
            // other answer leaves the feature unchanged.
            if (result == yes) {
                LookUp.<ActionProcessor>getNotNull(ActionProcessor.class).process(
                    FeatureTransportEvents.removeEntitiesFromFeature(content2, entityGids));
                LookUp.<ActionProcessor>getNotNull(ActionProcessor.class).process(
                    FeatureTransportEvents.removeEntitySourcesFromFeature(Collections.singleton(content2)));
            }
        }
    }

    @Override
    public int getChildCount() {
        // Always a leaf, so the child-node logic inherited from the dataset node never applies.
        return 0;
    }

    @Override
    public String getName(final Host host) {
        final ExtendedResourceBundle resourceBundle = (ExtendedResourceBundle) host.getResourceBundle();
        // The label key depends on the source flag; both labels receive the GID count as text.
        if (isEntitySource()) {
            return resourceBundle.getString(
                "fs-resource.fs.client.gui.navigation.ppool.transport.EntitiesTreeNode.EntitySourceLabel", // NON-NLS
                String.valueOf(getEntityGids().size()));
        }

        return resourceBundle.getString(
                "fs-resource.fs.client.gui.navigation.ppool.transport.EntitiesTreeNode.SelectedEntitiesLabel", // NON-NLS
                String.valueOf(getEntityGids().size()));
    }

    @Override
    public long getId() {
        // Negates the parent id so the two nodes get different ids; for example, 42 becomes -42,
        // while 0 stays 0.
        return _parent.getId() * -1;
    }

    @Override
    Collection<UUID> getEntityGids() {
        return _parent.getEntityGids();
    }

    @Override
    boolean isEntitySource() {
        return _parent.isEntitySource();
    }

    public Icon getIcon() {
        // Chooses the icon by the parent's entity-source flag.
        return isEntitySource() ? IconLibrary.entitiesSourceNodeContentTransport : IconLibrary.entitiesNodeContentTransport;
    }

    @Override
    FeatureEntities getFeatureEntities(final FeatureCreationModel currentFeature) {
        // Shares the parent's instance, so both nodes feed the same listeners.
        return _parent.getFeatureEntities(currentFeature);
    }

    static final class RemoveAllEntitiesAction extends NodeBasedAction<ContentEntryEntityTreeNode, Content2> {

        RemoveAllEntitiesAction(final String title, final ContentEntryEntityTreeNode node) {
            super(title, node);
            setEnabled(!node.getEntityGids().isEmpty());
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // Uses the node given at construction, which the popup sets to this entities node.
            removeEntities(getNode().getTreeModel().getBroker(), getElement(), getNode());
        }
    }

}
