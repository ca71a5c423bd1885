package de.galbevo.firstspirit.client.access.editor.swing;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.editorcomponent.InvalidInputException;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * This interface provides different layers of how a GuiEditor shows the data of its field:
 * 1. Manage the GuiEditor: init | setLock | hasChanged | addChangeLister | removeChangeLister | resetChanged | validate | load | save | undo | copy
 * 2. Providing layout data for the GuiModuleDialog: breaks | fillsHorizontally | label | name | tooltip
 * 3. Providing the Graphical Components: getLabelComponent | getEditorComponents
 * 4. Interacting between different GuiEditors: addSibling | removeSibling | synchronizeSiblings
 *
 */
public interface GuiEditor extends PropertyChangeListener {

  /** Initializes and configures this {@code GuiEditor}.
   *
   * <p>Provides the {@code GuiEditor} with information about the context it will appear in.</p>
   *
   * @param context the context the {@code GuiEditor} is about to run in.
   * @see EditorContext for more detailed information what can be provided in an {@code EditorContext}
   * @throws IllegalStateException if this {@code GuiEditor} cannot be initialized
   */
  void init(final EditorContext context) throws IllegalStateException;

  /**
   * Returns the store type of the underlying data.
   * In some cases, this method might simply return {@link Store.Type#GLOBALSTORE}.
   *
   * @return the store type this editor was initialized with.
   */
  Store.Type getStoreType();

  /**
   * Allows to set the used StoreType of this GuiEditor. 
   * @param storeType the store type to set
   */
  void setStoreType(Store.Type storeType);

  /** Returns the editor component.
   *
   * @return component in which this editor is to be shown
   */
  JComponent getEditorComponent();

  /** Returns the label component.
   *
   * @return label component of this editor
   */
  JComponent getLabelComponent();

  /** Tests if this {@code GuiEditor} can be edited.
   *
   * @return {@code true}     if the editor can be edited,
   *         {@code false}    otherwise
   */
  boolean isLocked();

  /** Allows/forbids editing of this {@code GuiEditor}.
   *
   * @param lock control variable for editability of this {@code GuiEditor}
   */
  void setLock(final boolean lock);

  /** Checks, if this {@code GuiEditor} has changed data.
   *
   * @return {@code true} if data value has changed,
   *         {@code false} otherwise
   */
  boolean hasChanged();

  /** Resets the changes to this {@code GuiEditor}.
   */
  void resetChanged();

  /** Checks the validity of the data value of this {@code GuiEditor}.
   *
   * @throws InvalidValueException Thrown if data value is invalid.
   */
  void validate() throws InvalidValueException;

  /**
   * Called if the editor is to be reloaded with data belonging to the selected language.
   *
   * @param language language which controls the loading of the data value for this editor
   */
  void load(final Language language);

  /**
   * Stores the value of this {@code GuiEditor} into its {@code EditorValue} data provider.
   */
  void save();

  /**
   * Displays the data value the data provider originally contained.
   */
  void undo();

  /**
   * Copies a data value from another {@code GuiEditor} into this one.
   *
   * @param language language which controls the copy of the data value into this editor
   */
  void copy(final Language language);

  /**
   * @param other data value of the "other" GuiEditor
   */
  void visualizeDifference(Object other);

  /**
   * Checks whether the input data are transferable.
   * @throws InvalidInputException thrown when the input format doesn't match the required format.
   */
  @Deprecated
  void checkInput() throws InvalidInputException;

  /**
   * Listeners receive the editor's property changes; implementations may ignore them, as
   * AbstractGuiEditor does.
   */
  void addChangeListener(final PropertyChangeListener propertyChangeListener);

  void removeChangeListener(final PropertyChangeListener propertyChangeListener);

  /**
   * Layout hint: the editor takes the full available width when true.
   */
  boolean fillsHorizontally();

  /**
   * Layout hint: a line break follows the editor when true.
   */
  boolean breaks();

  /**
   * Identifier of the form field; AbstractGuiEditor falls back to the label when no name is set.
   */
  String getName();

  /**
   * Label in the current GUI language; may be null when neither language info nor a form name is
   * present.
   */
  String getLabel();

  /**
   * Tooltip text taken from the language info description; may be null.
   */
  String getTooltip();

  /**
   * Adds a sibling to this editor. Siblings can notify changes to each other.
   *
   * @param sibling the sibling instance to add.
   */
  void addSibling(final GuiEditor sibling);

  /**
   * Removes a sibling if not already removed.
   *
   * @param sibling the sibling instance to remove.
   */
  void removeSibling(final GuiEditor sibling);

  /**
   * Synchronizes this editor with its siblings.
   */
  void synchronizeSiblings();

  /**
   * Notifies this {@code GuiEditor} of a {@code SiblingChangedEvent} from a sibling.
   *
   * @param event the event that has to be propagated.
   */
  void siblingChange(final SiblingChangedEvent event);
}
