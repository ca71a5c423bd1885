package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard;

import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.or.schema.Attribute;

import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * A <i>FilterTableModel</i> displays attributes and associated attribute values of a <i>QueryBuilder2</i> in a <i>TableModel</i> representation. Each attribute
 * is modeled as a <i>column</i> and each of the associated values is a <i>row</i>
 * 
 * @see QueryBuilder2
 * @see FilterTable
 */
public class FilterTableModel extends DefaultTableModel implements Observer
{
  //-----------------------------------------------------------------------------------
  //	Member Variables
  //-----------------------------------------------------------------------------------

  /** Indicates, that property set during 'setValueAt' operation. */
  private boolean     inSetValue = false;

  /** Holds the facade in order to get notified for its changes. */
  private QueryBuilder2 facade;

  /** Contains the attribute keys for this model. */
  private Vector      attrcolkeys;

  //-----------------------------------------------------------------------------------
  //	Constructors
  //-----------------------------------------------------------------------------------

  /**
   * Creates a <i>FilterTableModel</i>
   * 
   * @param queryBuilder
   *          the <i>QueryBuilder2</i> to be used as model for this table model.
   */
  public FilterTableModel(final QueryBuilder2 queryBuilder)
  {
    this.facade = queryBuilder;
    this.init();
    this.facade.addObserver(this);
  }

  //-----------------------------------------------------------------------------------
  //	Methods
  //-----------------------------------------------------------------------------------

  /**
   * Simply initialize the table with values of the facade.
   */
  protected void init()
  {
    // The model is rebuilt from the facade: six empty rows first, then one column per attribute
    // key in order.
    this.attrcolkeys = new Vector();
    this.setDataVector(new Vector(), new Vector());
    for (int i = 0; i < 6; i++)
    {
      this.addRow(new Vector());
    }
    Iterator keys = this.facade.attributeKeys().iterator();
    while (keys.hasNext()) this.addAttributeColumn(keys.next());
  }

  /**
   * <br>
   * 
   * @return the <i>QueryBuilder2</i> used by this table model.
   */
  public QueryBuilder2 getFacade()
  {
    return facade;
  }

  //-----------------------------------------------------------------------------------
  //	Couplers
  //-----------------------------------------------------------------------------------

  /**
   * <br>
   * 
   * @return the value at <i>row</i>, <i>col</i>
   */
  public Object getValueAt(int row, int col)
  {
    // Rows past the end read as empty; this lets update() probe for the first free row without an
    // index error.
    if (row >= this.getRowCount()) return null;
    return super.getValueAt(row, col);
  }

  /**
   * Sets the value of the cell at <i>row</i>,<i>col</i> to <i>val</i>
   */
  public void setValueAt(Object val, int row, int col)
  {
    // This flag stops update() from adding the value again when the facade reports the addValue
    // below.
    this.inSetValue = true;
    Object key = this.attrcolkeys.get(col);
    Object oldval = this.getValueAt(row, col);
    // The comparison is by identity; setting the same wrapper again does not touch the facade.
    if (val != oldval)
    {
      if (oldval != null) this.facade.removeValue(key, (OperatorValueWrapper) oldval);
      if (val != null)
      {
        OperatorValueWrapper newOpVal = ((OperatorValueWrapper) val);
        // A value with no operator is stored as EQUALS; the wrapper itself is changed.
        if (newOpVal.getOperator() == Operator.NO_OPERATOR)
        {
          newOpVal.setOperator(Operator.EQUALS);
        }
        this.facade.addValue(key, newOpVal);
      }
    }
    this._setValueAt(val, row, col);
    this.inSetValue = false;
  }

  /**
   * Sets the value without updating the facade
   */
  private void _setValueAt(Object val, int row, int col)
  {
    // Filling the last row appends a new empty row, so the table always ends with a free row.
    if (val != null && row == this.getRowCount() - 1) this.addRow(new Vector());
    super.setValueAt(val, row, col);
  }

