package de.galbevo.firstspirit.ui.properties;

import java.awt.Color;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

/**
 * Tree of property nodes shown by a properties editor. Leaves are handled through
 * PropertiesNodeVisitor.
 */
public interface PropertiesModel {

  /**
   * Returns the root nodes of the properties model.
   */
  public List<? extends Node> getRoots();

  /**
   * @return the title of the properties.
   */
  public String getTitle();

  /**
   * Whether the model as a whole accepts changes.
   */
  public boolean isModifiable();

  /**
   * A property node in a properties model, consisting of a label and a way to visit
   * concrete models with a {@link PropertiesNodeVisitor}.
   */
  public interface Node {

    /**
     * Dispatches the given visitor to visit this node.
     */
    public void visit(PropertiesNodeVisitor visitor);

    /**
     * The label must be localized already.
     *
     * @return label of this property table node.
     */
    public String getLabel();

    /**
     * @return boolean True if this node should be editable, false otherwise.
     */
    public boolean isEditable();

    /**
     * Sets the editability of the node.
     * @param editable The new editability state.
     */
    public void setEditable(boolean editable);
  }

  /**
   * A property node consisting of an editable text value.
   */
  public interface Text extends Node {

    /**
     * @return Specific preferred height of the text field.
     */
    public int getPreferredHeight();

    /**
     * Returns the text value of the node.
     */
    public String getText();

    /**
     * Sets the text value of the node.
     */
    public void setText(String text);
  }

  /**
   * A property node providing a choice (e.g. enumeration, boolean, text).
   * Each choice must have a unique id and a localized label with which it is displayed in the user interface, e.g.
   * a radio button group or a combo box. The implementation must make sure that all ids are unique. If
   * {@link #getSelected()} returns a Choice, the implementation must guarantee that the returned object
   * is also found in {@link #getChoices()}.
   */
  public interface Option extends Node {

    /**
     * Returns the available choices.
     */
    public Collection<? extends Choice> getChoices();

    /**
     * Preferred {@link Style style} of displaying or editing the available choices.
     */
    public enum Style {

      /**
       * Only a hint; a renderer may pick a different style.
       */
      RADIO, COMBO
    }

    /**
     * Provides a hint to the visualization component to prefer a specific style.
     */
    public Style getPreferredStyle();

    /**
     * @return True if the option should not accept values that aren't covered by the {@link #getChoices() choices}, false otherwise.
     */
    public boolean isStrict();

    /**
     * Returns the currently selected choice.
     *
     * @return The currently selected choice (must be part of the values returned by {@link #getChoices()}).
     */
    public Choice getSelected();

    /**
     * Sets the choice to be selected.
     *
     * @param selected Choice to be selected.
     */
    public void setSelected(Choice selected);
  }

  /**
   * A property node which opens a Dialog on some interaction.
   */
  public interface Dialog extends Node {

    /**
     * @return A view object on this property
     */
    public <D extends DialogView<?, ?>> D getView(Class<D> viewClass);

    /**
     * @return The value of this property
     */
    public Object getValue();

    /**
     * Sets the new value of this property. This might update other properties.
     */
    public void setValue(Object point);

    /**
     * @return A human readable string for the current value
     */
    public String getDisplayText(Object value);
  }

  /**
   * An interface for a specialized {@link Dialog} dialog content which abstracts the type of the view
   * widget.
   * @param <W> class of the view widget
   * @param <I> class of the icon. Can be the same as the widget (e.g. JComponent for Swing).
   */
  public interface DialogView<W, I> {

    /**
     * @return A gui widget containing the editor
     */
    public W getWidget();

    /**
     * @return The icon to display in the dialog title bar and the property list
     */
    public I getIcon();

    /**
     * @return The icon to display in the context menu
     */
    public I getSmallIcon();

    /**
     * Called to set the value on the view
     */
    public void setValue(Object value);

    /**
     * Fetches a value from the view
     */
    public Object getValue();
  }

  /**
   * A property node which provides a color and awaits a click on a color swatch.
   */
  public interface Tint extends Node {
    /**
     * @return The current color.
     */
    public Color getColor();

    /**
     * Sets the current color.
     */
    public void setColor(Color color);
  }

  /**
   * A property node which provides a timestamp in milliseconds.
   */
  public interface Time extends Node {
    /**
     * @return The current timestamp in milliseconds.
     */
    public long getTime();

    /**
     * Sets the current time.
     */
    public void setTime(long millis);
  }

  /**
   * A possible choice for use in an {@link Option}. Must implement
   * {@link #equals(Object)} as well as {@link #hashCode()}.
   */
  public interface Choice {

    /**
     * @return ID of the choice.
     */
    public Object getId();

    /**
     * Returns the (localized) label of the choice.
     */
    public String getLabel();
  }

  /**
   * A property node of some kind with an additional toggle that can be used to
   * in/activate the whole subnode.
   */
  public interface Toggle extends Node {

    /**
     * @return true, if the toggle is in/active.
     */
    public boolean isSelected();

    /**
     * Sets the activation of the toggle.
     */
    public void setSelected(boolean selected);

    /**
     * @return Optional list of child nodes.
     */
    public List<? extends Node> getChildren();
  }

  /**
   * A special kind of (read-only) properties. This interface should only be used for
   * additional text without an real property value. It can be used to display additional
   * information to help the user for example with complex multi-value properties.
   */
  public interface InfoText extends Node {

    /**
     * The text can be localized already.
     *
     * @return The text to be displayed by the InfoText property.
     */
    public String getText();

    /**
     * Optional icon displayed left of the text.
     */
    public Icon getIcon();
  }

  /**
   * A property section or, more visually, a panel/page containing other property nodes.
   */
  public interface Section extends Node {

    /**
     * Preferred appearance of this section in a user interface.
     */
    public enum Style {

      /**
       * Only a hint. SHEET is what the flattener uses for the sections it builds.
       */
      CARD, SHEET
    }

    /**
     * Provides a hint to the visualization component to prefer a specific style.
     */
    public Style getPreferredStyle();

    /**
     * @return The children of this group. Never null.
     */
    public List<? extends Node> getChildren();
  }
}
