package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard;

import de.galbevo.or.query.Select;
import de.galbevo.or.schema.EntityType;

import java.awt.Component;

/**
 * An interface providing some prescribed methods which must be implemented by
 * a query-view. Via these methods a controller can control its registered
 * QueryView.
 */
public interface QueryView {

  /**
   * Sets a new select object to be represented by the view.
   * @param select the new select object
   */
  void setSelect(Select select);

  /**
   * Sets a new query
   * @param query the query as string
   */
  void setSelect(String query);

  /**
   * This method returns the current select object.
   * @return the current Select object represented by the view
   */
  Select getSelect();

  /**
   * Return the select as string (XML) to store the content of a select.
   */
  String getSelectAsString();

  /**
   * The Swing/AWT component that displays this view.
   */
  Component getComponent();

  void setEnabled(boolean enabled);

  /**
   * This method informs the view to change its value of a parameter. The
   * value of a parameter represents a part of a query and is therefore a part
   * of a select too.
   * @param id ID of the Parameter to update
   * @param value new value of the Parameter
   */
  void updateParameter(String id, Object value);

  /**
   * @return the result table of a view
   */
  EntityType getResultTable();

  /**
   * Throws if the current select is not valid.
   */
  void checkSelect() throws Exception;

  /**
   * Paired with resetChangeFlag to track edits since the last reset.
   */
  boolean hasChanged();
  void resetChangeFlag();

} // interface QueryView
