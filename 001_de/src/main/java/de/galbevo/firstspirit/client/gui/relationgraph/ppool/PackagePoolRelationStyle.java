/*
 * Styles the edges of the package pool graph: a colour from the target's reference state, a
 * thicker line for missing targets next to the selection, and a dashed line for targets that have
 * no reference.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.ppool;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.navigation.ppool.packages.PackagePoolReferencesModel;
import de.galbevo.firstspirit.client.gui.relationgraph.Relation;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationStyle;

import java.awt.Color;

public class PackagePoolRelationStyle implements RelationStyle<PackagePoolNode>
{
  private final SpecialistsBroker _broker;

  private final PackagePoolRelationModel _model;
  public static final Color COLOR_OWN_PACKAGE = new Color(0xB51212);
  public static final Color COLOR_DEPENDANT_PCK = new Color(0xE6B931);

  public PackagePoolRelationStyle(SpecialistsBroker broker, PackagePoolRelationModel model)
  {
    _broker = broker;
    _model = model;
  }

  @Override
  public String getToolTipText(PackagePoolNode object)
  {
    return null;
  }

  @Override
  public Float getLineWidth(Relation<PackagePoolNode> relation)
  {
    PackagePoolNode target = relation.getTarget();
    PackagePoolNode source = relation.getSource();
    // Both branches test the target for MISSING. The width is therefore 2 only for an edge into a
    // missing target when the target or the source is selected; every other edge gets null.
    if((_model.isSelected(target) && _model.isMissingReference(target)) || (_model.isSelected(source) && _model.isMissingReference(target)))
      return 2f;
    return null;
  }

  @Override
  public Color getLineColor(Relation<PackagePoolNode> relation)
  {
    PackagePoolNode target = relation.getTarget();

    PackagePoolReferencesModel.PackagePoolReference.PackagePoolReferenceState state = _model.getState(target);
    if(state!=null)
    {
      switch(state)
      {
        case MISSING:
          // Only MISSING gets a highlight colour, chosen by the target's reference type. Every
          // other state, and a null state, falls through to light gray.
          return target.getRefType() == PackagePoolReferencesModel.PackagePoolReferencesType.OWN_PACKAGE? COLOR_OWN_PACKAGE: COLOR_DEPENDANT_PCK;
        case IN_OWN_PACKAGE:
          return Color.LIGHT_GRAY;
        case IN_DEPENDANT_PACKAGE:
          return Color.LIGHT_GRAY;
      }
    }

    return Color.LIGHT_GRAY; //DEFAULT_COLOR
  }

  @Override
  public float[] getLineDashPattern(Relation<PackagePoolNode> relation)
  {
    PackagePoolReferencesModel.PackagePoolReference reference = relation.getTarget().getReference();
    // A target without a reference is drawn with a {2, 2} dash; reference edges return null.
    if(reference==null)
      return new float[]{2, 2};
    return null;
  }
}