  /**
   * Updates the table on changes of the facade
   */
  public void update(Observable observable, Object arg)
  {
    QueryBuilder2.Change change = (QueryBuilder2.Change) arg;
    switch (change.getType())
    {
      case QueryBuilder2.Change.EVERYTHING_CHANGED:
        this.init();
        break;
      case QueryBuilder2.Change.VALUE_ADDED:
        // Values put in from outside the table are shown in the first free row of their column,
        // unless that same wrapper is already shown there.
        if (!this.inSetValue)
        {
          OperatorValueWrapper newwrapper = (OperatorValueWrapper) change.getValue();
          int idx = this.attrcolkeys.indexOf(change.getKey());
          boolean exists = false;
          for (int i = 0; i < this.getRowCount(); i++)
          {
            OperatorValueWrapper wrapper = (OperatorValueWrapper)this.getValueAt(i, idx);
            if (wrapper != null && wrapper == newwrapper)
            {
              exists = true;
              break;
            }
          }
          if (!exists)
          {
            // This loop always ends, because getValueAt returns null past the last row.
            for (int i = 0;; i++)
            {
              if (this.getValueAt(i, idx) == null)
              {
                this._setValueAt(newwrapper, i, idx);
                break;
              }
            }
          }
        }
        break;
      case QueryBuilder2.Change.MODE_CHANGED:
        this.fireTableStructureChanged();
        break;
      case QueryBuilder2.Change.ATTRIBUTE_ADDED:
        this.addAttributeColumn(change.getKey());
        break;
      case QueryBuilder2.Change.ATTRIBUTE_REMOVED:
        this.removeAttributeColumn(change.getKey());
        break;
      default:
        break;
    }
  }

  //-----------------------------------------------------------------------------------
  //	Utilities
  //-----------------------------------------------------------------------------------

  /**
   * Returns the 'Class' interpeted by the column
   */
  public Class getAttributeClass(int col)
  {
    return this.getAttributeClass(this.getAttribute(col));
  }

  /**
   * Returns the 'Class' interpeted by the named attribute
   */
  public Class getAttributeClass(String[] attribs)
  {
    Attribute attribute = this.getAttributeColumn(attribs);
    if (attribute == null) return Object.class;
    return attribute.getType();
  }

  /**
   * Returns the <i>attribute</i> at <i>col</i>
   */
  public String[] getAttribute(int col)
  {
    return this.facade.getAttribute(this.getAttributeKey(col));
  }

  /**
   * Returns the attribute key of <i>col</i>
   */
  public Object getAttributeKey(int col)
  {
    return this.attrcolkeys.get(col);
  }

  /**
   * Returns the attribute at <i>col</i>
   */
  public Attribute getAttributeColumn(int col)
  {
    return this.getAttributeColumn(this.getAttribute(col));
  }

  /**
   * Returns the attribute referenced by <i>attribs</i>
   */
  public Attribute getAttributeColumn(String[] attribs)
  {
    return this.facade.getAttributeColumn(attribs);
  }

  /**
   * Adds a new column to the table model.
   */
  protected void addAttributeColumn(Object key)
  {
    this.addColumn(this.createColumnName(this.facade.getAttribute(key)));
    this.attrcolkeys.add(key);
  }

  /**
   * Removes the column referenced by <i>key</i>
   */
  protected void removeAttributeColumn(Object key)
  {
    // Each row and the column names lose the entry at the key's index, and the key list shrinks
    // with them.
    int idx = this.attrcolkeys.indexOf(key);
    Vector data = this.getDataVector();
    for (int i = 0; i < data.size(); i++)
    {
      Vector row = (Vector) data.get(i);
      row.removeElementAt(idx);
    }
    this.attrcolkeys.removeElementAt(idx);
    this.columnIdentifiers.removeElementAt(idx);
    this.fireTableStructureChanged();
  }

  /**
   * Creates a dotted representation of the attribute followed by its type
   */
  private String createColumnName(String[] attribs)
  {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < attribs.length; i++)
    {
      if (buffer.length() > 0) buffer.append('.');
      if (attribs[i] != null) buffer.append(attribs[i]);
    }
    String type = null;
    try
    {
      // The type is shown by its simple class name, for example java.lang.String shows as String.
      type = this.getAttributeClass(attribs).getName();
      type = type.substring(type.lastIndexOf('.') + 1);
    }
    catch (NullPointerException ex)
    {
      // A NullPointerException is rethrown on purpose; only other failures fall back to the
      // unknown-type text.
      throw ex;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      type = CMSResourceBundle.getString("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.unknown_xmltype");
    }
    // The result is the attribute path joined by dots plus the type, for example a and b of type
    // String give "a.b [String]".
    return buffer
        .append(" [")
        .append(type)
        .append(']').toString();
  }
}
