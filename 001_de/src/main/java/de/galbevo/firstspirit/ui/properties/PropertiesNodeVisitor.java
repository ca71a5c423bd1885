package de.galbevo.firstspirit.ui.properties;

import de.galbevo.firstspirit.ui.properties.PropertiesModel.Dialog;
import de.galbevo.firstspirit.ui.properties.PropertiesModel.InfoText;
import de.galbevo.firstspirit.ui.properties.PropertiesModel.Node;
import de.galbevo.firstspirit.ui.properties.PropertiesModel.Option;
import de.galbevo.firstspirit.ui.properties.PropertiesModel.Section;
import de.galbevo.firstspirit.ui.properties.PropertiesModel.Text;
import de.galbevo.firstspirit.ui.properties.PropertiesModel.Time;
import de.galbevo.firstspirit.ui.properties.PropertiesModel.Tint;
import de.galbevo.firstspirit.ui.properties.PropertiesModel.Toggle;

/**
 * Implementation of the visitor pattern (see Gamma et al.) for properties. Each implementation should
 * switch on one or more of the concrete property nodes to implement desired properties.
 */
public interface PropertiesNodeVisitor {

  /**
   * There is no generic fallback, so adding a node type means adding a method here and in every
   * implementation.
   */
  public void visit(Section section);

  public void visit(Text text);

  public void visit(Option option);

  /**
   * Toggles may carry children, so a visitor can choose to treat them as plain nodes or as
   * sections.
   */
  public void visit(Toggle textFieldToggle);

  public void visit(Dialog tables);

  public void visit(Time timestamp);

  public void visit(Tint color);

  public void visit(InfoText textInfo);

  /**
   * Convenience implementation that dispatches every kind of node to {@link #visitNode(Node)}.
   */
  public static abstract class Reducer implements PropertiesNodeVisitor {

    /**
     * Sections are reduced as single nodes too, so their children are not visited unless a
     * subclass overrides this.
     */
    @Override
    public void visit(Section section) {
      visitNode(section);
    }

    @Override
    public void visit(Tint color) {
      visitNode(color);
    }

    @Override
    public void visit(InfoText textInfo) {
      visitNode(textInfo);
    }

    @Override
    public void visit(Time timestamp) {
      visitNode(timestamp);
    }

    @Override
    public void visit(Dialog tables) {
      visitNode(tables);
    }

    @Override
    public void visit(Toggle textFieldToggle) {
      visitNode(textFieldToggle);
    }

    @Override
    public void visit(Option option) {
      visitNode(option);
    }

    @Override
    public void visit(Text text) {
      visitNode(text);
    }

    /**
     * @param property Node visited by the reducer.
     */
    protected abstract void visitNode(Node property);
  }
}
