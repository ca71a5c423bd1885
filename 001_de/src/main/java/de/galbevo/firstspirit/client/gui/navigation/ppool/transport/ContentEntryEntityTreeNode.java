/*
 * Tree node for a content-store dataset that can carry entity GIDs in a feature transport tree.
 * The GIDs and the entity-source flag are read from a FeatureCreationModel at construction and
 * again on each update, then copied into the node. They are mirrored into a single
 * EntitiesTreeNode child that exists only while the GID list is non-empty. A lazily created
 * FeatureEntities object receives the same GIDs on every later change, so its listeners see them
 * too. Popup actions do not change the node directly; they post feature transport events to the
 * ActionProcessor looked up at click time.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.transport;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.navigation.ppool.ContentEntryTreeModel;
import de.galbevo.firstspirit.feature.FeatureCreationModel;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

/**
 * This node can hold entities.
 */
public class ContentEntryEntityTreeNode extends FeatureEntryTreeNode {

    /**
     * Copy of the entity GIDs for this dataset, never null: an empty set when the model has none.
     * Whether it is empty decides if the entities child exists.
     */
    private Collection<UUID> _entityGids;
    /**
     * True when the model lists this dataset's id among its entity sources.
     */
    private boolean _entitySource;
    /**
     * The only child node, kept non-null by updateEntitiesTreeNode while _entityGids is non-empty.
     */
    private EntitiesTreeNode _entitiesTreeNode;
    /**
     * Created on the first getFeatureEntities call, then kept in step with the GIDs by
     * setEntities.
     */
    private FeatureEntities _featureEntities;

    /**
     * Starts with no entities and not as an entity source, so no child node is created.
     */
    public ContentEntryEntityTreeNode(final IDProvider element, final State state, final ContentEntryTreeModel treeModel) {
        super(element, state, treeModel);
        setEntities(false, Collections.emptySet());
    }

    /**
     * Reads the source flag by getElementId and the GIDs by element.getId(). A dataset that is
     * absent from the GID map yields null, which setEntities turns into an empty set.
     */
    public ContentEntryEntityTreeNode(final IDProvider element, final State state, final ContentEntryTreeModel treeModel, final FeatureCreationModel featureCreationModel) {
        super(element, state, treeModel);
        setEntities(featureCreationModel.getEntitySourceGids().containsKey(getElementId()), featureCreationModel.getContent2EntityGids().get(element.getId()));
    }

    @Override
    public Content2 getElement() {
        return (Content2) super.getElement();
    }

    /**
     * Returns -1 when there is no element, so the entity-source lookup runs with -1 instead of
     * failing.
     */
    public long getElementId() {
        final Content2 element = getElement();
        if (element != null) {
            return element.getId();
        }
        return -1;
    }

    Collection<UUID> getEntityGids() {
        return _entityGids;
    }

    boolean isEntitySource() {
        return _entitySource;
    }

    /**
     * Any index yields the entities node while GIDs exist, since it is the only child; otherwise
     * the superclass decides.
     */
    @Override
    public TreeNode getChildAt(final int index) {
        if (!_entityGids.isEmpty()) {
            return _entitiesTreeNode;
        }

        return super.getChildAt(index);
    }

    @Override
    public int getChildCount() {
        return !_entityGids.isEmpty() ? 1 : 0;
    }

    @Override
    public void update(final Map<Long, Boolean> node2ExplicitState, final List<List<Long>> rootToEntryPathes, final FeatureCreationModel featureCreationModel) {
        // Refreshes the entity data from the new model first, looking the GIDs up by getId, and
        // then lets the superclass apply the explicit states and paths.
        setEntities(featureCreationModel.getEntitySourceGids().containsKey(getElementId()), featureCreationModel.getContent2EntityGids().get(getId()));
        super.update(node2ExplicitState, rootToEntryPathes, featureCreationModel);
    }

    private void setEntities(final boolean entitySource, final Collection<UUID> entityGids) {
        _entitySource = entitySource;
        // Takes a defensive copy; the FeatureEntities object below gets the caller's collection
        // and makes its own copy.
        _entityGids = entityGids != null ? new ArrayList<UUID>(entityGids) : Collections.<UUID>emptySet();
        updateEntitiesTreeNode();
        if (_featureEntities != null) {
            _featureEntities.setEntityGids(entityGids);
        }
        // Fires a node change even when nothing differs, so the label with the GID count is
        // redrawn.
        getTreeModel().nodeChanged(ContentEntryEntityTreeNode.this);
    }

    /**
     * Brings the child node in line with _entityGids. It removes the child when the list is empty,
     * creates it and inserts it at index 0 when GIDs first appear, and otherwise only reports a
     * change so the child's count refreshes. Structure-change events fire only when the child is
     * added or removed.
     */
    private void updateEntitiesTreeNode() {
        final ContentEntryTreeModel treeModel = getTreeModel();
        if (_entityGids.isEmpty()) {
            if (_entitiesTreeNode != null) {
                treeModel.remove(_entitiesTreeNode);
                _entitiesTreeNode = null;
                treeModel.nodeStructureChanged(this);
            }
        } else {
            if (_entitiesTreeNode == null) {
                final Content2 element = getElement();
                if (element == null) {
                    // An entities node cannot be built without the dataset it belongs to.
                    throw new IllegalStateException("No element");
                }
                _entitiesTreeNode = new EntitiesTreeNode(ContentEntryEntityTreeNode.this, element);
                getTreeModel().insert(_entitiesTreeNode, this, 0);
                treeModel.nodeStructureChanged(this);
            } else {
                treeModel.nodeChanged(_entitiesTreeNode);
            }
        }
    }

