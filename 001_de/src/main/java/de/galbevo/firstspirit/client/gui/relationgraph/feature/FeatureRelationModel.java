/*
 * Relation model for the feature graph, rooted at one element. It keeps the latest feature
 * creation model, which is delivered through a model-change dispatcher after registering with the
 * action processor. It derives outgoing edges from the essential and optional references plus the
 * children below the root. It answers the missing-reference questions that the actions, comparator
 * and style ask. It also holds the current selection and the sync mode. Editorial changes select
 * the matching node only when the user's revision equals the revision captured at construction.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.feature;

import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.navigation.ppool.transport.FeatureTransportHandler;
import de.galbevo.firstspirit.client.gui.relationgraph.AbstractContentRelationModel;
import de.galbevo.firstspirit.client.gui.relationgraph.Relation;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationActionHandler;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationGraph;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationRenderer;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationStyle;
import de.galbevo.firstspirit.feature.FeatureCreationModel;
import de.galbevo.firstspirit.feature.FeatureModel;
import de.galbevo.firstspirit.storage.Revision;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;

public class FeatureRelationModel extends AbstractContentRelationModel<FeatureNode> implements ModelChangeListener {
  private final RelationGraph<FeatureNode> _graph;
  private final SpecialistsBroker _broker;
  private final FeatureNode _root;
  private final Revision _revision;

  private ModelChangeDispatcher _dispatcher;
  private FeatureCreationModel _referenceModel;
  private List<FeatureNode> _currentSelection;

  /**
   * The default mode makes the graph follow the editorial view without opening elements from graph
   * selections.
   */
  private SyncMode _syncMode = SyncMode.GRAPH_FOLLOWS_EDITORIAL;

  /**
   * toogleFollowMode cycles through the constants by ordinal, so their order defines the toggle
   * sequence.
   */
  static enum SyncMode {
    BOTH("fs-resource.fs.client.gui.relationgraph.feature.FeatureRelationModel.SyncMode.Both",
         IconLibrary.getIcon("feature/sync_mode_both")),
    GRAPH_FOLLOWS_EDITORIAL("fs-resource.fs.client.gui.relationgraph.feature.FeatureRelationModel.SyncMode.GraphFollowsWorkspace",
                            IconLibrary.getIcon("feature/sync_mode_right"));

    private final String _key;
    private final Icon _icon;

    SyncMode(final String key, final Icon icon) {
      _key = key;
      _icon = icon;
    }

    public String getKey() {
      return _key;
    }

    public Icon getIcon() {
      return _icon;
    }
  }

  public FeatureRelationModel(RelationGraph<FeatureNode> graph, ActionProcessor processor, SpecialistsBroker broker, IDProvider element) {
    super(processor);
    _root = new FeatureNode(element, true);
    // This revision is captured once. editorialModelChanged ignores elements from other revisions.
    _revision = element.getStore().getUserService().getRevision();
    _graph = graph;
    _broker = broker;
    processor.register(this);
  }

  @Override
  public Collection<ModelType> getModelTypes() {
    // onModelChange forwards to this dispatcher, so getModelTypes must run before any event
    // arrives there.
    _dispatcher = new ModelChangeDispatcher();
    FeatureTransportHandler.enrolForDispatch(_dispatcher, new ModelChangeReceiver<FeatureCreationModel>() {
      @Override
      public void onModelChange(ActionProcess process, FeatureCreationModel model) {
        // A null model keeps the previous one, but the graph is still refreshed or restyled.
        if (model != null) {
          _referenceModel = model;
        }

        // A Content2 root gets a full refresh that rebuilds edges. Other roots only restyle the
        // nodes they already have.
        if (_root.getElement() instanceof Content2) {
          _graph.refresh();
        } else {
          _graph.restyle();
        }
      }
    });

    return _dispatcher.getModelTypes();
  }

  @Override
  public void onModelChange(ActionProcess process, ModelChangeEvent event) {
    _dispatcher.onModelChange(process, event);
  }

  @Override
  public FeatureNode getRoot() {
    return _root;
  }

  @Override
  public Comparator<FeatureNode> getComparator() {
    return new FeatureNodeComparator(this);
  }

  @Override
  public RelationStyle<FeatureNode> getStyle() {
    return new FeatureRelationStyle(_broker, this);
  }

  @Override
  public RelationRenderer<FeatureNode> getRenderer() {
    return new FeatureRelationRenderer(_broker, this);
  }

  @Override
  public RelationActionHandler<FeatureNode> getActionHandler() {
    return new FeatureActionHandler(_graph, this, _processor);
  }

  SpecialistsBroker getBroker() {
    return _broker;
  }

  @Override
  public List<Relation<FeatureNode>> getIncoming(FeatureNode reference) {
    // The graph only expands outward from the root.
    return Collections.emptyList();
  }

  @Override
  public List<Relation<FeatureNode>> getOutgoing(FeatureNode reference) {
    final List<Relation<FeatureNode>> relations = new ArrayList<>();

    final IDProvider element = reference.getElement();
    if (element != null) {
      // Until the first creation model arrives, no node has outgoing edges.
      if (_referenceModel != null) {
        final Pair<Collection<FeatureModel.FeatureReference<?>>, Collection<FeatureModel.FeatureReference<?>>> refs;
        refs = _referenceModel.getOutgoingReferences(element, _broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage(), false, false);

        // The key holds the essential references and the value holds the optional ones, so
        // essential edges are added first.
        for (final FeatureModel.FeatureReference<?> essentialRef : refs.getKey()) {
          relations.add(new FeatureRelation(reference, new FeatureNode(essentialRef)));
        }

        for (final FeatureModel.FeatureReference<?> optionalRef : refs.getValue()) {
          relations.add(new FeatureRelation(reference, new FeatureNode(optionalRef)));
        }

        // also show children
        if (showChildren(element)) {
          final List<IDProvider> children = element.getChildren(IDProvider.class).toList();
          for (final IDProvider child : children) {
            relations.add(new FeatureRelation(reference, new FeatureNode(child)));
          }
        }
      }
    }

    return relations;
  }

  @Override
  public boolean isMissingReference(FeatureNode node) {
    if (_referenceModel == null) {
      return false;
    }

    // Only the root and reference nodes can be missing. Child nodes built from an element always
    // return false.
    if (node.isRoot() || node.getReference() != null) {
      final IDProvider element = node.getElement();
      return element != null && _referenceModel.isMissingReference(element);
    }

    return false;
  }

  public FeatureModel.FeatureReferencesType hasMissingReferences(FeatureNode node, boolean checkRecursive) {
    final IDProvider element = node.getElement();
    if (element != null && _referenceModel != null) {
      // The result is null when the node has no element or no creation model has arrived yet.
      return _referenceModel.hasMissingReferences(element, checkRecursive);
    }

    return null;
  }

  Collection<FeatureModel.FeatureReference<?>> getMissingReferences(final FeatureNode node,
                                                                    final FeatureModel.FeatureReferencesType type) {
    final IDProvider element = node.getElement();
    if (element != null && _referenceModel != null) {
      final Pair<Collection<FeatureModel.FeatureReference<?>>, Collection<FeatureModel.FeatureReference<?>>> refs;
      // This is the same query as in getOutgoing but with the last flag set to true.
      refs = _referenceModel.getOutgoingReferences(element, _broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage(), false, true);

      // ESSENTIAL returns the key collection, and any other type returns the value collection.
      if (type == FeatureModel.FeatureReferencesType.ESSENTIAL) {
        return refs.getKey();
      } else {
        return refs.getValue();
      }
    }

    return null;
  }

  private boolean showChildren(final IDProvider element) {
    // Walks up the parent chain, and the element itself counts. For example, with a root folder F,
    // a page inside F reaches F after one step and returns true.
    final IDProvider rootElement = _root.getElement();
    IDProvider elemTmp = element;
    while (elemTmp != null) {
      if (elemTmp.equals(rootElement)) {
        return true;
      }
      elemTmp = elemTmp.getParent();
    }
    return false;
  }

  public void setSelection(List<FeatureNode> currentSelection) {
    // The graph is restyled so the style can show the new selection through isSelected.
    _currentSelection = currentSelection;
    _graph.restyle();
  }

  public boolean isSelected(FeatureNode target) {
    return _currentSelection != null && _currentSelection.contains(target);
  }

  @Override
  public void editorialModelChanged(final IDProvider currentElement) {
    // Both modes react the same way to editorial changes.
    switch (_syncMode) {
      case BOTH:
      case GRAPH_FOLLOWS_EDITORIAL:
        final Store store = currentElement.getStore();
        if (Objects.equal(_revision, store.getUserService().getRevision())) {
          // A node built from the element equals a graph node holding the same element, so
          // containsNode can find it.
          final FeatureNode compareNode = new FeatureNode(currentElement);
          if (_graph.containsNode(compareNode)) {
            _graph.selectNodes(Collections.singletonList(compareNode));
          }
        }
        break;
    }
  }

  SyncMode getSyncMode() {
    return _syncMode;
  }

  SyncMode toogleFollowMode() {
    // With two modes, BOTH (0) becomes GRAPH_FOLLOWS_EDITORIAL (1). From 1, the index reaches 2,
    // which equals the number of values and wraps to 0.
    int current = _syncMode.ordinal();
    current++;
    if (current == SyncMode.values().length) {
      current = 0;
    }

    _syncMode = SyncMode.values()[current];
    return _syncMode;
  }


}
