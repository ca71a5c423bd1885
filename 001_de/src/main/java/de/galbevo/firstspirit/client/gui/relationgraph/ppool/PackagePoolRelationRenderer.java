/*
 * Draws package pool nodes with a fixed overlay icon and an outgoing marker whose icon and
 * background show which kind of missing reference the node has. The model and the style's colour
 * constants are used for this.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.ppool;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.navigation.ppool.packages.PackagePoolReferencesModel;
import de.galbevo.firstspirit.client.gui.relationgraph.content.AbstractContentRelationRenderer;

public class PackagePoolRelationRenderer extends AbstractContentRelationRenderer<PackagePoolNode>
{

  private final PackagePoolRelationModel _model;

  public PackagePoolRelationRenderer(SpecialistsBroker broker, PackagePoolRelationModel model)
  {
    super(broker, model);
    _model = model;
  }

  @Override
  protected final void updateIcon(PackagePoolNode object)
  {
    super.updateIcon(object, IconLibrary.getIcon("ppool/overlay_in_package_new"));
  }

  @Override
  protected void updateOutgoing(PackagePoolNode node)
  {
    // A node without a reference is checked recursively, so missing references anywhere below it
    // show up on this node.
    boolean hierarchical = node.getReference() == null;
    PackagePoolReferencesModel.PackagePoolReferencesType missingType = _model.hasMissingReferences(node, hierarchical);
    // Null means nothing is missing, so the marker is hidden.
    if(missingType == null)
      _outgoing.setVisible(false);
    else
    {
      _outgoing.setVisible(true);
      switch(missingType)
      {
        case OWN_PACKAGE:
          _outgoing.setIcon(IconLibrary.getIcon("feature/missing_essential"));
          _outgoing.setBackground(PackagePoolRelationStyle.COLOR_OWN_PACKAGE);
          break;
        case DEPENDENT_PACKAGE:
          _outgoing.setIcon(IconLibrary.getIcon("feature/missing_essential"));
          _outgoing.setBackground(PackagePoolRelationStyle.COLOR_DEPENDANT_PCK);
          break;
        // Any other type leaves the marker visible with whatever icon and background it last had.
        default:
          break;
      }
    }
  }
}