    @Override
    public String getName(final Host host) {
        // Appends the GID count; for example, a dataset named Products with three GIDs shows as
        // "Products (3)".
        return super.getName(host) + " (" + _entityGids.size() + ')';
    }

    @Override
    public JPopupMenu getPopup() {
        final JPopupMenu popupMenu = new JPopupMenu();

        final SpecialistsBroker broker = getTreeModel().getBroker();
        final LocalizationAgent locAgent =
            broker.requireSpecialist(LocalizationAgent.TYPE);

        final JCheckBoxMenuItem toggleContent2 = new JCheckBoxMenuItem(new ToggleElementInFeatureAction(locAgent.getMessage(
            "fs-resource.fs.client.gui.navigation.ppool.transport.ContentEntryEntityTreeNode.ToggleContentDataSource"),// NON-NLS
            this));
        // Checked when the node is in FEATURE_ENTRY state.
        toggleContent2.setSelected(getState() == State.FEATURE_ENTRY);
        popupMenu.add(toggleContent2);

        // if there is no content/entity source yet -> offer entity source toggle
        if (!isEntitySource() && _entityGids.isEmpty()) {
            // Inside this branch isEntitySource is false, so the item always starts unchecked, and
            // selecting it adds the dataset as an entity source.
            final JCheckBoxMenuItem toggleEntitySource = new JCheckBoxMenuItem(new ToggleEntitySourceAction(locAgent.getMessage(
                "fs-resource.fs.client.gui.navigation.ppool.transport.ContentEntryEntityTreeNode.ToggleEntitySource"),// NON-NLS
                this));
            toggleEntitySource.setSelected(isEntitySource());
            popupMenu.add(toggleEntitySource);
        }

        return popupMenu;
    }

    /**
     * The first caller's model and its release flag are fixed into the object; later calls return
     * the same instance whatever model they pass.
     */
    FeatureEntities getFeatureEntities(final FeatureCreationModel currentFeature) {
        if (_featureEntities == null) {
            _featureEntities = new FeatureEntities(_entityGids, getElement(), currentFeature, currentFeature.getRelease());
        }

        return _featureEntities;
    }

    private static final class RemoveContent2Action extends NodeBasedAction<ContentEntryEntityTreeNode, Content2> {

        private RemoveContent2Action(final String title, final ContentEntryEntityTreeNode node) {
            super(title, node);
            // Enabled only for datasets that are feature entries.
            setEnabled(node.getState() == State.FEATURE_ENTRY);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            final Content2 content2 = super.getElement();
            if (content2 != null) {
                // Posts a remove event for the dataset through the ActionProcessor; nothing
                // happens if the node has no element.
                LookUp.<ActionProcessor>getNotNull(ActionProcessor.class).process(FeatureTransportEvents.removeFromFeature(content2));
            }
        }

    }

    private static final class RemoveContent2AndEntitiesAction extends NodeBasedAction<ContentEntryEntityTreeNode, Content2> {

        private RemoveContent2AndEntitiesAction(final String title, final ContentEntryEntityTreeNode node) {
            super(title, node);
            // Requires both a feature entry and at least one entity GID.
            setEnabled(node.getState() == State.FEATURE_ENTRY && !node.getEntityGids().isEmpty());
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            final Content2 content2 = super.getElement();
            if (content2 != null) {
                // Entity removal is posted before the dataset removal, using the GIDs the node
                // holds at click time.
                LookUp.<ActionProcessor>getNotNull(ActionProcessor.class).process(
                    FeatureTransportEvents.removeEntitiesFromFeature(content2, getNode().getEntityGids()));
                LookUp.<ActionProcessor>getNotNull(ActionProcessor.class).process(
                    FeatureTransportEvents.removeFromFeature(content2));
            }
        }

    }

    static final class ToggleEntitySourceAction extends NodeBasedAction<ContentEntryEntityTreeNode, Content2> {

        ToggleEntitySourceAction(final String title, final ContentEntryEntityTreeNode node) {
            super(title, node);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            final Content2 content2 = super.getElement();
            if (content2 != null) {
                // The event chosen depends on the current flag; for an EntitiesTreeNode the flag
                // comes from its parent dataset node.
                if (getNode().isEntitySource()) {
                    LookUp.<ActionProcessor>getNotNull(ActionProcessor.class).process(
                        FeatureTransportEvents.removeEntitySourcesFromFeature(Collections.singleton(content2)));
                } else {
                    LookUp.<ActionProcessor>getNotNull(ActionProcessor.class).process(
                        FeatureTransportEvents.addEntitySourcesToFeature(Collections.singleton(content2)));
                }
            }
        }

    }

}
