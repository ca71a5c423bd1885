/*
 * Supplies the package pool relation graph: starting from a root element, it builds edges to the
 * package pool references reported by a PackagePoolCreationModel and to the element's children.
 * The style, renderer, comparator and action handler it hands out all keep a pointer back to this
 * model, which answers their state, missing-reference and selection queries. Reference-model
 * updates arrive through a dispatcher set up in getModelTypes; each update swaps in the new model
 * and restyles the graph. setSelection and editorialModelChanged connect the graph selection with
 * the surrounding UI.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.ppool;

import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.packagepool.ContentPackage;
import de.galbevo.firstspirit.access.packagepool.TemplatePackage;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.navigation.ppool.packages.PackagePoolCreationModel;
import de.galbevo.firstspirit.client.gui.navigation.ppool.packages.PackagePoolHandler;
import de.galbevo.firstspirit.client.gui.navigation.ppool.packages.PackagePoolReferencesModel;
import de.galbevo.firstspirit.client.gui.relationgraph.AbstractContentRelationModel;
import de.galbevo.firstspirit.client.gui.relationgraph.Relation;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationActionHandler;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationGraph;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationRenderer;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationStyle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PackagePoolRelationModel extends AbstractContentRelationModel<PackagePoolNode> implements ModelChangeListener
{
  /**
   * Built once in the constructor from the root element and its state and type; later model
   * changes never rebuild it.
   */
  private PackagePoolNode _root;
  private final RelationGraph<PackagePoolNode> _graph;
  private final SpecialistsBroker _broker;
  private ModelChangeDispatcher _dispatcher;

  /**
   * Every state query in this class reads this field. It is replaced whenever a dispatched change
   * delivers a non-null model, so queries made after a restyle see the latest references.
   */
  private PackagePoolCreationModel _referenceModel;

  /**
   * Null until setSelection is first called, and isSelected returns false while it is null.
   */
  private List<PackagePoolNode> _currentSelection;


  public PackagePoolRelationModel(RelationGraph<PackagePoolNode> graph, ActionProcessor processor, SpecialistsBroker broker, IDProvider root, PackagePoolCreationModel model)
  {
    super(processor);
    _graph = graph;
    _broker = broker;
    // Uses the constructor parameter because _referenceModel is only assigned on the next line.
    _root = new PackagePoolNode(root, model.getStateAndType(root));
    _referenceModel = model;
    processor.register(this);
  }

  @Override
  public Collection<ModelType> getModelTypes()
  {
    // Each call creates a new dispatcher, and onModelChange forwards to the one created last. If
    // onModelChange runs before any call here, _dispatcher is still null.
    _dispatcher = new ModelChangeDispatcher();

    PackagePoolHandler.enrolForDispatch(_dispatcher, new ModelChangeReceiver<PackagePoolCreationModel>()
    {
      @Override
      public void onModelChange(ActionProcess process, PackagePoolCreationModel model)
      {
        // A null model keeps the previous reference model, but the graph is restyled either way.
        if(null != model)
          _referenceModel = model;
        _graph.restyle();
      }
    });

    return _dispatcher.getModelTypes();
  }

  @Override
  public void onModelChange(ActionProcess process, ModelChangeEvent event)
  {
    _dispatcher.onModelChange(process, event);
  }


  @Override
  public PackagePoolNode getRoot()
  {
    return _root;
  }

  @Override
  public Comparator<PackagePoolNode> getComparator()
  {
    return new PackagePoolNodeComparator(this);
  }

  @Override
  public RelationStyle<PackagePoolNode> getStyle()
  {
    return new PackagePoolRelationStyle(_broker, this);
  }

  @Override
  public RelationRenderer<PackagePoolNode> getRenderer()
  {
    return new PackagePoolRelationRenderer(_broker, this);
  }

  @Override
  public RelationActionHandler<PackagePoolNode> getActionHandler()
  {
    return new PackagePoolActionHandler(_graph, this, _processor);
  }

  @Override
  public List<Relation<PackagePoolNode>> getIncoming(PackagePoolNode element)
  {
    // Always empty, so the graph grows only through getOutgoing from the root.
    return Collections.emptyList();
  }

  @Override
  public List<Relation<PackagePoolNode>> getOutgoing(PackagePoolNode sourceNode)
  {
    List<Relation<PackagePoolNode>> relations = new ArrayList<>();
    IDProvider sourceElement = sourceNode.getElement();

    // The key and the value of the pair each hold a collection of references. Both become edges in
    // the same way, with the key's references added first.
    Pair<Collection<PackagePoolReferencesModel.PackagePoolReference>, Collection<PackagePoolReferencesModel.PackagePoolReference>> outgoingReferences =      _referenceModel.getOutgoingReferences(sourceElement, false, false);

    for(PackagePoolReferencesModel.PackagePoolReference poolReference : outgoingReferences.getKey())
    {
      // Target nodes are created fresh on every call, so code that looks them up in the graph
      // depends on node equality, not identity.
      relations.add(new PackagePoolRelation(sourceNode,  new PackagePoolNode(poolReference)));
    }
    for(PackagePoolReferencesModel.PackagePoolReference poolReference : outgoingReferences.getValue())
    {
      relations.add(new PackagePoolRelation(sourceNode,  new PackagePoolNode(poolReference)));
    }

    // showChildren returns true, so children are added whenever the node has an element. A node
    // without an element gets only its reference edges.
    if(showChildren(sourceNode) && sourceElement!=null)

    {
      for(IDProvider child: sourceElement.getChildren(IDProvider.class, false))
      {
        relations.add(new PackagePoolRelation(sourceNode, new PackagePoolNode(child, _referenceModel.getStateAndType(child))));
      }

    }
    return relations;
  }

  private boolean showChildren(PackagePoolNode parent)
  {
      return true;


  }

  @Override
  public void editorialModelChanged(IDProvider currentElement)
  {
    // Builds an equal node to probe the graph. If no node in the graph matches, the selection is
    // left unchanged.
    PackagePoolNode compareNode = new PackagePoolNode(currentElement, _referenceModel.getStateAndType(currentElement));
    if(_graph.containsNode(compareNode))
      _graph.selectNodes(Collections.singletonList(compareNode));


  }

  public boolean isSelected(PackagePoolNode packagePoolNode)
  {
    return _currentSelection!=null && _currentSelection.contains(packagePoolNode);
  }

  /**
   * Returns null for a node without an element, and the style then falls back to its default
   * colour.
   */
  public PackagePoolReferencesModel.PackagePoolReference.PackagePoolReferenceState getState(PackagePoolNode node)
  {
    IDProvider element = node.getElement();
    if(element==null)
      return null;

    return _referenceModel.getStateAndType(element).getValue();
  }

  @Override
  public boolean isMissingReference(PackagePoolNode node)
  {
    IDProvider element = node.getElement();
    return element!=null && _referenceModel.getState(element) == PackagePoolReferencesModel.PackagePoolReference.PackagePoolReferenceState.MISSING;
  }

  /**
   * Returns null when the node has no element. The renderer treats null as "no missing marker".
   */
  public PackagePoolReferencesModel.PackagePoolReferencesType hasMissingReferences(PackagePoolNode node, boolean checkRecursive)
  {
    IDProvider element = node.getElement();
    if(element!=null)
    {
      return _referenceModel.hasMissingReferences(element, checkRecursive);
    }
    return null;
  }

  public void setSelection(List<PackagePoolNode> currentSelection)
  {
      _currentSelection = currentSelection;
    // Restyle so that line widths, which depend on isSelected, follow the new selection.
    _graph.restyle();
  }

  public SpecialistsBroker getBroker()
  {
    return _broker;
  }

  public de.galbevo.firstspirit.access.packagepool.Package getPackage()
  {
    return _referenceModel.getPackage();
  }

  public TemplatePackage getTemplatePackage()
  {
    // Only content packages have a template package; every other package type yields null.
    de.galbevo.firstspirit.access.packagepool.Package pck = getPackage();
    if(pck.getPackageType() == de.galbevo.firstspirit.access.packagepool.Package.Type.CONTENT)
    {
      ContentPackage contentPck = (ContentPackage)pck;
      return contentPck.getTemplatePackage();

    }
    return null;
  }


}
